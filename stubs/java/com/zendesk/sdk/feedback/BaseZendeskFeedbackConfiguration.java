// A stand-in for BaseZendeskFeedbackConfiguration of the Zendesk SDK, written for this project:
// what the app supplies for a contact request.
package com.zendesk.sdk.feedback;

public abstract class BaseZendeskFeedbackConfiguration {

    public abstract String getRequestSubject();

    public abstract String getAdditionalInfo();
}

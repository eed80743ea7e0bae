/*
 * PUT with no body to a user interview's retry path, returning the updated UserInterview; the id
 * must not be null.
 */
package com.lansator.android.cm.api;

import com.lansator.android.cm.beans.UserInterview;

import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface RetryInterviewApi {

    @PUT("v3/mobile/user_interviews/{id}/retry")
    Observable<UserInterview> retryInterview(@Path("id") String userInterviewId, @Query("access_token") String accessToken);
}

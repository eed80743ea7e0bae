/*
 * Bodiless POST to a user interview's submit path; Observable<Void> reports only success or
 * failure and parses no body.
 */
package com.lansator.android.cm.api;

import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface SubmitInterviewApi {

    @POST("v3/mobile/user_interviews/{id}/submit")
    Observable<Void> submitInterview(@Path("id") String userInterviewId, @Query("access_token") String accessToken);
}

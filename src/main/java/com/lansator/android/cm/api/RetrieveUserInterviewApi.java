/*
 * Retrofit endpoint fetching one UserInterview by id, with the id in the path and the access token
 * as a query parameter.
 */
package com.lansator.android.cm.api;

import com.lansator.android.cm.beans.UserInterview;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface RetrieveUserInterviewApi {

    @GET("v3/mobile/user_interviews/{id}")
    Observable<UserInterview> retrieve(@Path("id") String userInterviewId, @Query("access_token") String accessToken);
}

/*
 * Retrofit endpoint fetching an Interview by code, with the id in the path and the access token as
 * a query parameter.
 */
package com.lansator.android.cm.api;

import com.lansator.android.cm.beans.Interview;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface InterviewApi {

    @GET("v3/mobile/interviews/get_by_code/{id}")
    Observable<Interview> getInterview(@Path("id") String interviewId, @Query("access_token") String accessToken);
}

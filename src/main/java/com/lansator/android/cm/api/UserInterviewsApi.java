/*
 * GETs v3/mobile/user_interviews and parses the JSON array reply into a List of UserInterviews.
 */
package com.lansator.android.cm.api;

import com.lansator.android.cm.beans.UserInterviews;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface UserInterviewsApi {

    @GET("v3/mobile/user_interviews")
    Observable<List<UserInterviews>> getInterviews(@Query("access_token") String accessToken);
}

/*
 * POSTs a JsonObject to v3/mobile/user_interviews and parses the reply as one UserInterview;
 * UserInterviewsApi GETs the same path.
 */
package com.lansator.android.cm.api;

import com.google.gson.JsonObject;
import com.lansator.android.cm.beans.UserInterview;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface UserInterviewApi {

    @POST("v3/mobile/user_interviews")
    Observable<UserInterview> createInterview(@Query("access_token") String accessToken, @Body JsonObject json);
}

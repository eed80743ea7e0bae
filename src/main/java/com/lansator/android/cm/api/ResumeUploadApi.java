/*
 * POST of a JsonObject to v3/mobile/uploads with the access token as a query parameter; the
 * response body is discarded.
 */
package com.lansator.android.cm.api;

import com.google.gson.JsonObject;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface ResumeUploadApi {

    @POST("v3/mobile/uploads")
    Observable<Void> uploadResume(@Query("access_token") String accessToken, @Body JsonObject json);

}

/*
 * POSTs a JsonObject log entry with the access token as a query parameter; Observable<Void>
 * discards the response body.
 */
package com.lansator.android.cm.api;

import com.google.gson.JsonObject;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface LoggerApi {

    @POST("v3/mobile/logs")
    Observable<Void> sendLog(@Query("access_token") String accessToken, @Body JsonObject json);
}

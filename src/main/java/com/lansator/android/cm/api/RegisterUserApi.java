/*
 * POSTs a JsonObject to v3/mobile/users and parses the reply as a User, with the token as a query
 * parameter.
 */
package com.lansator.android.cm.api;

import com.google.gson.JsonObject;
import com.lansator.android.cm.beans.User;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface RegisterUserApi {

    @POST("v3/mobile/users")
    Observable<User> registerUser(@Query("access_token") String accessToken, @Body JsonObject json);
}

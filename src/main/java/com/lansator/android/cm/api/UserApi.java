/*
 * GET of v3/mobile/me parsed as a User, with the access token as a query parameter.
 */
package com.lansator.android.cm.api;

import com.lansator.android.cm.beans.User;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface UserApi {

    @GET("v3/mobile/me")
    Observable<User> getUser(@Query("access_token") String accessToken);
}

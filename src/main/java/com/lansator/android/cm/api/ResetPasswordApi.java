/*
 * PUT of a JsonObject to one user's record, parsed back as a User; the user id fills the path and
 * must not be null.
 */
package com.lansator.android.cm.api;

import com.google.gson.JsonObject;
import com.lansator.android.cm.beans.User;

import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface ResetPasswordApi {

    @PUT("v3/mobile/users/{id}")
    Observable<User> resetPassword(@Path("id") String userId, @Query("access_token") String accessToken, @Body JsonObject json);
}

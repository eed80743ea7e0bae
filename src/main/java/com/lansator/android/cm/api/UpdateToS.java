/*
 * PUT of a JsonObject to one user's update_tos path, returning a User; the id fills the path and
 * the token the query.
 */
package com.lansator.android.cm.api;

import com.google.gson.JsonObject;
import com.lansator.android.cm.beans.User;

import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface UpdateToS {

    @PUT("v3/mobile/users/{id}/update_tos")
    Observable<User> accept(@Path("id") String userId, @Query("access_token") String accessToken, @Body JsonObject json);
}

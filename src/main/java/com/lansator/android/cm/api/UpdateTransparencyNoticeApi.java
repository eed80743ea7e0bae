/*
 * PUT of a JsonObject to one user's update_transparency_notice path, returning a User; a null user
 * id makes Retrofit throw before any request is sent.
 */
package com.lansator.android.cm.api;

import com.google.gson.JsonObject;
import com.lansator.android.cm.beans.User;

import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface UpdateTransparencyNoticeApi {

    @PUT("v3/mobile/users/{id}/update_transparency_notice")
    Observable<User> update(@Path("id") String userId, @Query("access_token") String accessToken, @Body JsonObject json);

}

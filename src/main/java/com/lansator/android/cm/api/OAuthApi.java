/*
 * Form-encoded POST to oauth/token that exchanges scope, grant type, username and password for an
 * OAuthBean; Retrofit omits any field whose value is null.
 */
package com.lansator.android.cm.api;

import com.lansator.android.cm.beans.OAuthBean;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface OAuthApi {

    @POST("oauth/token")
    @FormUrlEncoded
    Observable<OAuthBean> getAccessToken(
            @Field("scope") String scope,
            @Field("grant_type") String grantType,
            @Field("username") String username,
            @Field("password") String password);
}

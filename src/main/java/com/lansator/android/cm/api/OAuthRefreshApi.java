/*
 * Form-encoded POST to oauth/token that trades a refresh token, scope and grant type for a new
 * OAuthBean.
 */
package com.lansator.android.cm.api;

import com.lansator.android.cm.beans.OAuthBean;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface OAuthRefreshApi {

    @POST("oauth/token")
    @FormUrlEncoded
    Observable<OAuthBean> getAccessToken(@Field("scope") String scope, @Field("grant_type") String grantType, @Field("refresh_token") String refreshToken);
}

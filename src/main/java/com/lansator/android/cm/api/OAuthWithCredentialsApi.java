/*
 * Form-encoded POST to oauth/token carrying only scope and grant type; ApiUtils builds it with the
 * Authorization header attached.
 */
package com.lansator.android.cm.api;

import com.lansator.android.cm.beans.OAuthBean;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface OAuthWithCredentialsApi {

    @POST("oauth/token")
    @FormUrlEncoded
    Observable<OAuthBean> getAccessToken(@Field("scope") String scope, @Field("grant_type") String grantType);
}

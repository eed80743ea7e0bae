/*
 * Retrofit endpoint reading the ImpalaConfiguration from the main server, with the access token as
 * a query parameter.
 */
package com.lansator.android.cm.api;

import com.lansator.android.cm.beans.ImpalaConfiguration;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface ImpalaConfigurationApi {

    @GET("v3/mobile/impala_configuration")
    Observable<ImpalaConfiguration> retrieve(@Query("access_token") String accessToken);
}

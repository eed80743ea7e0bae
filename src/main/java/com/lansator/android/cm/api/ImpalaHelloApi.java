/*
 * Retrofit endpoint for the parameterless GET hello on a caller-chosen server.
 */
package com.lansator.android.cm.api;

import com.lansator.android.cm.beans.ImpalaHello;

import retrofit2.http.GET;

import rx.Observable;

public interface ImpalaHelloApi {

    @GET("hello")
    Observable<ImpalaHello> hello();
}

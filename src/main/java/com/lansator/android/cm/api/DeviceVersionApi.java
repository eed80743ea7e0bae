/*
 * Retrofit endpoint fetching a DeviceVersion for an application name; both arguments are query
 * parameters, and Retrofit drops a null one.
 */
package com.lansator.android.cm.api;

import com.lansator.android.cm.beans.DeviceVersion;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface DeviceVersionApi {

    @GET("v3/mobile/device_versions/get_by_application")
    Observable<DeviceVersion> getByApplication(@Query("application") String application, @Query("access_token") String accessToken);
}

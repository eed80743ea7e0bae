/*
 * Retrofit endpoint for a GET to delete/{interview}/{id}, built by ApiUtils.deleteTestFiles
 * against a caller-supplied server.
 */
package com.lansator.android.cm.api;

import com.lansator.android.cm.beans.DeleteTest;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

public interface DeleteTestsApi {

    @GET("delete/{interview}/{id}")
    Observable<DeleteTest> delete(@Path("interview") String interview, @Path("id") String id);
}

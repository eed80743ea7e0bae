/*
 * Retrofit endpoint reading the ImpalaStatus of one recording; both identifiers are path segments,
 * so neither may be null.
 */
package com.lansator.android.cm.api;

import com.lansator.android.cm.beans.ImpalaStatus;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

public interface ImpalaStatusApi {

    @GET("state/{userInterview}/{recordingId}")
    Observable<ImpalaStatus> getState(@Path("userInterview") String userInterviewId, @Path("recordingId") String recordingId);
}

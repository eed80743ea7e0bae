/*
 * Retrofit endpoint for the finish step of an Impala upload; all three arguments fill path
 * segments, so none may be null.
 */
package com.lansator.android.cm.api;

import com.lansator.android.cm.beans.ImpalaStatus;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

public interface ImpalaFinishUploadApi {

    @GET("finish/{userInterview}/{recordingId}/{bucket}")
    Observable<ImpalaStatus> finish(@Path("userInterview") String userInterviewId, @Path("recordingId") String recordingId, @Path("bucket") String s3Bucket);
}

/*
 * Retrofit endpoint that POSTs one recording file's data to a caller-chosen server; the
 * RequestBody bypasses the Gson converter, so the caller sets its media type.
 */
package com.lansator.android.cm.api;

import com.lansator.android.cm.beans.ImpalaStatus;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

public interface ImpalaUploadApi {

    @POST("upload/{userInterview}/{recordingId}/{fileName}/{bucket}")
    Observable<ImpalaStatus> upload(@Path("userInterview") String userInterviewId, @Path("recordingId") String recordingId, @Path("fileName") String fileName, @Path("bucket") String s3Bucket, @Body RequestBody data);
}

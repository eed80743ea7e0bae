/*
 * POSTs a JsonObject to v3/mobile/answers, the same path TextAnswerApi uses, and parses the reply
 * as a TextAnswer.
 */
package com.lansator.android.cm.api;

import com.google.gson.JsonObject;
import com.lansator.android.cm.beans.TextAnswer;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface SubmitVideoAnswerApi {

    @POST("v3/mobile/answers")
    Observable<TextAnswer> submit(@Query("access_token") String accessToken, @Body JsonObject json);
}

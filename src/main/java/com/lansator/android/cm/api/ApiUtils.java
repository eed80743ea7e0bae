/*
 * Builds Retrofit service proxies for the app's endpoints, with Gson for JSON and RxJava
 * Observables as return types. Most factories use getRetrofit(boolean), which targets
 * CandidateMobile.getTtiServer() through a new OkHttpClient that adds a User-Agent header, plus an
 * Authorization header when asked. The Impala and delete-test factories take a caller-built client
 * and server URL, so the caller decides their headers and address. Each factory call builds a
 * fresh client and Retrofit; nothing is cached.
 */
package com.lansator.android.cm.api;

import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.utils.BaseUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiUtils {

    public static UpdateTransparencyNoticeApi updateTransparencyNoticeApi() {

        return getRetrofit(false).create(UpdateTransparencyNoticeApi.class);
    }

    public static UpdateToS updateToSApi() {

        return getRetrofit(false).create(UpdateToS.class);
    }

    /**
     * Uses the caller's client and url unchanged, so no User-Agent header is added here.
     */
    public static DeleteTestsApi deleteTestFiles(OkHttpClient client, String url) {

        return getRetrofit(client, url).create(DeleteTestsApi.class);
    }

    public static ResumeUploadApi uploadResume() {

        return getRetrofit(false).create(ResumeUploadApi.class);
    }

    public static DeviceVersionApi getDeviceVersion() {

        return getRetrofit(false).create(DeviceVersionApi.class);
    }

    public static UserInterviewsApi getUserInterviews() {

        return getRetrofit(false).create(UserInterviewsApi.class);
    }

    public static ImpalaConfigurationApi getImpalaConfiguration() {

        return getRetrofit(false).create(ImpalaConfigurationApi.class);
    }

    public static OAuthRefreshApi refresh() {

        return getRetrofit(false).create(OAuthRefreshApi.class);
    }

    /**
     * This is the only factory that passes true, so only this proxy's token requests carry the
     * Authorization header; authorize and refresh also post to oauth/token without it.
     */
    public static OAuthWithCredentialsApi authorizehWithCredentials() {

        return getRetrofit(true).create(OAuthWithCredentialsApi.class);
    }

    public static OAuthApi authorize() {

        return getRetrofit(false).create(OAuthApi.class);
    }

    public static SubmitVideoAnswerApi submitVideoAnswer() {

        return getRetrofit(false).create(SubmitVideoAnswerApi.class);
    }

    /**
     * All four Impala factories take the caller's client and server, so one configured client
     * applies to hello, upload, status and finish alike.
     */
    public static ImpalaFinishUploadApi finishImpala(
            OkHttpClient okHttpClient,
            String server
    ) {

        return getRetrofit(okHttpClient, server).create(ImpalaFinishUploadApi.class);
    }

    public static ImpalaUploadApi uploadToImpala(OkHttpClient okHttpClient, String server) {

        return getRetrofit(okHttpClient, server).create(ImpalaUploadApi.class);
    }

    public static ImpalaStatusApi getImpalaStatus(OkHttpClient okHttpClient, String server) {

        return getRetrofit(okHttpClient, server).create(ImpalaStatusApi.class);
    }

    public static ImpalaHelloApi helloImpala(OkHttpClient okHttpClient, String server) {

        return getRetrofit(okHttpClient, server).create(ImpalaHelloApi.class);
    }

    public static RetrieveUserInterviewApi retrieveUserInterview() {

        return getRetrofit(false).create(RetrieveUserInterviewApi.class);
    }

    public static LoggerApi loggerApi() {

        return getRetrofit(false).create(LoggerApi.class);
    }

    public static SubmitInterviewApi submitInterviewApi() {

        return getRetrofit(false).create(SubmitInterviewApi.class);
    }

    public static RetryInterviewApi retryInterviewApi() {

        return getRetrofit(false).create(RetryInterviewApi.class);
    }

    public static TextAnswerApi textAnswerApi() {

        return getRetrofit(false).create(TextAnswerApi.class);
    }

    public static UserApi getUserApi() {

        return getRetrofit(false).create(UserApi.class);
    }

    public static RegisterUserApi registerUserApi() {

        return getRetrofit(false).create(RegisterUserApi.class);
    }

    public static ResetPasswordApi resetPasswordApi() {

        return getRetrofit(false).create(ResetPasswordApi.class);
    }

    public static InterviewApi getInterviewApi() {

        return getRetrofit(false).create(InterviewApi.class);
    }

    public static UserInterviewApi getUserInterviewApi() {

        return getRetrofit(false).create(UserInterviewApi.class);
    }

    /**
     * withCredentials is captured by the interceptor and fixed for this instance. Both branches
     * attach the same header interceptor, so a change to one must be mirrored in the other.
     */
    private static Retrofit getRetrofit(final boolean withCredentials) {
        OkHttpClient client;

        // OkHttp runs application interceptors in the order they are added, so the logger sees the
        // headers set by the first interceptor.
        if (CandidateMobile.TTI_DEBUG) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            // newBuilder copies the request Retrofit produced, so the URL, method
                            // and body are kept and only headers are added.
                            Request.Builder requestBuilder = request.newBuilder();
                            // addHeader appends rather than replaces, so a User-Agent already on
                            // the request would be sent twice. The value is read again on every
                            // request.
                            requestBuilder.addHeader("User-Agent", CandidateMobile.getUserAgent(CandidateMobile.getContext()));
                            if (withCredentials) {
                                requestBuilder.addHeader("Authorization", BaseUtils.getBasicAuthorizationHeader());
                            }

                            request = requestBuilder.build();

                            // Passes the rewritten request to the next interceptor, which is the
                            // logger in debug builds, and then to the network.
                            return chain.proceed(request);
                        }
                    })
                    .addInterceptor(loggingInterceptor)
                    .build();
        } else {
            client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            Request.Builder requestBuilder = request.newBuilder();
                            requestBuilder.addHeader("User-Agent", CandidateMobile.getUserAgent(CandidateMobile.getContext()));
                            if (withCredentials) {
                                requestBuilder.addHeader("Authorization", BaseUtils.getBasicAuthorizationHeader());
                            }

                            request = requestBuilder.build();

                            return chain.proceed(request);
                        }
                    })
                    .build();
        }

        // Relative paths such as v3/mobile/me resolve against this base, which must end in a slash
        // or Retrofit throws IllegalArgumentException. For example, a base ending in /api/ gives
        // /api/v3/mobile/me. create() yields synchronous Observables that run the call on the
        // subscribing thread.
        return new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .baseUrl(CandidateMobile.getTtiServer())
                .build();
    }

    /**
     * No interceptor is added, and server must meet the same trailing-slash rule.
     */
    private static Retrofit getRetrofit(OkHttpClient okHttpClient, String server) {
        return new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .baseUrl(server)
                .build();
    }

}

/*
 * Runs a connection speed check and shows the result. On first creation it checks for a network
 * and then starts two independent RxJava subscriptions. One is a background chain that refreshes
 * the token, fetches the upload server configuration, builds an authenticated OkHttp client,
 * copies a bundled image, uploads it twice while timing each upload, and deletes the test files.
 * The other is a six-second timer that sets the state to COMPLETE and renders whatever speed value
 * exists at that moment. setDisplay turns the state enum into indicator, label and button
 * settings. The instance is retained across configuration changes, and both subscriptions live in
 * one CompositeSubscription that the host clears through unsubscribe.
 */
package com.lansator.android.cm.netcheck;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.android.material.snackbar.Snackbar;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.R;
import com.lansator.android.cm.api.ApiUtils;
import com.lansator.android.cm.beans.DeleteTest;
import com.lansator.android.cm.beans.ImpalaConfiguration;
import com.lansator.android.cm.beans.ImpalaHello;
import com.lansator.android.cm.beans.ImpalaStatus;
import com.lansator.android.cm.beans.Token;
import com.lansator.android.cm.utils.BaseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class NetCheckFragment extends Fragment {
    /**
     * NONE is the state before any check starts, NO_NETWORK means no connection was found,
     * IN_PROGRESS means the timer is running, and COMPLETE means the result is on screen.
     */
    private enum NetworkTestStates{
        NONE, NO_NETWORK, IN_PROGRESS, COMPLETE
    }

    private static final String TAG = "NetCheckFragment";

    /**
     * Upload time in seconds, where lower is better. The initial 10 falls in the poor band, so if
     * no timing has finished when the timer fires, the result is rated poor.
     */
    private Double speed = 10D;

    private NetworkSpeedIndicatorView netIndicatorView;
    private TextView infoLabel;
    private Button retryButton;
    private Button readyButton;

    /**
     * Survives recreation because the instance is retained, and setDisplay re-renders the view
     * from it.
     */
    private NetworkTestStates state = NetworkTestStates.NONE;
    private SharedPreferences prefs;
    /**
     * Holds both the upload chain and the timer so one unsubscribe stops both. In RxJava 1, once
     * the composite is unsubscribed, anything added to it afterwards is unsubscribed immediately.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    private PersistentCookieJar cookieJar;
    private OkHttpClient client;
    /**
     * Set together with client on the first run only, and reused by every later request.
     */
    private String impalaUrl = "";
    /**
     * System.nanoTime taken just before each upload and read by the step that follows it.
     */
    private long startTime = 0L;
    private File file;
    /**
     * Set in onAttach and cleared in onDetach, so a null value means no host is available for
     * callbacks or view updates.
     */
    private NetCheck netCheck;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object, its fields and its running subscriptions across activity recreation,
        // so onCreate does not run again on rotation.
        setRetainInstance(true);

        // Read later for the stored access token and the interview code used in upload keys.
        this.prefs = CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement NetCheck, otherwise this cast throws ClassCastException.
        this.netCheck = (NetCheck)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.netCheck = null;
    }

    /**
     * Called by the host activity when it is finishing. The guard makes a repeated call a no-op.
     */
    public void unsubscribe(){
        if(!compositeSubscription.isUnsubscribed()){
            compositeSubscription.unsubscribe();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.net_check_fragment, container, false);

        //initialize views
        this.netIndicatorView = (NetworkSpeedIndicatorView)rootView.findViewById(R.id.netIndicatorView);
        this.infoLabel = (TextView)rootView.findViewById(R.id.infoLabel);

        this.retryButton = (Button)rootView.findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNetCheck();
            }
        });

        this.readyButton = (Button)rootView.findViewById(R.id.readyButton);
        readyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the click only while attached to a host.
                if(netCheck != null) {
                    netCheck.testCompleted();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A null bundle means first creation, so the test starts. On recreation the retained state
        // is only redrawn and no second test begins.
        if(savedInstanceState == null) {
            startNetCheck();
        }
        else{
            setDisplay();
        }
    }

    /**
     * Must run on the main thread after the views are inflated, because it reads the view fields
     * directly.
     */
    private void setDisplay(){
        switch (state){
            case NO_NETWORK:{
                netIndicatorView.setState(NetworkSpeedIndicatorView.NetworkIndicatorStates.NONE);
                this.infoLabel.setText(getResources().getString(R.string.no_connection));
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setEnabled(true);
                readyButton.setEnabled(false);
                readyButton.setAlpha(.5f);
                break;
            }
            case IN_PROGRESS:{
                netIndicatorView.setState(NetworkSpeedIndicatorView.NetworkIndicatorStates.UNKNOWN);
                this.infoLabel.setText(getResources().getString(R.string.check_speed));
                retryButton.setEnabled(false);
                retryButton.setVisibility(View.INVISIBLE);
                readyButton.setEnabled(false);
                readyButton.setAlpha(.5f);
                break;
            }
            case COMPLETE:{
                // Speed is the average of two upload times. For example, timings of 0.6 s and 1.0
                // s give 0.8, which is strong; 1.5 is good; 2.0 or more is poor and also raises
                // the alert.
                if (speed < 0.9) {
                    netIndicatorView.setState(NetworkSpeedIndicatorView.NetworkIndicatorStates.STRONG);
                    this.infoLabel.setText(getResources().getString(R.string.speed_strong));
                } else if (speed < 2) {
                    netIndicatorView.setState(NetworkSpeedIndicatorView.NetworkIndicatorStates.GOOD);
                    this.infoLabel.setText(getResources().getString(R.string.speed_good));
                } else {
                    netIndicatorView.setState(NetworkSpeedIndicatorView.NetworkIndicatorStates.POOR);
                    this.infoLabel.setText(getResources().getString(R.string.speed_poor));
                    displayAlert();
                }

                // After a completed check only Ready is usable, and retry stays hidden.
                readyButton.setEnabled(true);
                readyButton.setAlpha(1.0f);
                retryButton.setEnabled(false);
                retryButton.setVisibility(View.INVISIBLE);

                // Moves screen-reader focus to the label so the result is announced.
                AccessibilityManager manager = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
                if(manager.isEnabled()){
                    this.infoLabel.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }

                break;
            }
            // Covers NONE, the state before any check has started.
            default:{
                netIndicatorView.setState(NetworkSpeedIndicatorView.NetworkIndicatorStates.NONE);
                this.infoLabel.setText(getResources().getString(R.string.check_speed));
                retryButton.setEnabled(false);
                retryButton.setVisibility(View.INVISIBLE);
                readyButton.setEnabled(false);
                readyButton.setAlpha(.5f);
                break;
            }
        }
    }

    private String getIsp(){
        TelephonyManager manager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    private String netInfo(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE)
            return "WiFi";

        return "WWAN";
    }

    /**
     * The snackbar is indefinite and anchored to the ready button, so it stays until the user taps
     * OK.
     */
    private void displayAlert() {
        final Snackbar snack = Snackbar.make(readyButton, getResources().getString(R.string.poor_connection_alert), Snackbar.LENGTH_INDEFINITE);
        snack.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snack.dismiss();
            }
        });
        snack.setActionTextColor(Color.WHITE);

        // let the message wrap over up to four lines.
        TextView text = (TextView) snack.getView().findViewById(R.id.snackbar_text);
        text.setMaxLines(4);
        snack.show();
    }

    /**
     * The upload chain and the six-second timer run in parallel, and the timer does not wait for
     * the uploads. If BaseUtils.netCheck() returns false, nothing is subscribed and only the retry
     * button is offered.
     */
    private void startNetCheck() {
        if(BaseUtils.netCheck()){
            state = NetworkTestStates.IN_PROGRESS;
            setDisplay();
            startSpeedTest();
            displayResults();
        }
        else{
            state = NetworkTestStates.NO_NETWORK;
            setDisplay();
        }
    }

    private void startSpeedTest(){
        // Observable.just evaluates getToken right away on the calling thread, before subscribeOn
        // moves the rest of the chain to a new thread.
        Subscription sub = Observable.just(BaseUtils.getToken())
                .flatMap(new Func1<Token, Observable<Token>>() {
                    @Override
                    public Observable<Token> call(Token token) {
                        // An expired token is exchanged using its refresh token, and a valid one
                        // passes through unchanged.
                        if(token.isExpired()) {
                            return BaseUtils.toToken(ApiUtils.refresh()
                                    .getAccessToken("mobile", "refresh_token", token.getRefreshToken()));
                        }
                        else {
                            return Observable.just(token);
                        }
                    }
                })
                .flatMap(new Func1<Token, Observable<ImpalaConfiguration>>() {
                    @Override
                    public Observable<ImpalaConfiguration> call(Token token) {
                        // The configuration request takes the access token from preferences, not
                        // from the token object, so it depends on what is stored under
                        // access_token.
                        BaseUtils.saveToken(token);
                        return ApiUtils.getImpalaConfiguration()
                                .retrieve(prefs.getString("access_token", null));
                    }
                })
                .flatMap(new Func1<ImpalaConfiguration, Observable<OkHttpClient>>() {
                    @Override
                    public Observable<OkHttpClient> call(final ImpalaConfiguration impalaConfiguration) {
                        // The client is built only once per fragment instance. Later runs reuse it
                        // together with the URL and the credentials captured from this first
                        // configuration.
                        if(client == null) {
                            impalaUrl = impalaConfiguration.getUrl();
                            cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(CandidateMobile.getContext()));

                            // The two builders differ only in the body-logging interceptor that is
                            // added in debug mode.
                            if(CandidateMobile.TTI_DEBUG) {
                                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                                logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                                client = new OkHttpClient.Builder()
                                        .connectTimeout(10, TimeUnit.SECONDS)
                                        .writeTimeout(10, TimeUnit.SECONDS)
                                        .readTimeout(30, TimeUnit.SECONDS)
                                        .addInterceptor(logging)
                                        .addInterceptor(new Interceptor() {
                                            @Override
                                            public okhttp3.Response intercept(Chain chain) throws IOException {
                                                // Adds the user agent and basic-auth credentials
                                                // from the configuration to every request this
                                                // client sends.
                                                Request originalRequest = chain.request();
                                                Request.Builder builder = originalRequest.newBuilder();
                                                builder.addHeader("User-Agent", CandidateMobile.getUserAgent(CandidateMobile.getContext()));
                                                builder.addHeader("Authorization", Credentials.basic(impalaConfiguration.getUsername(), impalaConfiguration.getPassword()));
                                                Request newRequest = builder.build();
                                                return chain.proceed(newRequest);
                                            }
                                        })
                                        .cookieJar(cookieJar)
                                        .build();
                            }
                            else{
                                client = new OkHttpClient.Builder()
                                        .connectTimeout(10, TimeUnit.SECONDS)
                                        .writeTimeout(10, TimeUnit.SECONDS)
                                        .readTimeout(30, TimeUnit.SECONDS)
                                        .addInterceptor(new Interceptor() {
                                            @Override
                                            public okhttp3.Response intercept(Chain chain) throws IOException {
                                                // Same header injection as in the debug client.
                                                Request originalRequest = chain.request();
                                                Request.Builder builder = originalRequest.newBuilder();
                                                builder.addHeader("User-Agent", CandidateMobile.getUserAgent(CandidateMobile.getContext()));
                                                builder.addHeader("Authorization", Credentials.basic(impalaConfiguration.getUsername(), impalaConfiguration.getPassword()));
                                                Request newRequest = builder.build();
                                                return chain.proceed(newRequest);
                                            }
                                        })
                                        .cookieJar(cookieJar)
                                        .build();

                            }

                        }
                        return Observable.just(client);
                    }
                })
                .flatMap(new Func1<OkHttpClient, Observable<ImpalaHello>>() {
                    @Override
                    public Observable<ImpalaHello> call(OkHttpClient okHttpClient) {
                        // Contacts the upload server first; its reply only gates the next step and
                        // its content is not used.
                        return ApiUtils.helloImpala(okHttpClient, impalaUrl).hello();
                    }
                })
                .flatMap(new Func1<ImpalaHello, Observable<File>>() {
                    @Override
                    public Observable<File> call(ImpalaHello impalaHello) {
                        try{
                            // Overwrites any earlier copy in app storage on every run by copying
                            // the bundled asset in 2048-byte chunks.
                            file = new File(CandidateMobile.getContext().getFilesDir(), "test.jpg");

                            InputStream iStream = CandidateMobile.getContext().getAssets().open("test.jpg");
                            byte[] buf = new byte[2048];
                            int len;
                            FileOutputStream fStream = new FileOutputStream(file);

                            try {
                                // read returns -1 at end of stream, and the count it returns
                                // limits each write to the bytes actually read.
                                while ((len = iStream.read(buf)) > -1) {
                                    fStream.write(buf, 0, len);
                                }
                            } finally {
                                fStream.close();
                                iStream.close();
                            }

                            return Observable.just(file);
                        }
                        catch (Exception exc){
                            // Any copy failure becomes a RuntimeException, which the chain
                            // delivers to onError.
                            throw new RuntimeException("Error creating file");
                        }
                    }
                })
                .flatMap(new Func1<File, Observable<ImpalaStatus>>() {
                    @Override
                    public Observable<ImpalaStatus> call(File file) {
                        if(!file.exists()){
                            throw new RuntimeException("file doesn't exists");
                        }

                        try{
                            InputStream stream = new FileInputStream(file);
                            // The buffer is sized by available(), which for a local file stream is
                            // the number of bytes remaining.
                            byte[] image = new byte[stream.available()];
                            while(stream.read(image) != -1);
                            stream.close();
                            RequestBody imgData = RequestBody.create(MediaType.parse("application/octet-stream"), image);

                            // Timing starts just before the upload request is returned to the
                            // chain.
                            startTime = System.nanoTime();
                            // The upload key is the app prefix plus the stored interview code, and
                            // "test" names the target folder.
                            return ApiUtils.uploadToImpala(client, impalaUrl).upload(CandidateMobile.prefix + prefs.getString("user_interview_code", null), "test", file.getName(), CandidateMobile.getkAmazonBucketId(), imgData);
                        }
                        catch(Exception exc){
                            throw new RuntimeException("can't read file");
                        }
                    }
                })
                .flatMap(new Func1<ImpalaStatus, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(ImpalaStatus impalaStatus) {
                        // Converts nanoseconds to seconds; for example, 1,500,000,000 ns gives
                        // 1.5.
                        speed = (double) (System.nanoTime() - startTime) / 1000000000.0;
                        return Observable.just(impalaStatus.getState());
                    }
                })
                .flatMap(new Func1<Boolean, Observable<ImpalaStatus>>() {
                    @Override
                    public Observable<ImpalaStatus> call(Boolean aBoolean) {
                        // A false state from the first upload aborts the chain, so the second
                        // upload and the delete step are skipped.
                        if(!aBoolean){
                            throw new RuntimeException("upload failed");
                        }

                        try{
                            InputStream stream = new FileInputStream(file);
                            byte[] image = new byte[stream.available()];
                            while (stream.read(image) != -1) ;
                            stream.close();
                            RequestBody imgData = RequestBody.create(MediaType.parse("application/octet-stream"), image);

                            // Restarts timing for the second upload of the same bytes.
                            startTime = System.nanoTime();
                            return ApiUtils.uploadToImpala(client, impalaUrl).upload(CandidateMobile.prefix + prefs.getString("user_interview_code", null), "test", file.getName(), CandidateMobile.getkAmazonBucketId(), imgData);
                        }
                        catch(Exception exc){
                            throw new RuntimeException("can't read file");
                        }
                    }
                })
                .flatMap(new Func1<ImpalaStatus, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(ImpalaStatus impalaStatus) {
                        double results = (double) (System.nanoTime() - startTime) / 1000000000.0;
                        // Averages the two uploads; for example, (1.2 + 0.8) / 2 = 1.0, which is
                        // rated good.
                        speed = (speed + results) / 2;
                        return Observable.just(impalaStatus.getState());
                    }
                })
                .flatMap(new Func1<Boolean, Observable<DeleteTest>>() {
                    @Override
                    public Observable<DeleteTest> call(Boolean aBoolean) {
                        // Removes the uploaded test files under the same key and folder.
                        return ApiUtils.deleteTestFiles(client, impalaUrl).delete(CandidateMobile.prefix + prefs.getString("user_interview_code", null), "test");
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DeleteTest>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures are only logged, and only in debug mode. The on-screen result
                        // still comes from the timer, using whatever speed was reached.
                        if (CandidateMobile.TTI_DEBUG) {
                            Log.i(TAG, "Speed tests failed!");
                        }
                    }

                    @Override
                    public void onNext(DeleteTest deleteTest) {
                        if(CandidateMobile.TTI_DEBUG) {
                            Log.i(TAG, "Delete test state: " + deleteTest.getState());
                        }
                    }
                });

        // Registering the chain lets unsubscribe cancel it when the host finishes.
        compositeSubscription.add(sub);
    }

    /**
     * The result is shown after a fixed six seconds, whether or not the uploads have finished.
     */
    private void displayResults(){
        Subscription s = Observable.timer(6L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        state = NetworkTestStates.COMPLETE;
                        // The state is still recorded while detached, so a view created later
                        // shows it through setDisplay in onViewCreated.
                        if(netCheck != null){
                            setDisplay();
                        }
                    }

                    @Override
                    public void onNext(Long aLong) {
                        state = NetworkTestStates.COMPLETE;
                        if(netCheck != null){
                            setDisplay();
                        }
                    }
                });
        compositeSubscription.add(s);
    }
}

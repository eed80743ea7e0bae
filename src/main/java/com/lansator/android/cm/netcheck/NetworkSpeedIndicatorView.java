/*
 * Image view that shows one fixed wifi icon per state, or, in the UNKNOWN state, cycles through
 * signal icons on a 400 ms timer. setState cancels any running animation before applying the new
 * state. The current state is reapplied when the view is attached to a window, which restarts the
 * animation, and detaching stops the timer.
 */
package com.lansator.android.cm.netcheck;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.lansator.android.cm.R;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class NetworkSpeedIndicatorView extends AppCompatImageView {
    enum NetworkIndicatorStates {
        NONE,
        UNKNOWN,
        POOR,
        GOOD,
        STRONG
    }

    /**
     * Kept so that onAttachedToWindow can reapply the last requested state.
     */
    private NetworkIndicatorStates _state = NetworkIndicatorStates.NONE;
    /**
     * Current animation frame from 0 to 3. It is advanced on the timer thread and read again on
     * the main thread.
     */
    private int step;
    /**
     * Set only by animateState, and cancelled on each state change and on detach.
     */
    private Subscription timerSubscription;

    public NetworkSpeedIndicatorView(Context context) {
        this(context, null);
    }

    public NetworkSpeedIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkSpeedIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Detaching unsubscribes the timer, so reapplying the state here restarts an UNKNOWN
        // animation.
        this.setState(_state);
    }

    @Override
    protected void onDetachedFromWindow() {
        if(timerSubscription != null && !timerSubscription.isUnsubscribed()){
            timerSubscription.unsubscribe();
        }

        super.onDetachedFromWindow();
    }

    public void setState(NetworkIndicatorStates newState){
        // Stops the old animation first so a late tick cannot overwrite the new icon.
        if(timerSubscription != null && !timerSubscription.isUnsubscribed()){
            timerSubscription.unsubscribe();
        }

        _state = newState;
        switch (newState){
            case NONE:{
                this.setImageResource(R.mipmap.empty_wifi);
                break;
            }
            case STRONG:{
                this.setImageResource(R.mipmap.wifi_strong);
                break;
            }
            case GOOD:{
                this.setImageResource(R.mipmap.wifi_good);
                break;
            }
            case POOR:{
                this.setImageResource(R.mipmap.wifi_poor);
                break;
            }
            case UNKNOWN:{
                // Setting step to 5 lands in the default branch, so the first tick resets it to 0
                // and the loop starts from the empty icon.
                step = 5;
                animateState();
                break;
            }
        }
    }

    public NetworkIndicatorStates getState(){
        return this._state;
    }

    private void animateState(){
        // Each 400 ms timer completes and repeat resubscribes to it, giving one tick every 400 ms.
        // The previous image stays until the first tick.
        timerSubscription = Observable.timer(400, TimeUnit.MILLISECONDS)
                .repeat()
                .subscribeOn(Schedulers.newThread())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long time) {
                        // Advances the frame in the order 0, 1, 2, 3 and back to 0, so one full
                        // cycle takes four ticks, or 1.6 s.
                        switch (step) {
                            case 0: {
                                step = 1;
                                break;
                            }
                            case 2: {
                                step = 3;
                                break;
                            }
                            case 1: {
                                step = 2;
                                break;
                            }
                            default: {
                                step = 0;
                                break;
                            }
                        }

                        return step;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Integer, Void>() {
                    @Override
                    public Void call(Integer step) {
                        // This parameter hides the field and carries the frame computed on the
                        // background thread. Frame 0 shows the empty icon.
                        switch (step){
                            case 1:{
                                NetworkSpeedIndicatorView.this.setImageResource(R.mipmap.wifi_1);
                                break;
                            }
                            case 2:{
                                NetworkSpeedIndicatorView.this.setImageResource(R.mipmap.wifi_2);
                                break;
                            }
                            case 3:{
                                NetworkSpeedIndicatorView.this.setImageResource(R.mipmap.wifi_3);
                                break;
                            }
                            default:{
                                NetworkSpeedIndicatorView.this.setImageResource(R.mipmap.empty_wifi);
                                break;
                            }
                        }

                        return null;
                    }
                })
                .subscribe();
    }
}

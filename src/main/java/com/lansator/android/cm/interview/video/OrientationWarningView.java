/*
 * Shows a dimmed warning overlay when the device turns toward portrait during a video answer, and
 * reports heading changes to an OrientationWarning callback. The sensor listener built in init
 * sorts raw angles into four headings. It stores the current and previous heading in fields that
 * it shares with showOrientationWarning, which reads them after a short delay to choose overlay
 * and text visibility. The callback is bound in resume, so nothing is reported before that call;
 * pause stops the sensor. canDisplayWarning decides whether the overlay may appear at all, while
 * hideNavBar is still called on every evaluation.
 */
package com.lansator.android.cm.interview.video;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansator.android.cm.R;
import com.lansator.android.cm.utils.Rotation;

public class OrientationWarningView extends RelativeLayout {
    private Context context;
    private LayoutInflater inflater;

    /**
     * Current heading, always one of 0, 90, 180 or 270; it is written by the sensor listener and
     * read by the delayed runnable in showOrientationWarning.
     */
    private int iOrientation = 270;
    /**
     * Heading held before the last change, so the overlay can tell which way the device turned
     * from landscape.
     */
    private int iPrevious = 270;
    private OrientationEventListener cmOrientationEventListener;
    private TextView owLeftText;
    private TextView owRightText;
    /**
     * Callback target; it stays null until resume, and every use checks it first.
     */
    private OrientationWarning view;
    private boolean show_warnings = false;

    public OrientationWarningView(Context context) {
        super(context);

        this.context = context;
        inflater = LayoutInflater.from(context);
        init();
    }

    public OrientationWarningView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        inflater = LayoutInflater.from(context);
        init();
    }

    public OrientationWarningView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        inflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        // Attaching to this view puts the inflated layout inside the RelativeLayout itself, so the
        // two text views below can be found by id.
        inflater.inflate(R.layout.orientation_warning_default_layout, this, true);

        owLeftText = findViewById(R.id.owLeftText);
        owRightText = findViewById(R.id.owRightText);

        cmOrientationEventListener = new OrientationEventListener(this.context, SensorManager.SENSOR_DELAY_NORMAL){
            @Override
            public void onOrientationChanged(int orientation) {
                // Each entry covers 15 degrees of the 0 to 359 sensor angle, so angles from 315
                // through 44 map to 0, 45 to 134 to 90, 135 to 224 to 180, and 225 to 314 to 270.
                // For example, 100 / 15 = 6 gives 90, and 350 / 15 = 23 gives 0.
                int headingBySector[] = {0, 0, 0, 90, 90, 90, 90, 90, 90, 180, 180, 180, 180, 180, 180, 270, 270, 270, 270, 270, 270, 0, 0, 0};
                if (orientation != ORIENTATION_UNKNOWN) {
                    int newHeading = headingBySector[orientation / 15];

                    // Only a change to another sector updates the fields and re-evaluates the
                    // warning, so small movements inside one sector do nothing.
                    if (iOrientation != newHeading) {
                        iPrevious = iOrientation;
                        iOrientation = newHeading;

                        // Entering heading 90 asks for a turned recorder orientation, and the
                        // model string picks which one; leaving 90 below restores it. Both calls
                        // can't happen on one reading, because iPrevious is 90 only when the new
                        // heading isn't.
                        if (iOrientation == 90 && view != null) {
                            view.setOrientation(Build.MODEL.contains("Nexus 6") ? Rotation.ROTATION_270 : Rotation.ROTATION_180);
                        }

                        if (iPrevious == 90 && view != null) {
                            view.setOrientation(Build.MODEL.contains("Nexus 6") ? Rotation.ROTATION_180 : Rotation.NORMAL);
                        }

                        showOrientationWarning();
                    }
                }
            }
        };
    }

    /**
     * Binds the callback target. Both headings start at 270 so the first sensor reading is
     * compared against 270. The listener is enabled only if a sensor can report orientation;
     * without one the headings stay at 270 and no warning shows.
     */
    public void resume(OrientationWarning view) {
        this.view = view;

        if (cmOrientationEventListener.canDetectOrientation()) {
            iOrientation = 270;
            iPrevious = 270;
            cmOrientationEventListener.enable();
        }

        showOrientationWarning();
    }

    public void pause() {
        if (cmOrientationEventListener != null) {
            cmOrientationEventListener.disable();
        }
    }

    /**
     * Does nothing visible unless a callback is bound and warnings are enabled. The runnable reads
     * the headings when it runs, 100 ms later, rather than when it is posted, so quick turns
     * settle to the latest heading.
     */
    public void showOrientationWarning() {
        if (view != null && show_warnings) {
            new Handler().postDelayed(new Runnable() {
                // This is set when the runnable is built; it can be null, so each vibrate call
                // checks it.
                Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                @Override
                public void run() {
                    switch (iOrientation) {
                        // Heading 0 is a portrait side. The device buzzes for 250 ms, the overlay
                        // shows, and the text on the left shows only if the device came from
                        // heading 90; otherwise the right text shows.
                        case 0:
                            if (vib != null) {
                                vib.vibrate(250);
                            }

                            OrientationWarningView.this.setVisibility(VISIBLE);
                            if (iPrevious == 90) {
                                owLeftText.setVisibility(VISIBLE);
                                owRightText.setVisibility(GONE);
                                view.hideKeyboard();
                            } else {
                                owLeftText.setVisibility(GONE);
                                owRightText.setVisibility(VISIBLE);
                                view.hideKeyboard();
                            }
                            break;
                        // Heading 90 is landscape. The overlay hides, and returnedFromPortrait
                        // fires only when the turn came from a portrait heading.
                        case 90:
                            OrientationWarningView.this.setVisibility(GONE);
                            if (iPrevious == 0 || iPrevious == 180) {
                                view.returnedFromPortrait();
                            }
                            break;
                        // Heading 180 is the other portrait side, so the text choice is the mirror
                        // of case 0: coming from 90 shows the right text.
                        case 180:
                            if (vib != null) {
                                vib.vibrate(250);
                            }

                            OrientationWarningView.this.setVisibility(VISIBLE);
                            if (iPrevious == 90) {
                                owLeftText.setVisibility(GONE);
                                owRightText.setVisibility(VISIBLE);
                                view.hideKeyboard();
                            } else {
                                owLeftText.setVisibility(VISIBLE);
                                owRightText.setVisibility(GONE);
                                view.hideKeyboard();
                            }
                            break;
                        case 270:
                            OrientationWarningView.this.setVisibility(GONE);
                            if (iPrevious == 0 || iPrevious == 180) {
                                view.returnedFromPortrait();
                            }
                            break;
                        default:
                            OrientationWarningView.this.setVisibility(GONE);
                            break;
                    }
                }
            }, 100);
        }

        // This runs whether or not warnings are on, on each sensor change, resume and
        // canDisplayWarning call.
        if (view != null) {
            view.hideNavBar();
        }
    }

    /**
     * p_id must be a color resource id, because it is resolved through the resources before it is
     * applied as the background.
     */
    public void color(int p_id) {
        setBackgroundColor(context.getResources().getColor(p_id));
    }

    /**
     * Re-evaluates immediately so turning warnings on or off takes effect at the current heading.
     * Turning them off hides an overlay that is showing.
     */
    public void canDisplayWarning(boolean show_warnings){
        this.show_warnings = show_warnings;
        if (!show_warnings) {
            setVisibility(GONE);
        }
        showOrientationWarning();
    }
}

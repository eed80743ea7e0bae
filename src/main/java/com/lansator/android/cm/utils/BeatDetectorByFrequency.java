package com.lansator.android.cm.utils;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

/**
 * Listens to a MediaPlayer's output through the platform Visualizer, splits each FFT capture into
 * low (up to 250 Hz), mid (up to 2 kHz) and high bands, and reports a beat for a band whose energy
 * rises well above its running average. Captures arrive on the thread that called link(), so the
 * listener can touch views when link() runs on the main thread.
 */
public class BeatDetectorByFrequency {

    private static final int CAPTURE_SIZE = 1024;
    private static final int HISTORY = 40;
    private static final float THRESHOLD = 1.3f;
    private static final float MIN_ENERGY = 100f;
    private static final int[] BAND_LIMITS_HZ = {250, 2000};

    private Visualizer visualizer;
    private OnBeatDetectedListener listener;
    private final float[][] history = new float[3][HISTORY];
    private int captures = 0;

    public interface OnBeatDetectedListener {
        void onBeatDetectedLow();

        void onBeatDetectedMid();

        void onBeatDetectedHigh();
    }

    public void setOnBeatDetectedListener(OnBeatDetectedListener listener) {
        this.listener = listener;
    }

    public void link(MediaPlayer player) {
        visualizer = new Visualizer(player.getAudioSessionId());
        visualizer.setCaptureSize(CAPTURE_SIZE);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                detect(fft, samplingRate);
            }
        }, Visualizer.getMaxCaptureRate() / 2, false, true);
        visualizer.setEnabled(true);
    }

    /**
     * fft holds the DC and Nyquist real parts first, then (real, imaginary) pairs for bins 1 to
     * n/2 - 1; bin k is k * samplingRate / n (samplingRate in milliHertz).
     */
    private void detect(byte[] fft, int samplingRate) {
        float[] energy = new float[3];
        int n = fft.length;
        for (int k = 1; k < n / 2; k++) {
            float re = fft[2 * k];
            float im = fft[2 * k + 1];
            long hz = (long) k * samplingRate / n / 1000;
            int band = hz <= BAND_LIMITS_HZ[0] ? 0 : hz <= BAND_LIMITS_HZ[1] ? 1 : 2;
            energy[band] += re * re + im * im;
        }
        int slot = captures % HISTORY;
        int count = Math.min(captures, HISTORY);
        for (int band = 0; band < 3; band++) {
            float sum = 0;
            for (int i = 0; i < count; i++) {
                sum += history[band][i];
            }
            boolean beat = count > 0 && energy[band] > MIN_ENERGY && energy[band] > THRESHOLD * sum / count;
            history[band][slot] = energy[band];
            if (beat && listener != null) {
                if (band == 0) {
                    listener.onBeatDetectedLow();
                } else if (band == 1) {
                    listener.onBeatDetectedMid();
                } else {
                    listener.onBeatDetectedHigh();
                }
            }
        }
        captures++;
    }

    public void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }
}

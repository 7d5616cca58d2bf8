/*
 * Ticks a counter held in the runnable once a second on the main looper, reporting each value and
 * then completion. startCountDown posts the first tick at once, and cleanup removes the pending
 * tick.
 */
package com.veldavan.face.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts seconds down on the main looper.
 */
public class CountdownUpdater {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private CountdownUpdater(final int seconds, final Callback callback) {
        tick = new Runnable() {
            int remaining = seconds;

            @Override
            public void run() {
                if (remaining <= 0) {
                    callback.onCountdownCompleted();
                    return;
                }
                // With seconds = 3, the updates are 3, 2, 1, one second apart, and completion
                // comes one second after 1. Zero or less completes on the first tick.
                callback.onCountDownUpdate(remaining--);
                handler.postDelayed(this, 1000L);
            }
        };
    }

    public static CountdownUpdater startCountDown(int seconds, Callback callback) {
        CountdownUpdater updater = new CountdownUpdater(seconds, callback);
        updater.handler.post(updater.tick);
        return updater;
    }

    public void cleanup() {
        handler.removeCallbacks(tick);
    }

    public interface Callback {
        void onCountDownUpdate(int countdown);

        void onCountdownCompleted();
    }
}

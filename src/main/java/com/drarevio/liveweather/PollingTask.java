/*
 * Runs as a WeatherPoller step that repeats refresh until the device has a network connection or
 * the check limit is reached. It then marks itself ready and posts the callback's refresh to the
 * main thread. onStart resets the flag and the count, so each wait starts fresh.
 */
package com.drarevio.liveweather;

import android.os.SystemClock;

import com.drarevio.utils.network.NetworkUtils;
import com.drarevio.utils.ui.AppContextHolder;

/**
 * Waits for a network connection after Wi-Fi was switched on, checking about once a second. The
 * wait is bounded, as switching Wi-Fi on can do nothing (targetSdk 29 and later): after
 * MAX_CHECKS checks the callback is told anyway and its next request takes the usual error path.
 */
public final class PollingTask extends WeatherPoller {
    static final int MAX_CHECKS = 30;

    private boolean ready = false;
    private int checks = 0;

    public interface PollingCallback extends WeatherPoller.Listener {
        void refresh();
        void showMessage(String message);
    }

    @Override
    public void onStart() {
        ready = false;
        checks = 0;
    }

    @Override
    public void refresh() {
        // The counter only advances while offline. With MAX_CHECKS at 30, the 30th offline call
        // fails the test and falls through, after 29 one-second sleeps.
        if (!NetworkUtils.isNetworkConnected(AppContextHolder.context) && ++checks < MAX_CHECKS) {
            SystemClock.sleep(1000);
            return;
        }
        ready = true;
        // The listener is cast to PollingCallback here, so whatever listens to this task must
        // implement that interface.
        postToMain(new Runnable() {
            public void run() {
                ((PollingCallback) listener).refresh();
            }
        });
    }

    @Override
    public boolean isReady() {
        return ready;
    }
}

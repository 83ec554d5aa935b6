/*
 * Runs first in the app process. It stores the application context and resources in static
 * holders, which other classes read without a context. It then installs the crash handler with a
 * callback that does nothing before a report.
 */
package com.drarevio.liveweather;

import android.app.Application;

import com.drarevio.utils.exceptionhandler.CrashHandler;
import com.drarevio.utils.ui.AppContextHolder;
import com.drarevio.utils.ui.ResourcesHolder;

/**
 * Fills the static context and resources holders before any component runs, and installs the
 * crash reporter.
 */
public final class WeatherApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.context = getApplicationContext();
        ResourcesHolder.resources = getResources();
        CrashHandler.install(this, "", "", new CrashHandler.PreReportCallback() {
            public void beforeReport() {
            }
        });
    }
}

/*
 * Installs a process-wide handler for uncaught exceptions that builds a plain-text crash report
 * and hands it to ReportActivity before ending the process. install stores the context, texts and
 * callback on one static instance and registers it. uncaughtException later reads those fields,
 * runs the callback, and assembles the Android release, the app version name and the stack trace.
 * It passes them in Intent extras keyed by the package name, and ReportActivity reads them back
 * with the same keys.
 */
package com.drarevio.utils.exceptionhandler;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance = null;
    private Context context = null;
    private String crashToastText = null;
    private String mailTo = null;
    private PreReportCallback callback = null;

    private int crashCount = 0;

    //you only need to call this function
    public static void install(Context context, String crashToastText, String mailTo, PreReportCallback callback) 
    {
        // Only the first call creates and registers the handler; later calls leave it and its
        // settings unchanged.
        if(instance == null)
        {
            instance = new CrashHandler();
            instance.context = context;
            instance.crashToastText = crashToastText;
            instance.mailTo = mailTo;
            instance.callback = callback;
            // The previous default handler is neither kept nor called, so this one replaces it for
            // every thread.
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
    }

    @Override
    public final void uncaughtException(final Thread thread, final Throwable ex) {

        crashCount++;

        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException e) {}

        // Runs on the crashing thread before any report work is done.
        this.callback.beforeReport();

        String report = "";
        report = report + "ANDROID_VERSION: " + Build.VERSION.RELEASE + "\n";
        report = report + "APP_VERSION_NAME: ";
        try {
            final PackageManager manager = this.context.getPackageManager();
            final PackageInfo info = manager.getPackageInfo(this.context.getPackageName(), 0);
            report = report + info.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {}
        report += "\n\n";

        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        report += sw.toString();

        final Intent reportingIntent = new Intent(this.context, ReportActivity.class);
        // An activity started from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK.
        reportingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final String packageName = this.context.getPackageName();
        final Bundle extras = new Bundle();
        extras.putString(packageName + ".mailTo", this.mailTo);
        extras.putString(packageName + ".text", report);
        extras.putString(packageName + ".crashToastText", this.crashToastText);
        reportingIntent.putExtras(extras);
        this.context.startActivity(reportingIntent);
            try {
                Thread.sleep(200L);
            }
            catch (InterruptedException e) {}

            // Ending the process here means the handler never returns to the crashed thread.
            System.exit(0);
    }

    public static interface PreReportCallback
    {
        public void beforeReport();
    }
}

/*
 * Runs the crash path end to end under Robolectric: an uncaught exception reaches the handler
 * installed by the application's onCreate, which starts ReportActivity with the exception text and
 * then ends the process. A temporary SecurityManager turns that exit into a SecurityException so
 * the test can continue. ReportActivity, built from the recorded intent, must open an email
 * chooser and finish. Both global settings the test changes are restored in the finally block.
 */
package com.drarevio.utils.exceptionhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void uncaughtExceptionStartsTheReportWhichStartsAMailChooser() {
        Application app = RuntimeEnvironment.getApplication();
        // Saved so the finally block can restore it; otherwise the crash handler would stay
        // installed for later tests in the same JVM.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is installed once per process: install it again for this test's application.
        ReflectionHelpers.setStaticField(CrashHandler.class, "instance", null);
        app.onCreate();
        // CrashHandler ends the process after starting the report; keep the test JVM alive.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // System.exit then fails with this exception, which unwinds out of
                // uncaughtException into the catch below.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("the handler returned without ending the process");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        // The shadow application records the report intent, whose text extra is keyed by the
        // package name plus ".text" and must contain the exception message.
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getStringExtra(app.getPackageName() + ".text").contains("boom"));

        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, report).create().get();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // message/rfc822 is the MIME type of an email message, so the chooser offers mail apps.
        assertEquals("message/rfc822", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertTrue(activity.isFinishing());
    }
}

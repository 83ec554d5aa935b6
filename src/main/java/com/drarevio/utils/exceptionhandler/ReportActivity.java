/*
 * Turns the report passed by CrashHandler into an email draft. It reads the recipient and text
 * extras under the package-name keys, offers a chooser for an ACTION_SEND message of type
 * message/rfc822, and finishes at once.
 */
package com.drarevio.utils.exceptionhandler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

public class ReportActivity extends Activity 
{
    private static int reportFlag = 1;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final String pkgName = this.getPackageName();
        final Bundle extras = this.getIntent().getExtras();
        final String mailTo = extras.getString(pkgName + ".mailTo");
        final String text = extras.getString(pkgName + ".text");

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        // EXTRA_EMAIL expects an array, so the single address is wrapped in one.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, pkgName + " Crash Report");
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            final Intent chooserIntent = Intent.createChooser(emailIntent, "Send mail...");
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(chooserIntent);
        }
        catch (ActivityNotFoundException ex) {}

        // Runs even when no app can take the chooser, in which case the report is dropped without
        // notice.
        this.finish();
    }
}

/*
 * Calls ShortcutCreator.launch with the package name and the result of WallpaperResolver.resolve,
 * then finishes at once. If no activity is found, it shows a long toast with the
 * desktopStartFailed string instead.
 */
package com.drarevio.utils.wallpaper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.drarevio.utils.AppResourceIds;

public class DesktopActivity extends Activity
{
     private final int requestCode = 1;

     @Override
     protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         // Only a result for request code 1 closes the activity here.
         if (requestCode == this.requestCode) {
             this.finish();
         }
     }

     @Override
     public void onCreate(final Bundle savedInstanceState)
     {
         super.onCreate(savedInstanceState);
         try {
            final String appLabel = getString(getApplicationInfo().labelRes);
             ShortcutCreator.launch(this, this.getPackageName(), WallpaperResolver.resolve(this));
         }
         catch (ActivityNotFoundException e)
         {
             Toast.makeText(this.getBaseContext(), AppResourceIds.StringIds.desktopStartFailed, Toast.LENGTH_LONG).show();
         }
         this.finish();
     }
}

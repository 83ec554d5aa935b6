/*
 * Shows a long toast built from the clickwallpaperPre string, the app's label and the
 * clickwallpaperPost string. It then calls ShortcutCreator.launch with the package name and the
 * result of WallpaperResolver.resolve.
 */
package com.drarevio.utils.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.drarevio.utils.AppResourceIds;

public class WallpaperLauncher extends Activity
{
    private final int requestCode = 1;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity finishes only when a result for request code 1 comes back, so unlike the
        // other two launchers it stays open after onCreate.
        if (requestCode == this.requestCode) {
            this.finish();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final String appLabel = getString(getApplicationInfo().labelRes);
        String toastText = "";
        toastText = toastText + this.getResources().getString(AppResourceIds.StringIds.clickwallpaperPre);
        toastText += appLabel;
        toastText += this.getResources().getString(AppResourceIds.StringIds.clickwallpaperPost);
        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();

        ShortcutCreator.launch(this, this.getPackageName(), WallpaperResolver.resolve(this));
    }
}

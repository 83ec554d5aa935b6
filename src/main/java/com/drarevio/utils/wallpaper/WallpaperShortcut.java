/*
 * Calls ShortcutCreator.launch with the package name and the result of WallpaperResolver.resolve,
 * then finishes at once.
 */
package com.drarevio.utils.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drarevio.utils.AppResourceIds;

public class WallpaperShortcut extends Activity
{
	private final int requestCode = 1;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// onCreate has already called finish, so this only repeats it if a result for request code
		// 1 arrives.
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

        ShortcutCreator.launch(this, this.getPackageName(), WallpaperResolver.resolve(this));
        this.finish();
    }
}

/*
 * Returns the UTF-8 charset, using the StandardCharsets constant from KitKat on and a lookup by
 * name on older Android.
 */
package com.drarevio.bytecode;

import android.os.Build;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetUtil {
	public static Charset utf8Charset() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ?
			StandardCharsets.UTF_8 : Charset.forName("UTF-8");
	}
}

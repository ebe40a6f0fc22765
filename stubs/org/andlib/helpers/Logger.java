// Stand-in for org.andlib's Logger (the app maker's helper library, not served): only the members the app calls.
package org.andlib.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class Logger {
	private static final String TAG = "cctv2";
	private static boolean enabled = true;

	// logs nothing unless the app is debuggable
	public static void doNotLogUnlessDebuggable(Context context) {
		enabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void v(String message) {
		if (enabled) Log.v(TAG, message);
	}

	public static void e(String message) {
		if (enabled) Log.e(TAG, message);
	}
}

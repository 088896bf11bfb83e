/*
 * Writes info and error lines to logcat under the fixed tag engine30.
 */
package valrarix._engine30;

import android.util.Log;

// The engine's log, under one tag
public class Log2 {
	private static final String TAG = "engine30";

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}
}

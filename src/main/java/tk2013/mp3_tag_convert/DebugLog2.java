package tk2013.mp3_tag_convert;

import android.util.Log;

/** Writes the app's trace messages to the Android log. */
public class DebugLog2 {
	public static void log(String text) {
		// Same as DebugLog, but under its own tag so the two can be filtered apart.
		Log.d("DebugLog2", String.valueOf(text));
	}
}

package tk2013.mp3_tag_convert;

import android.util.Log;

/** Writes the app's trace messages to the Android log. */
public class Trace {
	public static void log(String text) {
		Log.d("Trace", String.valueOf(text));
	}
}

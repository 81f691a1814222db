package tk2013.mp3_tag_convert;

import android.util.Log;

/** Writes the app's trace messages to the Android log. */
public class SdLog {
	public static void put(String text) {
		Log.d("SdLog", String.valueOf(text));
	}
}

/*
 * Works through the pending rows of Reserve_conv_mod5 one at a time, so only one TagConvertTask
 * runs at once. The cursor rows is shared state: nextRow moves it forward, and startTask reads the
 * current row and starts the task. The task reports back through handler on the main thread, whose
 * message calls finishRow. finishRow writes status 1 or 2 using the current row's _id, so it must
 * run before the cursor moves on. A row whose file cannot be parsed is marked failed at once, with
 * no task, and when the cursor runs out the dialog closes and a summary leads back to
 * MainActivity.
 */
package tk2013.mp3_tag_convert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.TextView;

import java.io.IOException;

/**
 * The writing screen: runs TagConvertTask for each row of Reserve_conv_mod5 with status 0, one
 * after another, then shows how many succeeded and failed.
 */
public class Now_edit_Activity extends Activity {
	private static final String DELETE = "xxxx-delete-xxxx";

	private SQLiteDatabase database;
	private Cursor rows;
	private ProgressDialog progressDialog;
	private int succeeded;
	private int failed;

	/** Gets each task's result, records it and starts the next row. */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The result comes from the "http_post_success" key of the message bundle. A missing
			// key reads as false and so counts as a failure.
			finishRow(msg.getData().getBoolean("http_post_success"));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.writing);
		setContentView(text);
		database = new DatabaseHelper(getApplicationContext()).getWritableDatabase();
		// Only rows with status 0 are taken, in _id order. Finished rows get 1 or 2, so running
		// the screen again skips them.
		rows = database.query("Reserve_conv_mod5", null, "status = ?", new String[] { "0" }, null, null, "_id ASC");
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getText(R.string.writing));
		// Not cancelable, so the back key does not close the dialog while rows are pending.
		progressDialog.setCancelable(false);
		progressDialog.show();
		nextRow();
	}

	private void nextRow() {
		if (!rows.moveToNext()) {
			rows.close();
			progressDialog.dismiss();
			showSummary();
			return;
		}
		if (!startTask()) {
			finishRow(false);
		}
	}

	private void finishRow(boolean success) {
		if (success) {
			succeeded++;
		} else {
			failed++;
		}
		ContentValues values = new ContentValues();
		values.put("status", success ? 1 : 2);
		database.update("Reserve_conv_mod5", values, "_id = ?", new String[] { text("_id") });
		nextRow();
	}

	private String text(String column) {
		// Reads the column from the row the cursor is on now. getColumnIndexOrThrow throws
		// IllegalArgumentException for an unknown column name.
		return rows.getString(rows.getColumnIndexOrThrow(column));
	}

	/** The row's value for a tag: null keeps the file's current one, the delete mark removes it. */
	private String tag(String column, String current, boolean removeAll) {
		String value = text(column);
		if (removeAll || DELETE.equals(value)) {
			return "";
		}
		return value == null ? current : value;
	}

	/** Starts the task for the current row; false when its file cannot be read. */
	private boolean startTask() {
		String path = text("pathdata");
		try {
			// parseFile fills Mp3TagReader's static getters, and every read of the file's current
			// tags below depends on them, so it must come first.
			Mp3TagReader.parseFile(path, false);
		} catch (IOException e) {
			return false;
		}
		boolean removeAll = rows.getInt(rows.getColumnIndexOrThrow("remove")) != 0;
		// Lyrics and title sort have no delete mark or remove-all handling: null keeps the file's
		// value, and anything else is written as stored.
		String lyric = text("lyric") == null ? Mp3TagReader.getLyrics() : text("lyric");
		String titleSort = text("title_r") == null ? Mp3TagReader.getTitleSort() : text("title_r");

		// The value column must hold integer text, or parseInt throws. A value of -100, or
		// remove-all, sets the rating to 0. A value of 0 keeps the file's rating, or 0 when it has
		// none, and any other number is written as given.
		int rating = Integer.parseInt(text("value"));
		if (rating == -100 || removeAll) {
			rating = 0;
		} else if (rating == 0) {
			rating = Mp3TagReader.getRating() == null ? 0 : Mp3TagReader.getRating();
		}

		// There are three picture cases. Deletion, from image_del or remove-all, passes no bitmap.
		// A new image path is decoded. No path keeps the current picture through keepPicture.
		boolean deletePicture = rows.getInt(rows.getColumnIndexOrThrow("image_del")) != 0 || removeAll;
		String image = text("image");
		Bitmap picture = !deletePicture && image != null ? BitmapFactory.decodeFile(image) : null;
		boolean keepPicture = !deletePicture && image == null;

		int formatType = 0;
		int outputFormat = 0;
		// m4acode maps to the task's two format arguments: 1 gives outputFormat 1, 3 gives
		// outputFormat 2, 4 and 5 set formatType 1, and any other code leaves both at 0.
		switch (rows.getInt(rows.getColumnIndexOrThrow("m4acode"))) {
		case 1:
			outputFormat = 1;
			break;
		case 3:
			outputFormat = 2;
			break;
		case 4:
		case 5:
			formatType = 1;
			break;
		}

		String mediaId = text("m_id");
		String albumId = null;
		// Looks up the album id of the row's MediaStore entry. It stays null when the id matches
		// nothing or the query returns no cursor.
		Cursor media = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.ALBUM_ID }, MediaStore.Audio.Media._ID + " = ?",
				new String[] { mediaId }, null);
		if (media != null) {
			if (media.moveToFirst()) {
				albumId = media.getString(0);
			}
			media.close();
		}

		// Title and track always come from the file. The other tags go through tag, so null keeps
		// the current value and the delete mark or remove-all clears it.
		new TagConvertTask(this, progressDialog, false, rows.getInt(rows.getColumnIndexOrThrow("rename_c")),
				Mp3TagReader.getTitle(),
				tag("artist", Mp3TagReader.getArtist(), removeAll),
				tag("album", Mp3TagReader.getAlbum(), removeAll),
				tag("album_artist", Mp3TagReader.getAlbumArtist(), removeAll),
				tag("genre", Mp3TagReader.getGenre(), removeAll),
				Mp3TagReader.getTrack(),
				tag("era", Mp3TagReader.getYear(), removeAll),
				lyric, 0, path, mediaId, picture, albumId,
				false, false, null, false, null,
				outputFormat, deletePicture, rows.getInt(rows.getColumnIndexOrThrow("head_size")), 0, false, false,
				keepPicture,
				tag("disc", Mp3TagReader.getDiscPosition(), removeAll),
				titleSort,
				tag("artist_r", Mp3TagReader.getArtistSort(), removeAll),
				tag("album_r", Mp3TagReader.getAlbumSort(), removeAll),
				tag("make", Mp3TagReader.getComposer(), removeAll),
				tag("writer", Mp3TagReader.getLyricist(), removeAll),
				rating, false, formatType, false, handler).execute(new String[0]);
		return true;
	}

	private void showSummary() {
		new AlertDialog.Builder(this)
				.setMessage(getText(R.string.edit_end) + "\n\n" + getText(R.string.edit_success) + " "
						+ succeeded + " / " + getText(R.string.edit_failed) + " " + failed)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Set so that MainActivity queries the song list again when it resumes.
						MainActivity.update = true;
						startActivity(new Intent(Now_edit_Activity.this, MainActivity.class));
						finish();
					}
				}).show();
	}
}

/*
 * Lists every audio entry of the device's external MediaStore, sorted by title. The ticked entries
 * are kept as a slash-delimited string of MediaStore ids, which the adapter uses to mark rows. The
 * edit button reads the tags of each ticked file through Mp3TagReader, collects the distinct
 * non-empty values of nine fields, and passes them to Set_Convert_mp3_det with file-type flags and
 * the selection. The delete button stores the ticked paths in File_operation with operate 1 and
 * opens DeleteConfirmActivity. The static update flag lets another screen ask for the list to be
 * queried again on the next resume.
 */
package tk2013.mp3_tag_convert;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * The song list: the device's audio, ticked by tapping. The edit button opens the batch edit of the
 * ticked songs, the delete button the confirmation of their deletion.
 */
public class MainActivity extends Activity {
	/** Set when the files changed, so that the list is read again on resume. */
	public static boolean update;

	private ListView listView;
	private ArrayList<HashMap<String, Object>> items;
	private TrackListAdapter adapter;
	/** The ticked ids, each wrapped in slashes: "/id/id/"; "" when none is ticked. */
	private String editList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		editList = getIntent().getStringExtra("edit_list");
		// A lone "/" is what is left after the last id is unticked, so it is treated as no
		// selection, the same as a missing extra.
		if (editList == null || editList.equals("/")) {
			editList = "";
		}
		listView = (ListView) findViewById(R.id.listView1);
		loadList();
		// Restores the scroll position passed back by a caller; it is 0 when the extra is absent.
		listView.setSelection(getIntent().getIntExtra("sp_posit", 0));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles the tapped id. From "", tapping id 5 gives "/5/". Tapping id 9 then
				// gives "/5/9/", because the mark's leading slash is dropped so neighbouring ids
				// share one slash. Tapping 5 again replaces "/5/" with "/" and leaves "/9/".
				// Unticking 9 leaves "/", which is reset to "".
				String mark = "/" + items.get(position).get("id") + "/";
				if (editList.contains(mark)) {
					editList = editList.replace(mark, "/");
				} else {
					editList = editList.equals("") ? mark : editList + mark.substring(1);
				}
				if (editList.equals("/")) {
					editList = "";
				}
				adapter.setSelectedPath(editList);
				adapter.notifyDataSetChanged();
			}
		});
		((Button) findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startEdit();
			}
		});
		((Button) findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDelete();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared before reloading, so one change causes one query.
		if (update) {
			update = false;
			loadList();
		}
	}

	private void loadList() {
		items = new ArrayList<HashMap<String, Object>>();
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
						MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.ALBUM }, null, null, MediaStore.Audio.Media.TITLE);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("id", cursor.getString(0));
				item.put("uri", cursor.getString(1));
				// String.valueOf turns a null column into the text "null" rather than storing a
				// null entry.
				item.put("src", String.valueOf(cursor.getString(2)));
				item.put("artist", String.valueOf(cursor.getString(3)));
				item.put("album", String.valueOf(cursor.getString(4)));
				items.add(item);
			}
			cursor.close();
		}
		adapter = new TrackListAdapter(this, items, R.layout.sete_list_row, new String[0], new int[0],
				false, 0, 0, null, null, null, 1, editList);
		listView.setAdapter(adapter);
	}

	/** The paths of the ticked songs, in list order. */
	private ArrayList<String> tickedPaths() {
		ArrayList<String> paths = new ArrayList<String>();
		for (HashMap<String, Object> item : items) {
			// Matching with a slash on both sides keeps id 1 from matching a selection that holds
			// only 12.
			if (editList.contains("/" + item.get("id") + "/")) {
				paths.add(item.get("uri").toString());
			}
		}
		return paths;
	}

	private void startEdit() {
		ArrayList<String> paths = tickedPaths();
		String[] keys = { "set_artist", "set_album", "set_album_artist", "set_genre", "set_era",
				"set_artist_r", "set_album_r", "set_make", "set_writer" };
		ArrayList<LinkedHashSet<String>> values = new ArrayList<LinkedHashSet<String>>();
		for (int i = 0; i < keys.length; i++) {
			values.add(new LinkedHashSet<String>());
		}
		Intent intent = new Intent(this, Set_Convert_mp3_det.class);
		String[] kinds = { "mp3", "m4a", "wma", "flac" };
		boolean[] found = new boolean[kinds.length];
		for (String path : paths) {
			for (int i = 0; i < kinds.length; i++) {
				// The flags come from the extension, ignoring case, and are set before the tag
				// read, so a file whose tags cannot be read still counts.
				found[i] |= path.toLowerCase(Locale.US).endsWith("." + kinds[i]);
			}
			try {
				Mp3TagReader.parseFile(path, false);
			} catch (IOException e) {
				// An unreadable file adds no tag values but stays in the selection and in the
				// artwork and id extras.
				continue;
			}
			String[] tags = { Mp3TagReader.getArtist(), Mp3TagReader.getAlbum(),
					Mp3TagReader.getAlbumArtist(), Mp3TagReader.getGenre(), Mp3TagReader.getYear(),
					Mp3TagReader.getArtistSort(), Mp3TagReader.getAlbumSort(),
					Mp3TagReader.getComposer(), Mp3TagReader.getLyricist() };
			for (int i = 0; i < keys.length; i++) {
				// Null and empty tags are skipped. The LinkedHashSet drops duplicates and keeps
				// first-seen order, so two files with artist "A" and one with "B" give
				// "--//--A--//--B".
				if (tags[i] != null && !tags[i].equals("")) {
					values.get(i).add(tags[i]);
				}
			}
		}
		for (int i = 0; i < keys.length; i++) {
			StringBuilder list = new StringBuilder();
			for (String value : values.get(i)) {
				list.append("--//--").append(value);
			}
			// Each value is prefixed by the separator; a field with no values is sent as the bare
			// separator.
			intent.putExtra(keys[i], list.length() == 0 ? "--//--" : list.toString());
		}
		for (int i = 0; i < kinds.length; i++) {
			intent.putExtra("f_" + kinds[i], found[i]);
		}
		intent.putExtra("edit_list", editList);
		intent.putExtra("sp_posit", String.valueOf(listView.getFirstVisiblePosition()));
		// Splitting "/5/9/" gives "", "5" and "9", so index 1 is the first ticked id. With nothing
		// ticked, "" splits to one element and "" is sent.
		String[] ids = editList.split("/");
		intent.putExtra("id", ids.length > 1 ? ids[1] : "");
		// The artwork path is sent only when exactly one song is ticked.
		if (paths.size() == 1) {
			intent.putExtra("b_artwork", paths.get(0));
		}
		startActivity(intent);
	}

	private void startDelete() {
		ArrayList<String> paths = tickedPaths();
		if (paths.isEmpty()) {
			return;
		}
		SQLiteDatabase database = new DatabaseHelper(getApplicationContext()).getWritableDatabase();
		// Rows from an earlier delete request are removed first, so operate 1 rows hold only this
		// selection's paths.
		database.delete("File_operation", "operate = ?", new String[] { "1" });
		for (String path : paths) {
			ContentValues values = new ContentValues();
			values.put("file_path", path);
			values.put("operate", 1);
			database.insert("File_operation", null, values);
		}
		startActivity(new Intent(this, DeleteConfirmActivity.class));
	}
}

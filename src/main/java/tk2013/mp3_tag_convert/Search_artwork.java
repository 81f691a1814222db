/*
 * Scans only the top level of the folder, with no subfolders, once when the screen is created. An
 * extension test that ignores case keeps .jpg, .jpeg and .png files. Each item carries the file
 * name, its size and its full path, and the list is shown through ImageListAdapter.
 */
package tk2013.mp3_tag_convert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Lists the image files of the public Pictures folder, where the app saves artwork. A tap returns
 * the file's path as "img_url".
 */
public class Search_artwork extends Activity {
	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// listFiles returns null when the folder is missing or cannot be read, which leaves the
		// list empty.
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName().toLowerCase(Locale.US);
				if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("src", file.getName());
					// Integer division rounds down: 1536 bytes shows "1 KB", and any file under
					// 1024 bytes shows "0 KB".
					item.put("size", file.length() / 1024 + " KB");
					item.put("uri", file.getPath());
					items.add(item);
				}
			}
		}
		ListView listView = new ListView(this);
		listView.setAdapter(new ImageListAdapter(this, items, R.layout.img_list_row, new String[0], new int[0], 0, 0));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap sets RESULT_OK before finishing, so the caller receives the path only
				// through this result.
				setResult(RESULT_OK, new Intent().putExtra("img_url", items.get(position).get("uri").toString()));
				finish();
			}
		});
		setContentView(listView);
	}
}

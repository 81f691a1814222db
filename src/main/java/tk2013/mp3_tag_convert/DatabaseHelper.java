package tk2013.mp3_tag_convert;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's database. File_operation is made here; the other tables are made by their callers. */
public class DatabaseHelper extends SQLiteOpenHelper {
	public DatabaseHelper(Context context) {
		// The file name and version 1 fix which database file is opened and when onCreate runs.
		super(context, "mp3_tag_convert.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS keeps this from failing if the table is already there.
		db.execSQL("create table IF NOT EXISTS File_operation (_id integer primary key autoincrement, file_path text, operate integer);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

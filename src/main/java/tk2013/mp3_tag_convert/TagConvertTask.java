/*
 * Runs as an AsyncTask that rewrites the tags of one audio file, moves the result into place and
 * updates the MediaStore row for songId. doInBackground calls convertTrack, which may back up the
 * source, builds the output path from the tags, and lets a writer chosen by formatType,
 * outputFormat and headSize write to cacheDir/raw.mp3. The staged file is then moved over a plain
 * path or copied through a document tree when the source lies under "sd_setting_path". Fields
 * carry state between these steps, and success, set late in convertTrack, is what onPostExecute
 * and onCancelled report to handler through notifyResult.
 */
package tk2013.mp3_tag_convert;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Extends the raw AsyncTask type, so params, progress and result are plain Object values and the
 * overriding methods below cast them.
 */
public class TagConvertTask extends AsyncTask implements
		DialogInterface.OnCancelListener {

	final String TAG = "MyAsyncTask";
	Bitmap artwork;
	private SharedPreferences prefs;
	/**
	 * Set true on entry to convertTrack and tested before the MediaStore delete and update steps
	 * run.
	 */
	private boolean running;
	public int progress = 0; // 進捗
	private Context context;
	public String sourcePath;
	String outputPath;
	boolean buildName;
	int nameOrder;
	String title;
	String artist;
	String album;
	String albumArtist;
	String genre;
	String trackNumber;
	String year;
	String lyrics;
	/**
	 * MediaStore audio _id of the edited track: this row is updated with the new tags, and other
	 * rows sharing the source or output path are deleted.
	 */
	String songId;
	/**
	 * Parsed as a long to delete the matching album-art entry at the end of a successful run; null
	 * skips that step.
	 */
	String albumId;
	boolean keepArtwork;
	private String label;
	private String extraInfo;
	/**
	 * A value above 1 selects Mp3TagWriter2 for outputFormat 0, and any positive value keeps the
	 * source extension on the output.
	 */
	private int headSize;
	int audioLimit;
	private boolean deletePicture;
	private boolean trimTags;
	private boolean keepOriginalArt;
	private int id3Encoding;
	private String cacheDir;
	private SQLiteDatabase database;
	private Handler handler = null;
	private final static String[] PROJECTION = new String[] { MediaStore.Audio.Media._ID, "name" };
	private boolean keepTimestamps;
	/**
	 * Becomes true only after the staged file was found with a positive length and the MediaStore
	 * step was reached; notifyResult reports it.
	 */
	private boolean success = false;
	private boolean overwrite;
	private int outputFormat;
	String disc;
	/**
	 * Starts empty and convertTrack appends the source's directories to it, so each instance is
	 * meant for a single convertTrack call.
	 */
	private String dirPath = "";
	private int formatType = 0;
	private boolean backupEnabled;
	private String baseName;
	/**
	 * Replaced before each wait. A fresh count-1 latch that nothing counts down makes await(500
	 * ms) a plain 500 ms pause in the polling loops.
	 */
	private CountDownLatch latch;
	private File outFile;
    ProgressDialog progressDialog;
	String titleSort;
	String artistSort;
	String albumSort;
	String composer;
	String lyricist;
	int rating;
	/**
	 * Length of cacheDir/raw.mp3 after the writer ran; 0, which a missing file also gives, skips
	 * the whole move and MediaStore stage.
	 */
	private long rawLength;
	private boolean trackPrefix;
	private boolean artistFolder;

	/**
	 * Only stores its arguments. The Boolean parameters are unboxed into boolean fields, so
	 * passing null for any of them throws NullPointerException here.
	 */
	public TagConvertTask(Context context,
                          ProgressDialog progressDialog, Boolean buildName, int nameOrder,
                          String title, String artist, String album,
                          String albumArtist, String genre, String trackNumber,
                          String year, String lyrics, final int id3Encoding, String sourcePath,
                          String songId, Bitmap artwork, String albumId,
                          Boolean keepArtwork, Boolean keepTimestamps, String label,
                          Boolean overwrite, String extraInfo, int outputFormat, boolean deletePicture,
                          int headSize, int audioLimit, boolean trackPrefix, boolean trimTags,
                          boolean keepOriginalArt, String disc, String titleSort, String artistSort,
                          String albumSort, String composer,
                          String lyricist, int rating, boolean artistFolder,
                          int formatType, boolean backupEnabled,
                          Handler handler) {
		this.context = context;
		this.handler = handler;
        this.progressDialog = progressDialog;
		this.buildName = buildName;
		this.nameOrder = nameOrder;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.albumArtist = albumArtist;
		this.genre = genre;
		this.trackNumber = trackNumber;
		this.year = year;
		this.disc = disc;
		this.sourcePath = sourcePath;
		this.songId = songId;
		this.albumId = albumId;
		this.artwork = artwork;
		this.keepArtwork = keepArtwork;
		this.keepTimestamps = keepTimestamps;
		this.label = label;
		this.overwrite = overwrite;
		this.extraInfo = extraInfo;
		this.headSize = headSize;
		this.outputFormat = outputFormat;
		this.lyrics = lyrics;
		this.audioLimit = audioLimit;
		this.deletePicture = deletePicture;
		this.trimTags = trimTags;
		this.id3Encoding = id3Encoding;
		this.trackPrefix = trackPrefix;
		this.keepOriginalArt = keepOriginalArt;
		this.artistFolder = artistFolder;
		this.formatType = formatType;
		this.backupEnabled = backupEnabled;
		this.titleSort = titleSort;
		this.artistSort = artistSort;
		this.albumSort = albumSort;
		this.composer = composer;
		this.lyricist = lyricist;
		this.rating = rating;
	}

	/**
	 * Puts a backslash before each of % . space ! & + - : ; < = > ? [ ] ^ { } ~ | before a path is
	 * handed to the media scanner. For "a b.mp3" the dot step gives "a b\.mp3" and the space step
	 * then gives "a\ b\.mp3". A backslash already in the input is left as it is.
	 */
	public static String escapeSpecialChars(String src) {
		src = src.replaceAll("\\%", "\\\\%");
		DebugLog2.log(src);

		src = src.replaceAll("\\.", "\\\\.");
		DebugLog2.log(src);

		src = src.replaceAll("\\ ", "\\\\ ");
		DebugLog2.log(src);

		src = src.replaceAll("\\!", "\\\\!");
		DebugLog2.log(src);

		DebugLog2.log(src);

		src = src.replaceAll("\\&", "\\\\&");
		DebugLog2.log(src);

		src = src.replaceAll("\\+", "\\\\+");
		DebugLog2.log(src);

		src = src.replaceAll("\\-", "\\\\-");
		DebugLog2.log(src);

		src = src.replaceAll("\\:", "\\\\:");
		DebugLog2.log(src);

		src = src.replaceAll("\\;", "\\\\;");
		DebugLog2.log(src);

		src = src.replaceAll("\\<", "\\\\<");
		DebugLog2.log(src);

		src = src.replaceAll("\\=", "\\\\=");
		DebugLog2.log(src);

		src = src.replaceAll("\\>", "\\\\>");
		DebugLog2.log(src);

		src = src.replaceAll("\\?", "\\\\?");
		DebugLog2.log(src);

		src = src.replaceAll("\\[", "\\\\[");
		DebugLog2.log(src);

		src = src.replaceAll("\\]", "\\\\]");
		DebugLog2.log(src);

		src = src.replaceAll("\\^", "\\\\^");
		DebugLog2.log(src);

		src = src.replaceAll("\\{", "\\\\{");
		DebugLog2.log(src);

		src = src.replaceAll("\\}", "\\\\}");
		DebugLog2.log(src);

		src = src.replaceAll("\\~", "\\\\~");
		DebugLog2.log(src);

		src = src.replaceAll("\\|", "\\\\|");
		DebugLog2.log(src);

		return src;
	}

	/**
	 * Holds the lock on context for the whole run, so tasks sharing one Context convert one file
	 * at a time. Its arguments are never read, and it returns 123L on every path; the outcome is
	 * carried by success.
	 */
	protected Long convertTrack(String... args) {
		synchronized (context) {
			running = true;

			// MODE_MULTI_PROCESS makes the read pick up values stored by other processes,
			// including back_num and the SD-card keys used later.
			prefs = context.getSharedPreferences("PreferencesFile",
					Context.MODE_MULTI_PROCESS);

			// Stays the source path unless the tag-based name or the artist folder changes it.
			outputPath = sourcePath;

			// For "/storage/emulated/0/Music/a.mp3" the parts are "", "storage", "emulated", "0",
			// "Music", "a.mp3"; joining parts 1 to 4 gives dirPath "/storage/emulated/0/Music".
			// The path must therefore be absolute and use "/".
			String[] pathParts = sourcePath.split("/");
			for (int i = 1; i < pathParts.length - 1; i++) {
				dirPath = dirPath + "/" + pathParts[i];
			}

			// The backup copy keeps only the file name, so backups of two files with the same name
			// overwrite each other. A copy failure ends the task unsuccessfully, before the file is
			// touched.
			if (backupEnabled) {
				// Backups go to a hidden folder at the root of external storage, under the source
				// file's name only.
				String backupPath = Environment.getExternalStorageDirectory()
						.getPath()
						+ "/.tk_music_tag_editor/"
						+ pathParts[pathParts.length - 1];

				File dir = new File(backupPath);
				dir.getParentFile().mkdirs();

				FileCopier fileCopier = new FileCopier();
				try {
					fileCopier.copyFile(sourcePath, backupPath);
				} catch (IOException e1) {
					e1.printStackTrace();
					return 123L;
				}

				// back_num caps how many backup files are kept; it is 5 when unset.
				int backNum = prefs.getInt("back_num", 5);
				DebugLog2.log(String.valueOf(backNum));

				DatabaseHelper databaseHelper = new DatabaseHelper(context);

				// Falls back to a readable handle when the writable one cannot be opened.
				try {
					database = databaseHelper.getWritableDatabase();
				} catch (SQLiteException e) {
					database = databaseHelper.getReadableDatabase();
				}

				database.execSQL("create table IF NOT EXISTS backup_list (_id integer primary key autoincrement, path text not null);");

				// Removing an existing row for the same path before inserting gives a re-backed-up
				// file the newest _id, so it is pruned last.
				database.delete("backup_list", "path = ?",
						new String[] { backupPath });

				DebugLog2.log("ok");

				ContentValues values1 = new ContentValues();
				values1.put("path", backupPath);
				database.insert("backup_list", null, values1);

				DebugLog2.log("ok");

				// Ordered by ascending _id, oldest backup first.
				Cursor c = database.query("backup_list", new String[] { "_id",
						"path" }, null, null, null, null, "_id ASC", null);

				// With backNum 5 and 7 rows the loop visits the first 2 rows, deleting each file
				// that still exists and its row. The cursor is a snapshot taken before the
				// deletes, so moving along it stays valid.
				if (c != null && c.getCount() > backNum) {
					c.moveToFirst();
					for (int j = 0; j < c.getCount() - backNum; j++) {
						if (j > 0) {
							c.moveToNext();
						}

						File file = new File(c.getString(1));
						if (file.exists()) {

							DebugLog2.log(c.getString(1));
							file.delete();
						}
						database.delete("backup_list", "_id = ?",
								new String[] { c.getString(0) });
					}
				}
				c.close();
				databaseHelper.close();
			}

			ContentResolver resolver = context.getContentResolver();

			DebugLog2.log("ok");

			// Rejoins every dot-separated piece but the last: "a.b.mp3" gives "a.b", while a name
			// with no dot gives "".
			String[] nameParts = pathParts[pathParts.length - 1].split("\\.");
			baseName = "";
			for (int i = 0; i < nameParts.length - 1; i++) {
				if (i == 0) {
					baseName = baseName + nameParts[i];
				} else {
					baseName = baseName + "." + nameParts[i];
				}
			}
			// Taken from the whole path, so "/x/a.b.mp3" gives "mp3"; it names the writer for
			// formatType 1 and the output extension.
			String[] dotParts = sourcePath.split("\\.");
			String ext = dotParts[dotParts.length - 1];
			DebugLog2.log(ext);

			String rawPath = null;

			if (buildName) {
				String newName = null;
				// An unset tag names nothing, as it becomes "" further below.
				String title = this.title == null ? "" : this.title;
				String artist = this.artist == null ? "" : this.artist;
				String album = this.album == null ? "" : this.album;

				// Builds the name from cases 0 to 8. With title "Song" and artist "Band", case 1
				// gives "Band - Song" and case 2 gives "Song (Band)".
				switch (nameOrder) {
				case 0:
					newName = title + " - " + artist;
					break;
				case 1:
					newName = artist + " - " + title;
					break;
				case 2:
					newName = title + " (" + artist + ")";
					break;
				case 3:
					newName = artist + " (" + title + ")";
					break;
				case 4:
					newName = title;
					break;
				case 5:
					newName = title + " - " + album;
					break;
				case 6:
					newName = album + " - " + title;
					break;
				case 7:
					newName = title + " (" + album + ")";
					break;
				case 8:
					newName = album + " (" + title + ")";
				}

				// Pads a one-character track number to two: "3/12" gives "03_Band - Song", while
				// "12" gives "12_Band - Song". An empty track number gives "0_".
				if (trackPrefix && (trackNumber != null)) {
					String[] split = trackNumber.split("/");

					if (split[0].length() < 2) {
						newName = "0" + split[0] + "_" + newName;
					} else {
						newName = split[0] + "_" + newName;
					}
				}

				Locale locale = Locale.getDefault();

				// Under the Japan locale most path-unsafe characters become their full-width
				// forms, and elsewhere every one becomes "_". Line breaks are dropped in both.
				// Because every dot becomes "_", the later strip of everything after the last dot
				// removes only the extension added here.
				if (Locale.JAPAN.equals(locale)) {
					newName = newName.replaceAll("\r\n", "").replaceAll("\n", "");
					DebugLog2.log("ok");
					newName = newName.replaceAll("\\Q.\\E", "_");
					newName = newName.replaceAll("\\Q'\\E", "_");
					newName = newName.replaceAll("\\Q%\\E", "％");
					newName = newName.replaceAll("\\Q\"\\E", "_");
					newName = newName.replaceAll("\\Q/\\E", "／");
					newName = newName.replaceAll("\\Q:\\E", "：");
					newName = newName.replaceAll("\\Q*\\E", "＊");
					newName = newName.replaceAll("\\Q?\\E", "？");
					newName = newName.replaceAll("\\Q<\\E", "＜");
					newName = newName.replaceAll("\\Q>\\E", "＞");
					DebugLog2.log(newName);
				} else {
					newName = newName.replaceAll("\r\n", "").replaceAll("\n", "");
					newName = newName.replaceAll("\\Q.\\E", "_");
					newName = newName.replaceAll("\\Q'\\E", "_");
					newName = newName.replaceAll("\\Q%\\E", "_");
					newName = newName.replaceAll("\\Q\"\\E", "_");
					newName = newName.replaceAll("\\Q/\\E", "_");
					newName = newName.replaceAll("\\Q:\\E", "_");
					newName = newName.replaceAll("\\Q*\\E", "_");
					newName = newName.replaceAll("\\Q?\\E", "_");
					newName = newName.replaceAll("\\Q<\\E", "_");
					newName = newName.replaceAll("\\Q>\\E", "_");
				}

				// rawPath keeps the .mp3 form of the built name and is only logged later.
				outputPath = dirPath + "/" + newName + "." + ext;
				rawPath = dirPath + "/" + newName + ".mp3";
			}

			// Puts the file inside a folder named after the artist, if set, under the original parent
			// directory. The loop bound uses pathParts, which comes from the source path, so the prefix
			// length follows the source path's depth.
			if (artistFolder && artist != null) {
				// With source "/s/Music/a.mp3", pathParts has 4 entries, so path is "/s/Music" and
				// the output becomes "/s/Music/Band/a.mp3".
				String[] split = outputPath.split("/");
				String path = "";
				for (int i = 1; i < pathParts.length - 1; i++) {
					path = path + "/" + split[i];
				}

				outputPath = path + "/" + artist + "/" + split[split.length - 1];
			}

			// Writers receive cacheDir, and the code after them reads cacheDir/raw.mp3 as the
			// converted file. Deleting a leftover first keeps an earlier run's output from being
			// taken as this run's.
			cacheDir = context.getFilesDir().toString();
			File rawFile = new File(cacheDir + "/raw.mp3");

			if (rawFile.exists()) {
				rawFile.delete();
			}

			// failed turns false once a writer returns without an IOException.
			// retryFailed true means the retried move or copy also failed.
			boolean failed = true;
			boolean retryFailed = false;

			DebugLog2.log(String.valueOf(deletePicture));

			if (formatType == 0) {
				// Case 1 and any other value both run the m4a writer with the same arguments.
				switch (outputFormat) {
				case 0:
					DebugLog2.log(String.valueOf(this.headSize));
					// A headSize above 1 uses Mp3TagWriter2, which also takes audioLimit and keepOriginalArt.
					// Otherwise Mp3TagWriter3 is used.
					if (this.headSize > 1) {
						Mp3TagWriter2 mp3TagWriter2 = new Mp3TagWriter2();
						try {
							mp3TagWriter2.writeTaggedMp3(progressDialog, sourcePath,
									this.headSize, title, artist, album, albumArtist,
									genre, year, trackNumber, artwork, null,
                                    lyrics, deletePicture, cacheDir, audioLimit,
									keepOriginalArt, id3Encoding, disc,
									titleSort, artistSort, albumSort, composer,
									lyricist, rating);
							failed = false;
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						Mp3TagWriter3 mp3TagWriter3 = new Mp3TagWriter3();
						try {
							mp3TagWriter3.writeMp3(progressDialog, sourcePath, headSize, title, artist,
									album, albumArtist, genre, year, trackNumber,
									artwork, null, lyrics, deletePicture,
									cacheDir, id3Encoding, disc, titleSort, artistSort, albumSort, composer, lyricist, rating);
							failed = false;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					break;
				case 1:// AAC(.m4a)
					BinaryOutput_m4a m4aWriter = new BinaryOutput_m4a();

					try {
						m4aWriter.write(progressDialog, sourcePath, headSize, title, artist,
								album, albumArtist, genre, year, trackNumber,
								artwork, null, lyrics, deletePicture, cacheDir, keepOriginalArt, titleSort, artistSort, albumSort, composer, rating, context);
						failed = false;

					} catch (IOException e) {
						e.printStackTrace();
					}
					DebugLog2.log("ok");
					break;
				default:
					BinaryOutput_m4a m4aWriter2 = new BinaryOutput_m4a();
					try {
						m4aWriter2.write(progressDialog, sourcePath, headSize, title, artist,
								album, albumArtist, genre, year, trackNumber,
								artwork, null, lyrics, deletePicture, cacheDir, keepOriginalArt, titleSort, artistSort, albumSort, composer, rating, context);
						failed = false;
					} catch (IOException e) {
						e.printStackTrace();
					}
					DebugLog2.log("ok");
					break;
				}
			} else if (formatType == 1) {
				// For formatType 1, only flac and wma sources are handled. Any other extension
				// leaves failed true and skips all further work.
				if (ext.equalsIgnoreCase("flac")) {
					FlacTagWriter flacTagWriter = new FlacTagWriter();
					try {
						flacTagWriter.writeTaggedFile(progressDialog, sourcePath, headSize, title, artist,
								album, albumArtist, genre, year, trackNumber,
								artwork, null, lyrics, deletePicture, cacheDir, audioLimit, keepOriginalArt, id3Encoding, composer, lyricist);
						failed = false;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (ext.equalsIgnoreCase("wma")) {
					AsfTagWriter asfTagWriter = new AsfTagWriter();
					try {
						asfTagWriter.writeTaggedFile(progressDialog, sourcePath, headSize, title, artist,
								album, albumArtist, genre, year, trackNumber,
								artwork, null, lyrics, deletePicture, cacheDir, audioLimit, keepOriginalArt, id3Encoding,
								titleSort, artistSort, albumSort, composer, rating);
						failed = false;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			if (failed == false) {

				int count = 0;
				File file = new File(cacheDir + "/raw.mp3");

				// Polls up to 10 times at 500 ms, about 5 s, for the staged file to become
				// readable. An interrupted wait does not advance the counter.
				latch = new CountDownLatch(1);
				do {
					if (file.canRead()) {
						count = 10;
					} else {
						try {
							latch.await(500, TimeUnit.MILLISECONDS);
							count = count + 1;
						} catch (InterruptedException exception) {
							exception.printStackTrace();
						}
					}
				} while (count < 10);

				rawLength = file.length();
				DebugLog2.log(outputPath);

				if (rawLength > 0) {
					// Removes the last extension and keeps dots in directory names, because the
					// pieces are rejoined with ".": "/s/Music/Band - Song.mp3" becomes
					// "/s/Music/Band - Song".
					String path = outputPath;
					String[] outputDotParts = path.split("\\.");
					outputPath = "";
					for (int i = 0; i < outputDotParts.length - 1; i++) {
						if (i == 0) {
							outputPath = outputPath + outputDotParts[i];
						} else {
							outputPath = outputPath + "." + outputDotParts[i];
						}
					}

					DebugLog2.log(outputPath);

					switch (formatType) {
					case 0:
						// For formatType 0, any positive headSize keeps the source extension.
						// Otherwise outputFormat 0 and 1 give ".m4a", 2 keeps the source
						// extension, and 3 gives ".mp3".
						if (headSize > 0) {
							outputPath = outputPath + "." + ext;
							DebugLog2.log(outputPath);
						} else {
							switch (outputFormat) {
							case 0:
								outputPath = outputPath + ".m4a";
								DebugLog2.log(outputPath);
								break;
							case 1:
								outputPath = outputPath + ".m4a";
								DebugLog2.log(outputPath);
								break;
							case 2:
								outputPath = outputPath + "." + ext;
								DebugLog2.log(outputPath);
								break;
							case 3:
								outputPath = outputPath + ".mp3";
								DebugLog2.log(outputPath);
							}
						}
						break;
					// For formatType 1 only flac and wma sources reach this point, and each keeps
					// its own extension in lower case.
					case 1:
						if (ext.equalsIgnoreCase("flac")) {
							outputPath = outputPath + ".flac";
						}

						if (ext.equalsIgnoreCase("wma")) {
							outputPath = outputPath + ".wma";
						}
					}

					DebugLog2.log(outputPath);

					DebugLog2.log("ok");

					// The source counts as on the SD card only on API 21 or later, when
					// "sd_setting_path" is set, is not "none", is shorter than the source path and
					// matches its start, ignoring case.
					boolean onSdCard = false;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						if (prefs.getString("sd_setting_path", null) != null) {
							if (!prefs.getString("sd_setting_path", null).equalsIgnoreCase("none")) {
								if (sourcePath.length() > prefs.getString("sd_setting_path", null).length()) {
									String sdPath = sourcePath.substring(0, prefs.getString("sd_setting_path", null).length());
									if (sdPath.equalsIgnoreCase(prefs.getString("sd_setting_path", null))) {
										onSdCard = true;
									}
								}
							}
						}
					}

					if (!onSdCard) {
						DebugLog2.log("ok");

						// When the paths differ only in case, the source's own spelling is used so
						// the later equality checks treat them as the same file.
						if (sourcePath.equalsIgnoreCase(outputPath)) {
							DebugLog2.log("ok");
							outputPath = sourcePath;
						} else {
							DebugLog2.log("ok");
						}

						// The source file is deleted only once the converted file is in place
						// under another name; under the same name the move replaces it.
						File sourceFile = new File(sourcePath);

						// A single null MIME type lets the scanner work out the type itself.
						final String[] mimeTypes = { null };
						latch = new CountDownLatch(1);
						final CountDownLatch scanned = latch;

						try {
							// Asks the media scanner to rescan the source path. It
							// waits at most 1 s for the callback.
							MediaScannerConnection.scanFile(context,
									new String[] { escapeSpecialChars(sourcePath) },
									mimeTypes,
									new MediaScannerConnection.OnScanCompletedListener() {
										public void onScanCompleted(
												String path, Uri uri) {
											scanned.countDown();
										}
									});

							latch.await(1000, TimeUnit.MILLISECONDS);
						} catch (InterruptedException exception) {
							exception.printStackTrace();
						}

						// Creates the output file if absent, then repeats mkdirs on its parent up
						// to 30 times, stopping as soon as outFile exists.
						outFile = new File(outputPath);
						if (!outFile.exists()) {
							try {
								outFile.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						DebugLog2.log(outputPath);

						int mkdirsTries = 0;
						do {
							DebugLog2.log(outputPath);

							File dir = new File(outputPath);
							dir.getParentFile().mkdirs();
							mkdirsTries = mkdirsTries + 1;
						} while (!outFile.exists() && mkdirsTries < 30);

						outFile = null;

						// The staged file is moved over outputPath, replacing the source when both
						// name the same file.
						FileMover fileMover = new FileMover();
						try {
							fileMover.moveFile(cacheDir + "/raw.mp3",
									outputPath, progressDialog);
							failed = false;
						} catch (IOException e1) {
							DebugLog2.log("ok");
							e1.printStackTrace();
							failed = true;
						}

						// retry the move once if the first attempt failed
						if (failed == true) {
							try {
								fileMover.moveFile(cacheDir + "/raw.mp3",
										outputPath, progressDialog);
								retryFailed = false;
							} catch (IOException e) {
								DebugLog2.log("ok");
								e.printStackTrace();
								retryFailed = true;
							}
						} else {
							retryFailed = false;
						}
						// The case-insensitive compare keeps a case-only rename from deleting the
						// file just written.
						if (!retryFailed && !sourceFile.getPath().equalsIgnoreCase(new File(outputPath).getPath())) {
							sourceFile.delete();
						}

					} else {
						if (sourcePath.equalsIgnoreCase(outputPath)) {
							outputPath = sourcePath;
						}

						// The relative part of the source path below "sd_setting_path" is walked
						// one segment at a time. Each step waits up to 5 s on exists() before
						// continuing.
						Uri treeUri = Uri.parse(prefs.getString("sd_tree", null));
						// For sd path "/storage/sd" and source "/storage/sd/Music/a.mp3" the
						// relative part "/Music/a.mp3" splits into "", "Music" and "a.mp3", so the
						// first segment is empty.
						String[] split = sourcePath.substring(prefs.getString("sd_setting_path", null).length(), sourcePath.length()).split("/");
						DocumentFile uriTree = DocumentFile
								.fromTreeUri(context, treeUri);

						// Descends the tree one segment at a time from the tree root, so uriTree
						// ends on the deepest folder reached.
						for (int j = 0; j < split.length; j++) {
							DocumentFile uriTree2 = uriTree
									.findFile(split[j]);

							if (uriTree2 != null) {
								int cnt8 = 0;
								latch = new CountDownLatch(1);
								do {
									if (uriTree2.exists()) {
										cnt8 = 10;
									} else {
										try {
											latch.await(500, TimeUnit.MILLISECONDS);
											cnt8 = cnt8 + 1;
										} catch (InterruptedException exception) {
											exception.printStackTrace();
										}
									}
								} while (cnt8 < 10);

								// On the last segment, delete() is called when isFile() is false. On other
								// segments, the walk continues into the child.
								if (j >= split.length - 1
										&& !uriTree2.isFile()) {
									DebugLog2.log("ok");
									uriTree2.delete();
								} else {
									DebugLog2.log("ok");
									uriTree = uriTree2;
								}
							} else {
								// When findFile gives nothing, the children are compared by name
								// ignoring case; a match becomes the new folder and k jumps past
								// the end to stop the loop. With no match, uriTree stays where it
								// is.
								DocumentFile[] documentFiles = uriTree
										.listFiles();

								for (int k = 0; k < documentFiles.length; k++) {
									if (documentFiles[k].getName().equalsIgnoreCase(
											split[j])) {
										uriTree = documentFiles[k];
										k = documentFiles.length + 100;
									}
								}
							}
						}

						final String[] mimeTypes = { null };
						latch = new CountDownLatch(1);
						final CountDownLatch scanned = latch;

						try {
							MediaScannerConnection.scanFile(context,
									new String[] { escapeSpecialChars(sourcePath) },
									mimeTypes,
									new MediaScannerConnection.OnScanCompletedListener() {
										public void onScanCompleted(
												String path, Uri uri) {
											scanned.countDown();
										}
									});

							latch.await(1000, TimeUnit.MILLISECONDS);
						} catch (InterruptedException exception) {
							exception.printStackTrace();
						}

						// The document copy is given only the file name. The folder comes from
						// uriTree, the source's folder: no artist folder is made there, so
						// outputPath names the file in that folder.
						String[] outputParts = outputPath.split("/");
						String filename = outputParts[outputParts.length - 1];
						if (artistFolder) {
							outputPath = dirPath + "/" + filename;
						}

						// Waits up to 5 s for the target folder to report that it exists before
						// copying.
						int counter = 0;
						latch = new CountDownLatch(1);
						do {
							if (uriTree.exists()) {
								counter = 10;
							} else {
								try {
									latch.await(500, TimeUnit.MILLISECONDS);
									counter = counter + 1;
								} catch (InterruptedException exception) {
									exception.printStackTrace();
								}
							}
						} while (counter < 10);

						// Copies the staged file into the folder as filename through the document
						// provider.
						DocumentCopier documentCopier = new DocumentCopier();
						try {
							documentCopier.copyToDocument(uriTree,
									cacheDir + "/raw.mp3", filename, progressDialog, context);
							failed = false;
							DebugLog2.log("ok");
						} catch (IOException e2) {
							DebugLog2.log("ok");
							e2.printStackTrace();
							failed = true;
						}

						// Waits up to 5 s for the copy to be readable through its plain path.
						File file4 = new File(outputPath);

						int cnt2 = 0;
						latch = new CountDownLatch(1);
						do {
							if (file4.canRead()) {
								cnt2 = 10;
							} else {
								try {
									latch.await(500, TimeUnit.MILLISECONDS);
									cnt2 = cnt2 + 1;
								} catch (InterruptedException exception) {
									exception.printStackTrace();
								}
							}
						} while (cnt2 < 10);

						// retry the copy once if the first attempt failed
						if (failed == true) {
							try {
								documentCopier.copyToDocument(uriTree,
										cacheDir + "/raw.mp3", filename, progressDialog, context);
								DebugLog2.log("ok");
								retryFailed = false;
							} catch (IOException e2) {
								e2.printStackTrace();
								DebugLog2.log("ok");
								retryFailed = true;
							}
						} else {
							retryFailed = false;
						}

						// Makes sure the external storage root exists and probes file creation
						// there. Its exceptions are only logged and do not change failed.
						WriteProbe writeProbe = new WriteProbe();
						try {
							File storageDir = new File(Environment
									.getExternalStorageDirectory().getPath());
							if (storageDir.exists() == false) {

								if (storageDir.mkdirs()) {
									System.out.println("Success");
								}
							}
							writeProbe.canCreateFile(Environment
									.getExternalStorageDirectory()
									.getPath()
									+ "/raw.mp3");
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}

					DebugLog2.log(outputPath);
					// give up only when both attempts failed
					if (!failed || !retryFailed) {
						{
							File mntFile = new File(outputPath);

							DebugLog2.log(outputPath);

							// Waits up to 30 × 500 ms, about 15 s, for the output to become
							// readable before touching MediaStore.
							int cnt3 = 0;
							latch = new CountDownLatch(1);
							do {
								if (mntFile.canRead()) {
									cnt3 = 30;
								} else {
									try {
										latch.await(500,
												TimeUnit.MILLISECONDS);
										cnt3 = cnt3 + 1;
									} catch (InterruptedException exception) {
										exception.printStackTrace();
									}
								}
							} while (cnt3 < 30);

							// Unset tags become "" so the ContentValues and the track split below
							// never see null.
							if (artist == null) {
								artist = "";
							}
							if (album == null) {
								album = "";
							}
							if (title == null) {
								title = "";
							}
							if (year == null) {
								year = "";
							}
							if (trackNumber == null) {
								trackNumber = "";
							}

							// The part before "/" is stored as TRACK, so "3/12" stores "3".
							String[] split = trackNumber.split("/");

							// A new path that came from a tag-based name, or from an outputFormat
							// other than 0 and 2, goes through the row clean-up below. Otherwise
							// the existing row only gets its tags updated.
							if (!outputPath.equals(sourcePath)
									&& (buildName || outputFormat != 2 && outputFormat != 0)) {
								if (running == true) {
									DebugLog2.log(outputPath);
									try {
										DebugLog2.log("ok");
										latch = new CountDownLatch(1);
										// The helper thread counts the latch down after 150 ms,
										// and await gives up at 155 ms, so this is a pause of
										// about 150 ms.
										new Thread(new Runnable() {
									        @Override
									        public void run() {
									            //スリープ
									            try {
									                Thread.sleep(150);
									            } catch (InterruptedException e) {
									                e.printStackTrace();
									            }
									            //スリープ解除
									            latch.countDown();
									        }
									    }).start();
										latch.await(155,
												TimeUnit.MILLISECONDS);

										// For m4a output, rows other than songId that still point
										// at the source path are removed.
										if (outputPath.endsWith("m4a")) {
											DebugLog2.log("ok");
											resolver.delete(
													MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
													"_id != ? and _data = ?", new String[] {
													songId, sourcePath });
										}

										DebugLog2.log("ok");
										// Rows other than songId that already hold the output path
										// are removed so the songId row can take that path.
										resolver.delete(
												MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
												"_id != ? and _data = ?", new String[] {
												songId, outputPath });

										DebugLog2.log("ok");
										latch = new CountDownLatch(1);
										new Thread(new Runnable() {
									        @Override
									        public void run() {
									            //スリープ
									            try {
									                Thread.sleep(300);
									            } catch (InterruptedException e) {
									                e.printStackTrace();
									            }
									            //スリープ解除
									            latch.countDown();
									        }
									    }).start();
										latch.await(310,
												TimeUnit.MILLISECONDS);

										DebugLog2.log(rawPath);
										// Checks whether another row still holds the output path
										// after the delete.
										Cursor c2 = resolver.query(
												MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
												new String[] { MediaStore.Audio.Media._ID },
												"_data = ? and _id != ?",
												new String[] {
														outputPath,
														songId }, "_id ASC");

										c2.moveToFirst();
										// With no other row left, the songId row gets the new DATA
										// path as well as the tags. If one remains, the next
										// branch updates only the tags.
										if (c2.getCount() == 0) {
											ContentValues values1 = new ContentValues();
											DebugLog2.log(title);
											DebugLog2.log(artist);
											DebugLog2.log(album);

											values1.put(
													MediaStore.Audio.Media.DATA,
													outputPath);
											values1.put(
													MediaStore.Audio.Media.ARTIST,
													artist);
											values1.put(
													MediaStore.Audio.Media.ALBUM,
													album);
											values1.put(
													MediaStore.Audio.Media.TITLE,
													title);

                                            // Year is left out when it is empty or "0", so the
                                            // stored year is not overwritten with a blank.
                                            if ((!year.equals("")) && (!year.equals("0"))) {
                                                values1.put(
                                                        MediaStore.Audio.Media.YEAR,
                                                        year);
                                            }
											values1.put(
													MediaStore.Audio.Media.TRACK,
													split[0]);

											resolver.update(
													MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
													values1,
													"_id = ?",
													new String[] { songId });
										} else {
											ContentValues values1 = new ContentValues();
											DebugLog2.log(title);
											DebugLog2.log(artist);
											DebugLog2.log(album);
											values1.put(
													MediaStore.Audio.Media.ARTIST,
													artist);
											values1.put(
													MediaStore.Audio.Media.ALBUM,
													album);
											values1.put(
													MediaStore.Audio.Media.TITLE,
													title);
                                            if ((!year.equals("")) && (!year.equals("0"))) {
                                                values1.put(
                                                        MediaStore.Audio.Media.YEAR,
                                                        year);
                                            }
											values1.put(
													MediaStore.Audio.Media.TRACK,
													split[0]);

											resolver.update(
													MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
													values1,
													"_id = ?",
													new String[] { songId });

										}
										c2.close();

										latch = new CountDownLatch(1);
										// About 300 ms pause after the update, built the same way
										// as the earlier ones.
										new Thread(new Runnable() {
									        @Override
									        public void run() {
									            //スリープ
									            try {
									                Thread.sleep(300);
									            } catch (InterruptedException e) {
									                e.printStackTrace();
									            }
									            //スリープ解除
									            latch.countDown();
									        }
									    }).start();
										latch.await(310,
												TimeUnit.MILLISECONDS);
										DebugLog2.log("ok");

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else {
								DebugLog2.log("ok");
								// Updates the tags of the songId row without changing its path;
								// any exception is swallowed.
								try {
									ContentValues values1 = new ContentValues();
									DebugLog2.log(title);
									DebugLog2.log(artist);
									DebugLog2.log(album);
									DebugLog2.log(year);

									values1.put(
											MediaStore.Audio.Media.ARTIST,
											artist);
									values1.put(
											MediaStore.Audio.Media.ALBUM,
											album);
									values1.put(
											MediaStore.Audio.Media.TITLE,
											title);

                                    if ((!year.equals("")) && (!year.equals("0"))) {
                                        DebugLog2.log(year);
    									values1.put(
    											MediaStore.Audio.Media.YEAR,
    											year);
                                    }

									values1.put(
											MediaStore.Audio.Media.TRACK,
											split[0]);
									resolver.update(
											MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
											values1,
											"_id = ?",
											new String[] { songId });

									DebugLog2.log("ok");
								} catch (Exception e3) {
								}
							}

							this.success = true;
							DebugLog2.log("ok");

							
							// Deletes the album-art entry for albumId. albumId must parse as a
							// long, or NumberFormatException leaves convertTrack.
							if (albumId != null) {
								final Uri sArtworkUri = Uri
										.parse("content://media/external/audio/albumart");

								context.getContentResolver().delete(
										ContentUris.withAppendedId(sArtworkUri,
												Long.parseLong(albumId)),
										null, null);
							}
						}
					}

				}
			}
		}
		// Returned on every completed path; callers should read success, not this value.
		return 123L;
	}

	/**
	 * Ignores result and sends handler one Message whose Bundle holds success under
	 * "http_post_success". "http_response" is "NG" in both branches, so only the boolean tells the
	 * outcome. handler must be non-null.
	 */
	protected void notifyResult(Long result) {
		Message msg = new Message();
		Bundle bundle = new Bundle();

		if (success) {
			bundle.putBoolean("http_post_success", true);

			bundle.putString("http_response", "NG");
		} else {
			bundle.putBoolean("http_post_success", false);

			bundle.putString("http_response", "NG");
		}

		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	protected void onPreExecute() {

		Log.d(TAG, "onPreExecute");

	}

	/**
	 * Casts the progress values to Integer[] and only logs the first.
	 */
	protected void onProgressUpdate(Object[] values) {
		reportProgress((Integer[]) values);
	}

	/**
	 * The cast needs an argument array whose runtime type is String[], though convertTrack never
	 * reads the strings.
	 */
	protected Object doInBackground(Object[] params) {
		return convertTrack((String[]) params);
	}

	protected void reportProgress(Integer... values) {
		Log.d(this.TAG, "onProgressUpdate - " + values[0]);
	}

	/**
	 * Cancelling the dialog cancels the task with interruption; AsyncTask then calls onCancelled
	 * rather than onPostExecute, and that also reports through notifyResult.
	 */
	public void onCancel(DialogInterface dialog) {
		Log.d(this.TAG, "Dialog onCancell... calling cancel(true)");
		cancel(true);
	}

	/**
	 * Reports through handler on the UI thread once convertTrack returns.
	 */
	protected void onPostExecute(Object result) {
		notifyResult((Long) result);
	}

	/**
	 * Reports the same way as onPostExecute, so a cancelled run still sends success, which stays
	 * false unless the MediaStore step was reached.
	 */
	protected void onCancelled(Object result) {
		notifyResult((Long) result);
	}
}

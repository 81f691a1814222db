/*
 * Batch tag editor for several audio files at once. onCreate reads a '/'-separated list of media
 * ids from the intent, along with optional prefill and candidate values. It looks up each file's
 * path and title in MediaStore and builds a two-tab screen whose second tab is a web search.
 * Pickers, artwork choosers and resizing all write into shared activity fields such as artwork,
 * originalArtwork, imagePath and imagePercent. Activity results are parked in pendingResult and
 * handled only in onPostResume. Saving checks the proposed file names and shows a summary, then
 * SaveEditTask writes one Reserve_conv_mod5 row per file and opens Now_edit_Activity.
 */
package tk2013.mp3_tag_convert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class Set_Convert_mp3_det extends Activity {
	protected final static Context appContext = null;
	/**
	 * Holds one activity result until the activity is resumed. onActivityResult overwrites the
	 * single pendingResult field, so only the latest result is kept.
	 */
	private class PendingResult {
        private final int requestCode;
        private final int resultCode;
        private final Intent data;

        private PendingResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

	/**
	 * Applies a stored result from one of the three image sources. Local results (codes 1 and 3)
	 * decode the bitmap here on the UI thread, while code 2 only starts a download. For codes
	 * other than 2, a bitmap wider or taller than 1000 pixels triggers a dialog offering a reduced
	 * size.
	 */
	protected void handleImageResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri;
		InputStream stream;
				// A null Intent skips everything, so the delete-image choice and the current
				// artwork stay as they were. Any non-null Intent, even on a cancelled result,
				// first unticks the delete box because a new picture may follow.
				if (data != null) {
					Bundle bundle = data.getExtras();
					Display display = getWindowManager().getDefaultDisplay();
					@SuppressWarnings("unused")
					int width = display.getWidth();
					@SuppressWarnings("unused")
					int height = display.getHeight();
					deleteImageCheck.setChecked(false);
					deletedNotice.setVisibility(View.INVISIBLE);
					deleteImage = false;
					
					// The request codes match the startActivityForResult calls in onCreate: 1 is
					// the system image picker, 2 is Search_image and 3 is Search_artwork.
					switch (requestCode) {

					case 1:
						if (resultCode == RESULT_OK) {
							imagePending = false;
							imageUrl = "";
							try {
								// The gallery returns a content URI, and the whole image is
								// decoded at full size. originalArtwork keeps this unscaled bitmap
								// as the source for every later resize, so repeated resizes never
								// compound.
								uri = data.getData();
								stream = getContentResolver().openInputStream(
										uri);
								artwork = BitmapFactory.decodeStream(stream,
										null, null);
								stream.close();
								if (artwork != null) {
									// A non-null imagePath tells saveEdits to write the current
									// artwork to a new JPEG. The URI string itself is replaced
									// there by the new file's path.
									imagePath = uri
											.toString();
									imageType = IMAGE_TYPE_LOCAL;
									originalArtwork = artwork;
									imageHeight = artwork.getHeight();
									imageWidth = artwork.getWidth();
									imagePercent = 100;
									artworkSizeButton.setText(String
											.valueOf(artwork.getHeight()) + "*"
											+ String.valueOf(artwork.getWidth()));
									artworkSizeButton.setEnabled(true);
									artworkView.setImageBitmap(artwork);
								} else {
									imagePath = null;
									Toast.makeText(this, "failed",
											Toast.LENGTH_SHORT).show();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						break;

					// The web result only names a URL; the bitmap arrives later through
					// ArtworkDownloadTask, which disables saveButton until it finishes. imagePath
					// is set to the URL now and cleared by onArtworkLoaded if the download fails.
					case 2:
						if (resultCode == RESULT_OK) {
							if (bundle.getString("img_uri") != null) {
								Toast.makeText(
										this,
										bundle.getString("img_uri"),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										this,
										getText(R.string.img_get),
										Toast.LENGTH_SHORT).show();
							}
							imagePending = false;
							// The spinner stays visible until onArtworkLoaded hides it, on success
							// or failure.
							artworkProgress.setVisibility(View.VISIBLE);
							new ArtworkDownloadTask(artworkView)
									.execute(new String[] { bundle.getString("img_url") });
							imageUrl = bundle
									.getString("img_url");
							imagePath = bundle
									.getString("img_url");
							imageSource = bundle
									.getString("source");
							imageType = IMAGE_TYPE_URL;
						}
						break;

					// Search_artwork returns a file path in img_url, which is decoded directly
					// from disk.
					case 3:
						if (resultCode == RESULT_OK) {
							imagePending = false;
							imageUrl = "";
							artwork = BitmapFactory.decodeFile(bundle
									.getString("img_url"));
							if (artwork != null) {
								imagePath = bundle
										.getString("img_url");
								imageType = IMAGE_TYPE_ARTWORK;
								originalArtwork = artwork;
								imageHeight = artwork.getHeight();
								imageWidth = artwork.getWidth();
								imagePercent = 100;
								artworkView.setImageBitmap(artwork);
								artworkSizeButton.setText(String
										.valueOf(artwork.getHeight()) + "*"
										+ String.valueOf(artwork.getWidth()));
								artworkSizeButton.setEnabled(true);
							} else {
								imagePath = null;
								Toast.makeText(this, "failed",
										Toast.LENGTH_SHORT).show();
							}
						}
						break;

					default:
						break;
					}

					// Code 2 is excluded because its bitmap is still downloading at this point;
					// the other codes have already decoded theirs above.
					if (requestCode != 2) {
						// wait briefly for the image to arrive before checking its size
						if (artwork == null) {
							try {
								// A helper thread sleeps 500 ms and counts the latch down in
								// finally, so await on the UI thread returns after that pause even
								// if the sleep is interrupted. artwork is only read again
								// afterwards.
								latch = new CountDownLatch(1);
								new Thread(new Runnable() {
									public void run() {
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										} finally {
											latch.countDown();
										}
									}
								}).start();
								latch.await();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// Only a side above 1000 pixels prompts the resize dialog; a 1000 by 1000
						// image is kept without asking.
						if ((artwork != null)
								&& ((artwork.getWidth() > 1000) || (artwork
										.getHeight() > 1000))) {
							// Each side is divided by 1000, plus one, and truncated; the larger
							// quotient sets the percent. Example: 2500 wide by 1200 high gives
							// breakX = (int)3.5 = 3 and breakY = (int)2.2 = 2, so imagePercent =
							// (int)(100/3) = 33, and OK would yield about 825 by 396.
							int breakX = (int) (artwork.getWidth()
									/ 1000f + 1);
							int breakY = (int) (artwork.getHeight()
									/ 1000f + 1);
							DebugLog.log("ok");
							imagePercent = (int) (100f / Math.max(breakX, breakY));
							DebugLog.log("ok");
	
							// While this dialog is up, imagePercent already holds the proposed
							// value, and each button decides whether it stays.
							AlertDialog.Builder adb = new AlertDialog.Builder(this);
							adb.setTitle(getText(R.string.caution).toString());
							adb.setMessage(
									getText(R.string.img_resize).toString());
							adb.setPositiveButton("ok",
									new DialogInterface.OnClickListener() {
	
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Scales originalArtwork, not artwork, by imagePercent
											// with filtering, then shows the result with its new
											// height*width label.
											Matrix matrix = new Matrix();
											float scale = (float) (imagePercent * 0.01);
											matrix.postScale(scale, scale);
											int width = originalArtwork
													.getWidth();
											int height = originalArtwork
													.getHeight();
											artwork = Bitmap.createBitmap(
													originalArtwork, 0, 0, width,
													height, matrix, true);
											int cnvWidth = artwork.getWidth();
											int cnvHeight = artwork.getHeight();
											artworkSizeButton
													.setText(String
															.valueOf(cnvHeight)
															+ "*"
															+ String.valueOf(cnvWidth));
											artworkView.setImageBitmap(artwork);
										}
	
									});
							adb.setNegativeButton(
									getText(R.string.in_this_state).toString(),
									new DialogInterface.OnClickListener() {
	
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Keeping full size undoes the proposed percent, so
											// image_per is saved as 100. The label shows the
											// stored original height and width.
											imagePercent = 100;
											artworkView.setImageBitmap(artwork);
											artworkSizeButton
													.setText(String
															.valueOf(imageHeight)
															+ "*"
															+ String.valueOf(imageWidth));
											artworkSizeButton.setEnabled(true);
										}
	
									});
							adb.create().show();
						}
					}
			
		}
	}

	/**
	 * A plain substring test on the device model string. saveEdits uses it to pick a different
	 * playlist members URI and to retry a failed members query.
	 */
	public boolean isGalaxy() {
		if (Build.MODEL.contains("Galaxy")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Downloads one image URL off the UI thread. The constructor runs where the task is created,
	 * on the UI thread, and disables saveButton. onArtworkLoaded re-enables it whether or not the
	 * download worked, so the save button cannot be pressed while the shared artwork fields are
	 * being replaced.
	 */
	class ArtworkDownloadTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] arg) {
			// The raw AsyncTask receives its varargs as an Object array. execute is called with a
			// String[], so this cast holds, and only url[0] is used.
			String[] args = (String[]) arg;
			return downloadArtwork(args);
		}

		private ImageView view;

		public ArtworkDownloadTask(ImageView v) {
			view = v;
			saveButton.setEnabled(false);
		}

		/**
		 * Runs under a lock on the activity's base context, the same object that PickerLoadTask
		 * and SaveEditTask lock on, so their background work never overlaps. On success the bitmap
		 * becomes both artwork and originalArtwork, with imagePercent reset to 100.
		 */
		protected Bitmap downloadArtwork(String... url) {
			DebugLog.log("ok");
			synchronized (getBaseContext()) {
				try {
					artwork = null;
					if (artwork != null) {
						artwork.recycle();
						artwork = null;
					}
					if (artwork == null) {
						URL Url = new URL(url[0]);
						InputStream stream;
						// On SDK levels up to Honeycomb the image is read twice: first only its
						// bounds, then a subsampled decode. The sample size comes from the display
						// fields, not from the image size. Example: displayWidth 432 and
						// displayHeight 768 give round(0.432)+1 = 1 and round(0.768)+1 = 2, so
						// inSampleSize is 2 and each side is roughly halved.
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {

							stream = Url.openStream();
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeStream(stream, null, options);
							stream.close();

							if ((options.outHeight > 1000)
									|| (options.outWidth > 1000)) {
								int breakY = Math.round(displayHeight / 1000f) + 1;
								int breakX = Math.round(displayWidth / 1000f) + 1;
								options.inSampleSize = Math.max(breakX, breakY);
							}

							options.inJustDecodeBounds = false;
							// The bounds pass consumed the first stream, so the URL is opened
							// again for the real decode.
							stream = Url.openStream();
							artwork = BitmapFactory.decodeStream(stream, null,
									options);
						} else {
							// Later SDK levels decode the full image in one pass with no sampling.
							stream = Url.openStream();
							artwork = BitmapFactory.decodeStream(stream, null,
									null);
						}
						if (artwork != null) {
							originalArtwork = artwork;
							imageHeight = artwork.getHeight();
							imageWidth = artwork.getWidth();
							imagePercent = 100;
						} else {
							// decodeStream returned null. The toast goes through runOnUiThread
							// because this code runs on the background thread.
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(Set_Convert_mp3_det.this, "failed",
											Toast.LENGTH_SHORT).show();
								}
							});
						}
						stream.close();
					}
					// On failure the return is null, which onArtworkLoaded shows as the blank
					// drawable. Malformed URLs and IO errors also show "failed".
					return artwork;

				} catch (MalformedURLException e) {
				} catch (IOException e) {
				}
				// Reached only after a MalformedURLException or IOException; the toast is posted
				// to the UI thread the same way as above.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(Set_Convert_mp3_det.this, "failed",
								Toast.LENGTH_SHORT).show();
					}
				});
				return null;
			}
		}

		/**
		 * Runs on the UI thread via onPostExecute. On success the label reads the artwork field,
		 * which downloadArtwork set to the same bitmap as result.
		 */
		protected void onArtworkLoaded(Bitmap result) {
			DebugLog.log("ok");
			if (result != null) {
				view.setImageBitmap(result);
				artworkSizeButton.setText(String.valueOf(artwork.getHeight())
						+ "*" + String.valueOf(artwork.getWidth()));

				artworkSizeButton.setEnabled(true);
			} else {
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.blank1));
				// Nothing was loaded, so the save keeps each file's own picture.
				imagePath = null;
			}
			// Both branches hide the spinner and re-enable saving, so a failed download never
			// leaves the save button disabled.
			artworkProgress.setVisibility(View.INVISIBLE);
			DebugLog.log("ok");
			saveButton.setEnabled(true);
		}

		protected void onPostExecute(Object result) {
			onArtworkLoaded((Bitmap) result);
		}
	}

	
	/**
	 * Loads the choices for one picker in the background and shows them as a list dialog on the UI
	 * thread. pickerType is set by the button that started the task. It is read again in
	 * showPicker and in the item click, so it must still hold the same value then.
	 */
	class PickerLoadTask extends AsyncTask implements
			SearchManager.OnCancelListener {
		final String TAG = "MyAsyncTask";
		String message = null;
		CharSequence[] items = null;
		AlertDialog.Builder builder = null;
		Context context;

		public PickerLoadTask(Context context) {
			this.context = context;
		}

		@Override
		public void onCancel() {
		}

		@Override
		protected Object doInBackground(Object[] arg) {
			// execute is called with an empty String[], and loadItems does not use its arguments.
			String[] args = (String[]) arg;
			return loadItems(args);
		}

		/**
		 * Fills items and builder for pickerType and returns a constant whose only use is to
		 * trigger onPostExecute. Types 0, 1 and 3 list distinct artist or album names from
		 * MediaStore, and 2 lists genres that have tracks. Types 5 to 13 split candidate strings
		 * passed in the intent. No case handles type 4.
		 */
		protected Long loadItems(String... args) {
			synchronized (context) {
				DebugLog.log("ok");
				List<String> list = new ArrayList<String>();
				List<String> list2;
				switch (pickerType) {
				case 0:
					Cursor cursor = resolver.query(
							MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
							ARTIST_PROJECTION, null, null, "lower(ARTIST)  ASC");
					// Duplicates are dropped by comparing each name with the one before it. This
					// works because the query sorts by lower(ARTIST), so equal names sit next to
					// each other. Example: rows Alpha, Alpha, Beta give Alpha, Beta. The
					// comparison is case-sensitive, so Alpha and alpha both appear.
					if (cursor != null) {
						cursor.moveToFirst();
						list = new ArrayList<String>();
						do {
							if (cursor
									.getString(DEFAULT_ARTIST_INFO_INDEX_ARTIST) != null
									&& !cursor
											.getString(
													DEFAULT_ARTIST_INFO_INDEX_ARTIST)
											.equals(previousValue)) {
								list.add(cursor
										.getString(DEFAULT_ARTIST_INFO_INDEX_ARTIST));
							}
							previousValue = cursor
									.getString(DEFAULT_ARTIST_INFO_INDEX_ARTIST);
						} while (cursor.moveToNext());
					} else {
						// A null cursor yields a single literal item, null.
						list.add("null");
					}
					// items and builder are fields of this task; they are built here and used by
					// showPicker after the background work ends.
					items = list
							.toArray(new CharSequence[list.size()]);
					builder = new AlertDialog.Builder(Set_Convert_mp3_det.this);
					cursor.close();
					break;
				case 1:

					// Same distinct-name scan as the artist case, over album names sorted by
					// lower(ALBUM).
					cursor = resolver.query(
							MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
							ALBUM_PROJECTION, null, null, "lower(ALBUM)  ASC");
					if (cursor != null) {
						cursor.moveToFirst();
						list = new ArrayList<String>();
						do {
							if (cursor
									.getString(DEFAULT_ALBUM_INFO_INDEX_ALBUM) != null
									&& !cursor
											.getString(
													DEFAULT_ALBUM_INFO_INDEX_ALBUM)
											.equals(previousValue)) {
								list.add(cursor
										.getString(DEFAULT_ALBUM_INFO_INDEX_ALBUM));
							}
							previousValue = cursor
									.getString(DEFAULT_ALBUM_INFO_INDEX_ALBUM);
						} while (cursor.moveToNext());
					} else {
						list.add("null");
					}
					items = list
							.toArray(new CharSequence[list.size()]);
					builder = new AlertDialog.Builder(Set_Convert_mp3_det.this);
					cursor.close();
					break;
				// Each genre row gives an id in column 0 and a name in column 1. The id is parsed
				// as a long to build that genre's members URI.
				case 2:
					cursor = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
							NAME_PROJECTION, null, null, "lower(NAME)  ASC");
					cursor.moveToFirst();
					list = new ArrayList<String>();
					// A library where no song has a genre has no rows to read.
					if (cursor.getCount() > 0) do {
						
						if (cursor.getString(DEFAULT_GENRE_INFO_INDEX_NAME) != null
								&& !cursor.getString(
										DEFAULT_GENRE_INFO_INDEX_NAME).equals(
										previousValue)) {
							// Only genres with at least one member track are listed. Each genre
							// runs its own member query, closed once counted.
							long id = Long.parseLong(cursor
									.getString(DEFAULT_GENRE_INFO_INDEX_ID));
							Cursor cursorGenre = resolver.query(
									MediaStore.Audio.Genres.Members
											.getContentUri("external", id),
									new String[] { MediaStore.Audio.Media._ID },
									null, null, null);
							if (cursorGenre != null) {
								if (cursorGenre.getCount() > 0) {
									list.add(cursor
											.getString(DEFAULT_GENRE_INFO_INDEX_NAME));
								}
								cursorGenre.close();
							} else {
								// If the members query returns no cursor, a literal null item is
								// listed in place of the genre name.
								list.add("null");
							}

						}
						previousValue = cursor
								.getString(DEFAULT_GENRE_INFO_INDEX_NAME);
					} while (cursor.moveToNext());
					items = list.toArray(new CharSequence[list
							.size()]);
					builder = new AlertDialog.Builder(Set_Convert_mp3_det.this);
					cursor.close();
					break;
				// The album-artist picker lists the same artist names as type 0; only the target
				// field in showPicker differs.
				case 3:
					cursor = resolver.query(
							MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
							ARTIST_PROJECTION, null, null, "lower(ARTIST)  ASC");
					if (cursor != null) {
						cursor.moveToFirst();
						list = new ArrayList<String>();
						do {
							if (cursor
									.getString(DEFAULT_ARTIST_INFO_INDEX_ARTIST) != null
									&& !cursor
											.getString(
													DEFAULT_ARTIST_INFO_INDEX_ARTIST)
											.equals(previousValue)) {
								list.add(cursor
										.getString(DEFAULT_ARTIST_INFO_INDEX_ARTIST));
							}
							previousValue = cursor
									.getString(DEFAULT_ARTIST_INFO_INDEX_ARTIST);
						} while (cursor.moveToNext());
					} else {
						list.add("null");
					}
					items = list
							.toArray(new CharSequence[list.size()]);
					builder = new AlertDialog.Builder(Set_Convert_mp3_det.this);
					cursor.close();
					break;
				// Candidate values arrive as one string joined by '--//--' with a leading
				// separator. Element 0 is the empty text before that separator, so the loop starts
				// at 1. Example: '--//--Rock--//--Pop' splits to '', 'Rock', 'Pop' and lists Rock
				// and Pop. The default '--//--' set in onCreate lists nothing.
				case 5:
					String[] strArray = setArtist.split("--//--");
					list2 = new ArrayList<String>();
					for (int i = 1; i <= strArray.length - 1; i++) {
						list2.add(strArray[i]);
					}
					items = list2
							.toArray(new CharSequence[list2.size()]);
					builder = new AlertDialog.Builder(Set_Convert_mp3_det.this);
					break;
				case 6:
					strArray = setAlbum.split("--//--");
					list2 = new ArrayList<String>();
					for (int i = 1; i <= strArray.length - 1; i++) {
						list2.add(strArray[i]);
					}
					items = list2
							.toArray(new CharSequence[list2.size()]);
					builder = new AlertDialog.Builder(Set_Convert_mp3_det.this);
					break;
				case 7:
					strArray = setAlbumArtist.split("--//--");
					list2 = new ArrayList<String>();
					for (int i = 1; i <= strArray.length - 1; i++) {
						list2.add(strArray[i]);
					}
					items = list2
							.toArray(new CharSequence[list2.size()]);
					builder = new AlertDialog.Builder(Set_Convert_mp3_det.this);
					break;
				case 8:
					strArray = setGenre.split("--//--");
					list2 = new ArrayList<String>();
					for (int i = 1; i <= strArray.length - 1; i++) {
						list2.add(strArray[i]);
					}
					items = list2
							.toArray(new CharSequence[list2.size()]);
					builder = new AlertDialog.Builder(Set_Convert_mp3_det.this);
					break;
				case 9:
					strArray = setEra.split("--//--");
					list2 = new ArrayList<String>();
					for (int i = 1; i <= strArray.length - 1; i++) {
						list2.add(strArray[i]);
					}
					items = list2
							.toArray(new CharSequence[list2.size()]);
					builder = new AlertDialog.Builder(Set_Convert_mp3_det.this);
					break;

				// Types 10 to 13 apply the same split to their own candidate strings.
				case 10:
					strArray = setArtistR.split("--//--");
					list2 = new ArrayList<String>();
					for (int i = 1; i <= strArray.length - 1; i++) {
						list2.add(strArray[i]);
					}
					items = list2
							.toArray(new CharSequence[list2.size()]);
					builder = new AlertDialog.Builder(Set_Convert_mp3_det.this);
					break;
				case 11:
					strArray = setAlbumR.split("--//--");
					list2 = new ArrayList<String>();
					for (int i = 1; i <= strArray.length - 1; i++) {
						list2.add(strArray[i]);
					}
					items = list2
							.toArray(new CharSequence[list2.size()]);
					builder = new AlertDialog.Builder(Set_Convert_mp3_det.this);
					break;
				case 12:
					strArray = setMake.split("--//--");
					list2 = new ArrayList<String>();
					for (int i = 1; i <= strArray.length - 1; i++) {
						list2.add(strArray[i]);
					}
					items = list2
							.toArray(new CharSequence[list2.size()]);
					builder = new AlertDialog.Builder(Set_Convert_mp3_det.this);
					break;
				case 13:
					strArray = setWriter.split("--//--");
					list2 = new ArrayList<String>();
					for (int i = 1; i <= strArray.length - 1; i++) {
						list2.add(strArray[i]);
					}
					items = list2
							.toArray(new CharSequence[list2.size()]);
					builder = new AlertDialog.Builder(Set_Convert_mp3_det.this);
					break;
				}
			}
			// The return value is fixed, and showPicker ignores it.
			return 123L;
		}

		/**
		 * Sets the title for pickerType and attaches a click listener that copies the chosen item
		 * into the matching text field. It then shows the dialog and restores the button that was
		 * hidden when the task started. The button comes back as soon as the dialog is shown, not
		 * when an item is chosen.
		 */
		protected void showPicker(Long result) {
			DebugLog.log("ok");

			switch (pickerType) {
			case 0:
				builder.setTitle(getText(R.string.artist));
				break;
			case 1:
				builder.setTitle(getText(R.string.album));
				break;
			case 2:
				builder.setTitle(getText(R.string.genre));
				break;
			case 3:
				builder.setTitle(getText(R.string.artist));
				break;
			case 5:
				builder.setTitle(getText(R.string.artist));
				break;
			case 6:
				builder.setTitle(getText(R.string.album));
				break;
			case 7:
				builder.setTitle(getText(R.string.artist));
				break;
			case 8:
				builder.setTitle(getText(R.string.genre));
				break;
			case 9:
				builder.setTitle(getText(R.string.year));
				break;
			case 10:
				builder.setTitle(getText(R.string.artist_r));
				break;
			case 11:
				builder.setTitle(getText(R.string.album_r));
				break;
			case 12:
				builder.setTitle(getText(R.string.make));
				break;
			case 13:
				builder.setTitle(getText(R.string.writer));
				break;
			}

			// items[which] indexes this task's own array, so the text written matches the row the
			// user tapped.
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (pickerType) {
					case 0:
						artistView.setText(items[which]);
						break;
					case 1:
						albumView.setText(items[which]);
						break;
					case 2:
						genreView.setText(items[which]);
						break;
					case 3:
						albumArtistView.setText(items[which]);
						break;
					case 5:
						artistView.setText(items[which]);
						break;
					case 6:
						albumView.setText(items[which]);
						break;
					case 7:
						albumArtistView.setText(items[which]);
						break;
					case 8:
						genreView.setText(items[which]);
						break;
					case 9:
						eraView.setText(items[which]);
						break;
					case 10:
						artistRView.setText(items[which]);
						break;
					case 11:
						albumRView.setText(items[which]);
						break;
					case 12:
						makeView.setText(items[which]);
						break;
					case 13:
						writerView.setText(items[which]);
						break;
					}
				}
			});
			// Back or a tap outside closes the list without changing any field.
			builder.setCancelable(true);
			builder.create().show();
			
			// Types 0 to 3 also hide the progress spinner their buttons showed; the other types
			// showed none.
			switch (pickerType) {
			case 0:
				artistProgress.setVisibility(View.INVISIBLE);
				artistPickButton.setVisibility(View.VISIBLE);
				artistPickButton.setEnabled(true);
				break;
			case 1:
				albumProgress.setVisibility(View.INVISIBLE);
				albumPickButton.setVisibility(View.VISIBLE);
				albumPickButton.setEnabled(true);
				break;
			case 2:
				genreProgress.setVisibility(View.INVISIBLE);
				genrePickButton.setVisibility(View.VISIBLE);
				genrePickButton.setEnabled(true);
				break;
			case 3:
				albumArtistProgress.setVisibility(View.INVISIBLE);
				albumArtistPickButton.setVisibility(View.VISIBLE);
				albumArtistPickButton.setEnabled(true);
				break;
			case 5:
				artistSetButton.setVisibility(View.VISIBLE);
				artistSetButton.setEnabled(true);
				break;
			case 6:
				albumSetButton.setVisibility(View.VISIBLE);
				albumSetButton.setEnabled(true);
				break;
			case 7:
				albumArtistSetButton.setVisibility(View.VISIBLE);
				albumArtistSetButton.setEnabled(true);
				break;
			case 8:
				genreSetButton.setVisibility(View.VISIBLE);
				genreSetButton.setEnabled(true);
				break;
			case 9:
				eraSetButton.setVisibility(View.VISIBLE);
				eraSetButton.setEnabled(true);
				break;
			case 10:
				artistRPickButton.setVisibility(View.VISIBLE);
				artistRPickButton.setEnabled(true);
				break;
			case 11:
				albumRPickButton.setVisibility(View.VISIBLE);
				albumRPickButton.setEnabled(true);
				break;
			case 12:
				makePickButton.setVisibility(View.VISIBLE);
				makePickButton.setEnabled(true);
				break;
			case 13:
				writerPickButton.setVisibility(View.VISIBLE);
				writerPickButton.setEnabled(true);
				break;
			}
			
			DebugLog.log("ok");
		}

		protected void onProgress(Integer... progress) {
		}

		protected void onPostExecute(Object result) {
			showPicker((Long) result);
		}

		protected void onProgressUpdate(Object[] progress) {
			onProgress((Integer[]) progress);
		}

		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute");
		}

		/**
		 * A cancelled list load closes the whole activity.
		 */
		protected void onCancelled() {
			finish();
		}
	}

	/**
	 * Writes the pending edits into Reserve_conv_mod5 off the UI thread, one row per file, then
	 * opens Now_edit_Activity. The save dialog creates and empties the table before this task
	 * starts, so the table holds only this batch.
	 */
	class SaveEditTask extends AsyncTask implements
	SearchManager.OnCancelListener {
		Context context;
		public SaveEditTask(Context context) {
		this.context = context;
		}
		@Override
		public void onCancel() {
		}
		@Override
		protected Object doInBackground(Object[] arg) {
		String[] args = (String[]) arg;
		return saveEdits(args);
		}
		/**
		 * First writes any new artwork to a JPEG. Then, for each file, it reads the file's current
		 * tag data, derives a format code and collects the playlists that contain the file. It
		 * inserts one row combining those per-file values with the shared edited fields.
		 */
		protected Long saveEdits(String... args) {
		synchronized (context) {
		// A non-null imagePath means new artwork was chosen. The current artwork, already scaled
		// if it was resized, is saved as a quality-100 JPEG named yyyyMMdd_HHmmss.jpg in the
		// public Pictures folder. imagePath becomes that path, so every row points to the same
		// file.
		if (imagePath != null) {
		SimpleDateFormat datetime_SDF = new SimpleDateFormat(
		"yyyyMMdd_HHmmss");
		String app_fname = datetime_SDF.format(new Date()) + ".jpg";
		FileOutputStream out = null;
		imagePath = Environment
		.getExternalStoragePublicDirectory(Environment
		.DIRECTORY_PICTURES)
		+ "/"
		+ app_fname;
		try {
		// The Pictures folder is created when missing. If that fails, the FileOutputStream below
		// throws an IOException, which is caught.
		File d = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString());
		if (!d.exists())
    		if (d.mkdirs()) {
        	System.out.println("Success");
    		 }
		out = new FileOutputStream(imagePath);
		artwork.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.flush();
		// sync forces the bytes to storage before any row refers to the file.
		out.getFD().sync();
		out.close();
		} catch (IOException e) {
		e.printStackTrace();
		} finally {
		// Closing again in finally covers the error path; close on an already closed
		// FileOutputStream has no effect.
		if (out != null) try { out.close(); } catch (IOException e) { }
		}
		}
		if (toAlbumMode) {
		// "To album" mode survives only if the album field still holds the exact placeholder text
		// set by toAlbumButton. If the user typed over it, the mode is cancelled.
		if (!("<" + getText(R.string.set_title_toalbum).toString() + ">")
		.equals(album)) {
		toAlbumMode = false;
		}
		}
		// mediaIds, filePaths and titles are parallel arrays filled by loadMediaInfo, so index j
		// names one file in each.
		for (int j = 0; j < mediaIds.length; j++) {
		new Mp3TagReader();
		boolean isMp4 = false;
		int tagType = 0;
		String title = "";
		try {
		BitmapCache.remove(filePaths[j]);
		// The per-file values headSize, lyric and titleR come from parsing the file. If the parse
		// fails, they are reset (null leaves the tag unchanged) so no earlier file's values land
		// in this row.
		headSize = Mp3TagReader.parseFile(filePaths[j], false);
		lyric = Mp3TagReader.getLyrics();
		titleR = Mp3TagReader.getTitleSort();
		isMp4 = Mp3TagReader.isMp4();
		tagType = Mp3TagReader.getTagType();
		title = Mp3TagReader.getTitle();
		} catch (IOException e) {
		headSize = 0;
		lyric = null;
		titleR = null;
		e.printStackTrace();
		}
		DebugLog.log("ok");
		// m4aCode encodes the container. MP4 files get 3 when the m4a_d preference (default 2) is
		// above 1, otherwise 1. Files with tag type 1 get 4 for a flac and 5 for a wma extension,
		// compared case-insensitively. Everything else stays 0. Example: a.FLAC with tag type 1
		// gives extension FLAC and code 4.
		int m4aCode = 0;
		if (isMp4) {
		if (m4AmodeJudge > 1) {
		m4aCode = 3;
		} else {
		m4aCode = 1;
		}
		} else if (tagType == 1) {
		// The extension is the text after the last dot of the full path.
		String[] splitType = filePaths[j].split("\\.");
		String extstr = splitType[splitType.length - 1];
		if (extstr.equalsIgnoreCase("flac")) {
		m4aCode = 4;
		} else if (extstr.equalsIgnoreCase("wma")) {
		m4aCode = 5;
		}
		}
		// Every playlist is scanned for each file, so the queries grow with playlists times files.
		// Each playlist whose members include this media id appends '/' plus its id to
		// playlistIds.
		Cursor cursor = resolver
		.query(
		MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
		PLAYLIST_PROJECTION, null, null,
		"NAME  ASC");
		playlistIds = null;
		
		if (cursor.getCount() >= 1) {
		cursor.moveToFirst();
		do {
		Uri getUri = null;
		// Galaxy models read members from a different content path built from the playlist id.
		if (isGalaxy()) {
		getUri = Uri
		.parse("content://media/external/audio/music_playlists/"
		+ cursor.getString(0) + "/members");
		} else {
		getUri = MediaStore.Audio.Playlists.Members
		.getContentUri("external", Long
		.parseLong(cursor.getString(0)));
		}
		String[] projection = { MediaStore.Audio.Playlists.Members._ID,
		MediaStore.Audio.Playlists.Members.AUDIO_ID };
		Cursor cursorItm = null;
		// A failing members query is retried once on Galaxy models. Elsewhere cursorItm stays null
		// and that playlist is skipped.
		try {
		cursorItm = resolver.query(getUri, projection, null,
		null, null);
		} catch (Exception e) {
		if (isGalaxy()) {
		cursorItm = resolver.query(getUri, projection, null,
		null, null);
		}
		}
		if (cursorItm != null) {
		cursorItm.moveToFirst();
		if (cursorItm.getCount() > 0) {
		do {
		// Column 1 is AUDIO_ID from the projection above, compared as text with this file's media
		// id.
		if (mediaIds[j].equals(cursorItm.getString(1))) {
		playlistIds = playlistIds + "/"
		+ cursor.getString(0);
		}
		} while (cursorItm.moveToNext());
		}
		cursorItm.close();
		}
		} while (cursor.moveToNext());
		}
		cursor.close();
		// In to-album mode each file's album becomes its own title, which is why album is
		// overwritten inside the loop.
		if (toAlbumMode) {
		album = title;
		}
		// Null fields are stored as NULL, matching the 'not changed' text the summary dialog shows
		// for them; removal checkboxes put a marker text in a field instead. image_del, image,
		// image_per and image_type are the same for every row. head_size, title_r, lyric,
		// pathdata, m_id, plist_ids and m4acode come from this file.
		ContentValues values = new ContentValues();
		
		values.put("artist", artist);
		values.put("album", album);
		values.put("album_artist", albumArtist);
		values.put("genre", genre);
		values.put("era", era);
		values.put("disc", disc);
		values.put("head_size", headSize);
		values.put("title_r", titleR);
		values.put("album_r", albumR);
		values.put("artist_r", artistR);
		values.put("make", value_make);
		values.put("writer", value_writer);
		// The rating is stored as text, with -100 marking removal.
		values.put("value", String.valueOf(value_rating));
		values.put("lyric", lyric);
		values.put("image_del", deleteImage);
		values.put("image", imagePath);
		values.put("image_per", imagePercent);
		values.put("image_type", imageType);
		values.put("pathdata", filePaths[j]);
		values.put("m_id", mediaIds[j]);
		values.put("plist_ids", playlistIds);
		values.put("m4acode", m4aCode);
		// rename is always false and status always 0 for new rows; rename_c carries the name_c
		// preference.
		values.put("rename", false);
		values.put("rename_c", nameFormat);
		values.put("status", 0);
		values.put("remove", removeAll);
		database.insert("Reserve_conv_mod5", null, values);
		DebugLog.log(albumR);
		}
		DebugLog.log("ok");
		}
		return 123L;
		}
		protected void onSaveProgress(Integer... progress) {
		}
		/**
		 * Runs on the UI thread after every row is inserted, then closes this screen.
		 */
		protected void onSaveFinished(Long result) {
		Intent intent = new Intent(Set_Convert_mp3_det.this,
		Now_edit_Activity.class);
		startActivity(intent);
		DebugLog.log("ok");
		finish();
		}
		protected void onPostExecute(Object result) {
		onSaveFinished((Long) result);
		}
		protected void onPreExecute() {
		DebugLog.log("ok");
		}
		protected void onProgressUpdate(Object[] progress) {
		onSaveProgress((Integer[]) progress);
		}
		protected void onCancelled() {
		}
		}
	
// 初期変数群
	public static final String[] ARTIST_PROJECTION = new String[] {
		MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
		MediaStore.Audio.Artists.ARTIST_KEY,
		MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
		MediaStore.Audio.Artists.NUMBER_OF_TRACKS };
	/**
	 * Index 1 matches ARTIST's position in ARTIST_PROJECTION, so the two must change together.
	 */
	private static final int DEFAULT_ARTIST_INFO_INDEX_ARTIST = 1;
	
	public static final String[] ALBUM_PROJECTION = new String[] {
		MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
		MediaStore.Audio.Albums.ALBUM_ART,
		MediaStore.Audio.Albums.ALBUM_KEY,
		MediaStore.Audio.Albums.ARTIST,
		MediaStore.Audio.Albums.NUMBER_OF_SONGS 
	};
	/**
	 * Index 1 matches ALBUM's position in ALBUM_PROJECTION.
	 */
	private static final int DEFAULT_ALBUM_INFO_INDEX_ALBUM = 1;

	public static final String[] NAME_PROJECTION = new String[] {
		MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME };
	/**
	 * Positions of the id and the name in NAME_PROJECTION, read by the genre picker.
	 */
	private static final int DEFAULT_GENRE_INFO_INDEX_ID = 0;
	private static final int DEFAULT_GENRE_INFO_INDEX_NAME = 1;

	/**
	 * saveEdits reads column 0, the playlist id, by position.
	 */
	private static final String[] PLAYLIST_PROJECTION = new String[] {
		MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };

	private Button webSearchButton, galleryButton, toAlbumButton, copyArtistButton;
	private Button albumArtistPickButton, artworkSizeButton;
	private ProgressBar artistProgress, albumProgress, genreProgress,
			albumArtistProgress, artworkProgress;
	/**
	 * artwork is what is shown and saved; originalArtwork is the unscaled bitmap every resize
	 * starts from.
	 */
	private Bitmap artwork, originalArtwork;
	private ImageView artworkView;
	/**
	 * Set in onCreate to 60% of the screen size. They are used only to choose the sample size for
	 * downloads on old SDK levels.
	 */
	private int displayWidth, displayHeight;
	private TabHost tabHost;
	private int currentTab;
	private Button eraSetButton, artworkFileButton;
	private WebView webView; 
	private AdView adView;

	private boolean change = false;
	private boolean sdCardFlag;
	/**
	 * Parallel per-file arrays with one slot per id in editList, filled by loadMediaInfo. A slot
	 * stays null when the lookup finds nothing.
	 */
	private String filePaths[];
	private String mediaIds[];
	private String titles[];
	/**
	 * Rebuilt for each file in saveEdits from the playlists that contain it.
	 */
	private String playlistIds = "";
	private LinearLayout moreTagsLayout, layout_21, layout_22, layout_23, layout_24, layout_25;
	/**
	 * Per-file value from Mp3TagReader.parseFile, reset to 0 when parsing fails.
	 */
	private int headSize;
	private boolean unusedFlag, deleteImage;
	
	private TextView label;
	private TextView deletedNotice;
	private TextView artistView;
	private TextView albumView;
	private TextView genreView;
	private TextView eraView;
	private TextView albumArtistView;
	private TextView discView;
	private TextView artistRView;
	private TextView albumRView;
	private TextView makeView;
	private TextView writerView;
	private RatingBar ratingBar1;
	private Button saveButton;
	private Button artistPickButton;
	private Button albumPickButton;
	private Button genrePickButton;
	private Button artistSetButton;
	private Button albumSetButton;
	private Button albumArtistSetButton;
	private Button genreSetButton;
	
	private InputStream in = null;
	/**
	 * A non-null imagePath means new artwork must be written on save. After the save button
	 * collects them, a null tag field means leave unchanged.
	 */
	private String imagePath = null,
					imageUrl,
					editId,
					editList,
					artist,
					album,
					albumArtist,
					genre,
					era,
					disc,
					titleR,
					lyric,
					artistR,
					albumR,
					value_make,
					value_writer;
	/**
	 * Candidate lists from the intent, each joined by '--//--', split by PickerLoadTask for types
	 * 5 to 13.
	 */
	private String setArtist, setAlbum, setAlbumArtist, setGenre, setEra,
					setArtistR, setAlbumR, setMake, setWriter;
	private String[] editIds;
	private boolean removeAll;
	private CheckBox removeAllCheck, removeArtistCheck,deleteImageCheck,removeAlbumCheck, removeAlbumArtistCheck, removeGenreCheck, removeEraCheck;
	
	/**
	 * pickerType selects the list and target field in PickerLoadTask, and imageType is one of the
	 * IMAGE_TYPE constants. imagePercent is the resize percent; the resize dialog never stores
	 * less than 10.
	 */
	private int pickerType,
				imageType = 0,
				imageHeight = 0,
				imageWidth = 0,
				imagePercent = 100;
	
	private int value_rating;
	
	private boolean formatMp3,
					formatAac,
					formatWma,
					formatLossless;
	private boolean lyricMode, deleteDialog = true;
	private ProgressBar eraProgress;
	private AlertDialog searchDialog;
	/**
	 * clearFlag asks the web view client to wipe history after the next page load. tab2Pending
	 * makes the next switch to the web tab open the search dialog.
	 */
	private boolean clearFlag,tab2Pending;
	/**
	 * Set by toAlbumButton; saveEdits keeps it only while the album field still holds the
	 * placeholder.
	 */
	private boolean toAlbumMode;
	private boolean imagePending;
	private boolean shareFlag;
	private String imageSource;
	private int searchEngine = 0;
	private boolean searchSize = false, filenameCheck;

	private int searchSizeH = 0, searchSizeW = 0;
	private ConnectivityManager mConnectivity;
	
	/**
	 * nameFormat picks one of the file-name patterns 0 to 8 in checkFileNames. listPosition is
	 * passed back to SelectedActivity on Back, and m4AmodeJudge chooses the MP4 code in saveEdits.
	 */
	private int nameFormat, listPosition = 0,m4AmodeJudge;
	private boolean setupSetEdit;
	private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
	private SQLiteDatabase database;
	/**
	 * The last name seen by the distinct-name scans in PickerLoadTask.
	 */
	private String previousValue;
	private ContentResolver resolver;
	private boolean moreTagsOpen = false;
	private Button moreTagsButton;
	private Button artistRPickButton, albumRPickButton, makePickButton, writerPickButton;
	private boolean folderJump;
	private ArrayAdapter<String> adapter;
	/**
	 * Used only by the short wait in handleImageResult.
	 */
	private CountDownLatch latch;
	private FirebaseAnalytics mFirebaseAnalytics;

	
	
	/**
	 * Only stores the result. handleImageResult runs from onPostResume once the activity is in
	 * front again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	pendingResult = new PendingResult(requestCode, resultCode, data);
	
	}

	/**
	 * Fills the per-file arrays from MediaStore. editList starts with '/', so element 0 of editIds
	 * is empty and id editIds[j+1] fills slot j. Example: '/12/34' gives '', '12', '34'; slot 0
	 * gets media 12 and slot 1 media 34. A missing row or a null column leaves the slot null.
	 */
	private void loadMediaInfo() {
		ContentResolver resolver = getContentResolver();
		 Cursor cursor = null;
		 DebugLog.log("ok");
		if (editIds.length > 0) {
			 DebugLog.log("ok");
			for (int j = 0; j <= editIds.length - 2; j++) {
				 String[] selArgs = {editIds[j+1] };
				cursor = resolver.query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Audio.Media._ID,
								MediaStore.Audio.Media.DATA,
								MediaStore.Audio.Media.TITLE },
						MediaStore.Audio.Media._ID + " like ?", selArgs, null);
				if (cursor != null) {
					cursor.moveToFirst();
					if (cursor.getCount() > 0) {
						if (cursor.getString(0) != null)
							mediaIds[j] = cursor.getString(0);

						if (cursor.getString(1) != null)
							filePaths[j] = cursor.getString(1);

						if (cursor.getString(2) != null)
							titles[j] = cursor.getString(2);
					}
					cursor.close();
				}

			}
		}
		DebugLog.log("ok");
		DebugLog.log("ok");
	}


/**
 * Walks a view tree depth-first and detaches drawables. Image views lose their image, seek bars
 * lose their progress and thumb drawables, and every view loses its background, so the views no
 * longer reference those bitmaps.
 */
public static final void cleanupView(View view) {
	if (view instanceof ImageButton)
	{
	((ImageButton)view).setImageDrawable(null);
	}
	else if (view instanceof ImageView)
	{
	((ImageView)view).setImageDrawable(null);
	}
	else if (view instanceof SeekBar)
	{
	((SeekBar)view).setProgressDrawable(null);
	((SeekBar)view).setThumb(null);
	}
	view.setBackgroundDrawable(null);
	if (view instanceof ViewGroup) {
	for (int i = 0, size = ((ViewGroup)view).getChildCount(); i < size;
	++i) {
	cleanupView(((ViewGroup)view).getChildAt(i));
	}
	}
}

	private int imageSetEdit = 0;

	private int rename_c = 0;

	// checks that the renamed files would not collide with existing or each other
	@SuppressWarnings("deprecation")
	private boolean checkFileNames() {
		DebugLog.log("ok");
		
		if(filenameCheck){
		DebugLog.log("ok");
		String usedPaths = "";
		boolean namesFree = true;
		for(int u = 0; u < filePaths.length;u++){
		// A retriever is opened for each file to read the file's own artist or album when the
		// matching field was left empty, and it is released on every exit from the iteration.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
       	try {
			retriever.setDataSource(filePaths[u]);
		} catch (Exception e) {
		}
		DebugLog.log("ok");
		// The title comes from MediaStore, not from the edit fields.
		String titleData = titles[u];
		String artistData = null;
		if(artist == null){
		artistData = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		}else{
		artistData = artist;
		}
		String albumData = null;
		if(album == null){
		albumData = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		}else{
		albumData = album;
		}

		if(titleData != null && !titleData.equals("")){

		DebugLog.log("ok");
		// The folder is rebuilt from the segments between the empty one before the leading '/' and
		// the file name. Example: /sdcard/Music/a.mp3 gives /sdcard/Music.
		String[] split_path = filePaths[u].split("/");
		String folder = "";
			for (int s = 1; s < split_path.length - 1; s++) {
				folder = folder + "/" + split_path[s];
			}
			
		String[] split_path2 = filePaths[u].split("\\.");
		String extstr = split_path2[split_path2.length - 1];  
		DebugLog.log("ok");
		String newpath = null;
			// Example with format 0: title Song, artist Band and extension mp3 give 'Song -
			// Band.mp3'. Format 4 uses the title alone.
			switch (nameFormat) {
			case 0:
				newpath = titleData + " - " + artistData + "." + extstr;
				break;
			case 1:
				newpath = artistData + " - " + titleData + "." + extstr;
				break;
			case 2:
				newpath = titleData + " (" + artistData + ")." + extstr;
				break;
			case 3:
				newpath = artistData + " (" + titleData + ")." + extstr;
				break;
			case 4:
				newpath = titleData + "." + extstr;
				break;
			case 5:
				newpath = titleData + " - " + albumData + "." + extstr;
				break;
			case 6:
				newpath = albumData + " - " + titleData + "." + extstr;
				break;
			case 7:
				newpath = titleData + " (" + albumData + ")." + extstr;
				break;
			case 8:
				newpath = albumData + " (" + titleData + ")." + extstr;
				break;
			}
			// Characters not allowed in file names are replaced, with \Q and \E quoting each one
			// so the regex matches it literally. Line breaks are removed first. Under a Japanese
			// locale most characters become full-width look-alikes, with ' and " as _; elsewhere
			// all become _. Example: AC/DC becomes AC／DC in Japanese and AC_DC otherwise.
			if (Locale.getDefault().getLanguage().equals("ja")) {
			newpath = newpath.replaceAll("\r\n","");
			newpath = newpath.replaceAll("\n","");
			DebugLog.log("ok");
			newpath = newpath.replaceAll("\\Q" + "'" + "\\E", "_");
			newpath = newpath.replaceAll("\\Q" + "%" + "\\E", "％");
			newpath = newpath.replaceAll("\\Q" + "\"" + "\\E", "_");
			newpath = newpath.replaceAll("\\Q" + "/" + "\\E", "／");
			newpath = newpath.replaceAll("\\Q" + ":" + "\\E", "：");
			newpath = newpath.replaceAll("\\Q" + "*" + "\\E", "＊");
			newpath = newpath.replaceAll("\\Q" + "?" + "\\E", "？");
			newpath = newpath.replaceAll("\\Q" + "<" + "\\E", "＜");
			newpath = newpath.replaceAll("\\Q" + ">" + "\\E", "＞");
			DebugLog.log(newpath);
			} else {
			newpath = newpath.replaceAll("\r\n","");
			newpath = newpath.replaceAll("\n","");
			newpath = newpath.replaceAll("\\Q" + "'" + "\\E", "_");
			newpath = newpath.replaceAll("\\Q" + "%" + "\\E", "_");
			newpath = newpath.replaceAll("\\Q" + "/" + "\\E", "_");
			newpath = newpath.replaceAll("\\Q" + "\"" + "\\E", "_");
			newpath = newpath.replaceAll("\\Q" + ":" + "\\E", "_");
			newpath = newpath.replaceAll("\\Q" + "*" + "\\E", "_");
			newpath = newpath.replaceAll("\\Q" + "?" + "\\E", "_");
			newpath = newpath.replaceAll("\\Q" + "<" + "\\E", "_");
			newpath = newpath.replaceAll("\\Q" + ">" + "\\E", "_");
			}
			

			newpath = folder + "/" + newpath;
			DebugLog.log(newpath);
			DebugLog.log(filePaths[u]);
			// A name equal apart from letter case counts as the file's own path, so renaming only
			// the case is not reported as a collision.
			if(filePaths[u].equalsIgnoreCase(newpath)){
				newpath = filePaths[u];
			}
			File file = new File(newpath);
			DebugLog.log("ok");
			// Nothing happens when the target is free or is the file itself; any other existing
			// file ends the check with false.
			if(!file.exists() || newpath.equalsIgnoreCase(filePaths[u])){
			}else{
				DebugLog.log("ok");
				namesFree = false;
				try { retriever.release(); } catch (IOException e) { }
				break;
			}
			// Duplicates are found by searching inside one concatenated string, each name
			// between line breaks so that only a whole earlier name matches.
			if(usedPaths.contains("\n" + newpath + "\n")){
				DebugLog.log("ok");
				namesFree = false;
				try { retriever.release(); } catch (IOException e) { }
				break;
			}else{
			usedPaths = usedPaths + "\n" + newpath + "\n";
			}
		}else{
			try { retriever.release(); } catch (IOException e) { }
			return false;
		}
			DebugLog.log("ok");
			try {
				retriever.release();
			} catch (IOException e) {
			}
		}
		return namesFree;
		}else{
		return true;	
		}
		}
	

	private CheckBox removeArtistRCheck, removeAlbumRCheck, removeMakeCheck, removeWriterCheck, removeRatingCheck;

	final protected static int IMAGE_TYPE_ARTWORK = 3;
	final protected static int IMAGE_TYPE_URL = 2;
	final protected static int IMAGE_TYPE_LOCAL = 1;

	private PendingResult pendingResult;
	
	/**
	 * On the web tab, Back steps back through the page history; at the start of the history it
	 * resets the page, switches to the edit tab and re-arms the search dialog for the next visit.
	 * On the edit tab, Back returns to SelectedActivity with the list position and edit list and
	 * finishes this screen.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (currentTab == 1) {
					if (webView.canGoBack()) {
						webView.goBack();
						return true;
					} else {
						// clearFlag makes onPageFinished clear the history once the start page has
						// loaded, so canGoBack is false on the next visit. The two 250 ms sleeps
						// block the UI thread around the switch.
						SystemClock.sleep(250);
						webView.stopLoading();
						webView.loadUrl("https://www.google.com");
						clearFlag = true;
						tab2Pending = true;
						tabHost.setCurrentTab(0);
						tab2Pending = true;
						SystemClock.sleep(250);

						return true;
					}
				} else {
					// This branch does not return, so super.dispatchKeyEvent still runs after it.
					Intent intent = new Intent(this, SelectedActivity.class);
					intent.putExtra("sp_posit", listPosition);
					intent.putExtra("edit_list", editList);
					startActivity(intent);
					finish();
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Builds the editor. It loads preferences, opens the database, binds views, reads intent
	 * extras into fields and prefill text, fills the per-file arrays, sets the starting artwork
	 * and wires every listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        prefs = getSharedPreferences("PreferencesFile",Context.MODE_MULTI_PROCESS);
        toAlbumMode = false;
										
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mConnectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		Display display = getWindowManager().getDefaultDisplay();
		displayWidth = (int) (display.getWidth() * 0.6);
		displayHeight = (int) (display.getHeight() * 0.6);
		DatabaseHelper dbHelper = new DatabaseHelper(this.getApplicationContext());
		// Falls back to a read-only handle if a writable one cannot be opened.
		try {
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			database = dbHelper.getReadableDatabase();
		}
		imagePending = false;
		imageUrl = null;
		unusedFlag = false;
		deleteImage = false;

		DebugLog.log("ok");
		
		setContentView(R.layout.set_activity_main);
		artistView = (TextView) findViewById(R.id.editText2);
		albumView = (TextView) findViewById(R.id.editText3);
		genreView = (TextView) findViewById(R.id.editText4);
		eraView = (TextView) findViewById(R.id.editText6);
		albumArtistView = (TextView) findViewById(R.id.editText8);
		discView = (TextView) findViewById(R.id.editText9);
		artistRView = (TextView) findViewById(R.id.editText21);
		albumRView = (TextView) findViewById(R.id.editText22);
		makeView = (TextView) findViewById(R.id.editText23);
		writerView = (TextView) findViewById(R.id.editText24);
		ratingBar1 = (RatingBar) findViewById(R.id.Rating01);

		removeAllCheck = (CheckBox) findViewById(R.id.checkBox1);
		deleteImageCheck = (CheckBox) findViewById(R.id.checkBox3);
		removeArtistCheck = (CheckBox) findViewById(R.id.checkBox2);
		removeAlbumCheck = (CheckBox) findViewById(R.id.checkBox4);
		removeAlbumArtistCheck = (CheckBox) findViewById(R.id.checkBox5);
		removeGenreCheck = (CheckBox) findViewById(R.id.checkBox6);
		removeEraCheck = (CheckBox) findViewById(R.id.checkBox7);
		removeArtistRCheck = (CheckBox) findViewById(R.id.checkBox21);
		removeAlbumRCheck = (CheckBox) findViewById(R.id.checkBox22);
		removeMakeCheck = (CheckBox) findViewById(R.id.checkBox23);
		removeWriterCheck = (CheckBox) findViewById(R.id.checkBox24);
		removeRatingCheck = (CheckBox) findViewById(R.id.checkBox25);
		
		
		saveButton = (Button) findViewById(R.id.button1);
		artistPickButton = (Button) findViewById(R.id.button2);
		albumPickButton = (Button) findViewById(R.id.button3);
		genrePickButton = (Button) findViewById(R.id.button4);
		artistSetButton = (Button) findViewById(R.id.button5);
		albumSetButton = (Button) findViewById(R.id.button6);
		albumArtistSetButton = (Button) findViewById(R.id.button7);
		genreSetButton = (Button) findViewById(R.id.button8);
		eraSetButton = (Button) findViewById(R.id.button11);
		galleryButton = (Button) findViewById(R.id.button9);
		webSearchButton = (Button) findViewById(R.id.button10);
		artworkFileButton = (Button) findViewById(R.id.button12);
		toAlbumButton = (Button) findViewById(R.id.button14);
		albumArtistPickButton = (Button) findViewById(R.id.button16);
		copyArtistButton = (Button) findViewById(R.id.button17);
		artworkSizeButton = (Button) findViewById(R.id.button19);
		moreTagsButton = (Button) findViewById(R.id.button20);
		artistRPickButton = (Button) findViewById(R.id.button21);
		albumRPickButton = (Button) findViewById(R.id.button22);
		makePickButton = (Button) findViewById(R.id.button23);
		writerPickButton = (Button) findViewById(R.id.button24);

		artistProgress = (ProgressBar) findViewById(R.id.progressBar1);
		albumProgress = (ProgressBar) findViewById(R.id.progressBar2);
		genreProgress = (ProgressBar) findViewById(R.id.progressBar3);
		albumArtistProgress = (ProgressBar) findViewById(R.id.progressBar4);
		artworkProgress = (ProgressBar) findViewById(R.id.progressBar5);
		eraProgress = (ProgressBar) findViewById(R.id.progressBar10);
		artworkView = (ImageView) findViewById(R.id.imageView5);
		label = (TextView) findViewById(R.id.textView1);
		deletedNotice = (TextView) findViewById(R.id.textView2);
		
		moreTagsLayout = (LinearLayout) findViewById(R.id.layout_200);
		layout_21 = (LinearLayout) findViewById(R.id.layout_21);
		layout_22 = (LinearLayout) findViewById(R.id.layout_22);
		layout_23 = (LinearLayout) findViewById(R.id.layout_23);
		layout_24 = (LinearLayout) findViewById(R.id.layout_24);
		layout_25 = (LinearLayout) findViewById(R.id.layout_25);

		resolver = getContentResolver();
		
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		TabHost.TabSpec tabSpec;
		tabSpec = tabHost.newTabSpec("tab1");
		tabSpec.setIndicator(getText(R.string.tab1).toString());
		tabSpec.setContent(R.id.tab1);
		tabHost.addTab(tabSpec);
		tabSpec = tabHost.newTabSpec("tab2");
		tabSpec.setIndicator(getText(R.string.tab2).toString());
		tabSpec.setContent(R.id.tab2);
		tabHost.addTab(tabSpec);
		currentTab = 0;
		tab2Pending = true;
		
		tabHost.setCurrentTab(currentTab);
		
		// Ads load only when the free_comp flag is false; onDestroy repeats the same check before
		// destroying adView.
		if(!prefs.getBoolean("free_comp", false))
		{
			adView = (AdView)this.findViewById(R.id.adView);
			 AdRequest adRequest = new AdRequest.Builder().build();
			// Start loading the ad.
			adView.loadAd(adRequest);
			
		}
		
		artistView.setBackgroundColor(Color.WHITE);
		artistView.setTextColor(Color.BLACK);
		albumView.setBackgroundColor(Color.WHITE);
		albumView.setTextColor(Color.BLACK);
		genreView.setBackgroundColor(Color.WHITE);
		genreView.setTextColor(Color.BLACK);
		albumArtistView.setBackgroundColor(Color.WHITE);
		albumArtistView.setTextColor(Color.BLACK);
		discView.setBackgroundColor(Color.WHITE);
		discView.setTextColor(Color.BLACK);
		artistRView.setBackgroundColor(Color.WHITE);
		artistRView.setTextColor(Color.BLACK);
		albumRView.setBackgroundColor(Color.WHITE);
		albumRView.setTextColor(Color.BLACK);
		makeView.setBackgroundColor(Color.WHITE);
		makeView.setTextColor(Color.BLACK);
		writerView.setBackgroundColor(Color.WHITE);
		writerView.setTextColor(Color.BLACK);

		
		moreTagsLayout.setVisibility(View.GONE);
		deletedNotice.setVisibility(View.INVISIBLE);
		artistProgress.setVisibility(View.INVISIBLE);
		albumProgress.setVisibility(View.INVISIBLE);
		genreProgress.setVisibility(View.INVISIBLE);
		albumArtistProgress.setVisibility(View.INVISIBLE);
		artworkProgress.setVisibility(View.INVISIBLE);
		eraProgress.setVisibility(View.INVISIBLE);
		
		editor = prefs.edit();
		
		// Stored options and their defaults: file-name check on, name pattern 0, MP4 mode 2 and a
		// search size of 400 by 400.
		filenameCheck = prefs.getBoolean("filename_check", true);
		nameFormat = prefs.getInt("name_c", 0);
		m4AmodeJudge = prefs.getInt("m4a_d", 2);
		sdCardFlag = prefs.getBoolean("sd_jud", false);
		shareFlag = prefs.getBoolean("what_share", false);
		folderJump = prefs.getBoolean("folder_j", false);
		// Chinese locales default to search engine 2, which is Baidu in the web tab's switch; all
		// other locales default to 0.
		if (Locale.CHINA.toString().equals(Locale.getDefault().toString())
				|| Locale.CHINESE.toString().equals(
						Locale.getDefault().toString())
				|| Locale.SIMPLIFIED_CHINESE.toString().equals(
						Locale.getDefault().toString())
				|| Locale.TRADITIONAL_CHINESE.toString().equals(
						Locale.getDefault().toString())) {
			searchEngine = prefs.getInt("search_for", 2);
		}else{
			searchEngine = prefs.getInt("search_for", 0);
		}
		searchSize = prefs.getBoolean("search_size", false);
		searchSizeH = prefs.getInt("search_size_h", 400);
		searchSizeW = prefs.getInt("search_size_w", 400);
		setupSetEdit = prefs.getBoolean("setup_set_edit", false);
		
		// The candidate lists default to a bare separator, which gives an empty picker. sp_posit
		// arrives as text and is parsed to an int.
		Bundle data = getIntent().getExtras();
		editId = data.getString("id");
		setArtist = data.getString("set_artist", "--//--");
		setAlbum = data.getString("set_album", "--//--");
		setAlbumArtist = data.getString("set_album_artist", "--//--");
		setGenre = data.getString("set_genre", "--//--");
		setEra = data.getString("set_era", "--//--");
		listPosition = Integer.parseInt(data.getString("sp_posit", "0"));
		setArtistR = data.getString("set_artist_r", "--//--");
		setAlbumR = data.getString("set_album_r", "--//--");
		setMake = data.getString("set_make", "--//--");
		setWriter = data.getString("set_writer", "--//--");
		formatMp3 = data.getBoolean("f_mp3", true);
		formatAac = data.getBoolean("f_m4a", true);
		formatWma = data.getBoolean("f_wma", true);
		formatLossless = data.getBoolean("f_flac", true);
		editList = data.getString("edit_list");

		artistView.setHint(getText(R.string.not_change).toString());
		albumView.setHint(getText(R.string.not_change).toString());
		albumArtistView.setHint(getText(R.string.not_change).toString());
		genreView.setHint(getText(R.string.not_change).toString());
		eraView.setHint(getText(R.string.not_change).toString());
		discView.setHint(getText(R.string.not_change).toString());
		artistRView.setHint(getText(R.string.not_change).toString());
		albumRView.setHint(getText(R.string.not_change).toString());
		makeView.setHint(getText(R.string.not_change).toString());
		writerView.setHint(getText(R.string.not_change).toString());

		// A missing extra sets null, leaving the field empty so the 'not changed' hint shows.
		artistView.setText(data.getString("artist", null));
		albumView.setText(data.getString("album", null));
		albumArtistView.setText(data.getString("album_artist", null));
		genreView.setText(data.getString("genre", null));
		eraView.setText(data.getString("era", null));
		discView.setText(data.getString("disc", null));
		artistRView.setText(data.getString("artist_r", null));
		albumRView.setText(data.getString("album_r", null));
		makeView.setText(data.getString("make", null));
		writerView.setText(data.getString("writer", null));
		// The rating extra is text and is parsed to a whole number of stars.
		if(data.getString("value", null) != null){
			ratingBar1.setRating(Integer.parseInt(data.getString("value", null)));
		}
		deleteImage = data.getBoolean("image_del", false);
		
		// Extra tag rows are hidden when no selected format uses them. Rows 21, 22 and 25 are
		// hidden when none of mp3, m4a and wma is set, and row 24 when neither mp3 nor flac is
		// set.
		if(!formatMp3 && !formatAac && !formatWma){
			layout_21.setVisibility(View.GONE);
			layout_22.setVisibility(View.GONE);
			layout_25.setVisibility(View.GONE);
		}

		if(!formatMp3 && !formatLossless){
			layout_24.setVisibility(View.GONE);
		}
		
		
		// An empty list goes back to SetEditActivity; the rest of the screen is not built.
		if (editList.equals("") || editList.equals("/")) {
			Intent intent = new Intent(this, SetEditActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}
		editIds = editList.split("/");
		titles = new String[editIds.length - 1];
		filePaths = new String[editIds.length - 1];
		mediaIds = new String[editIds.length - 1];
		loadMediaInfo();
		
		if(artwork != null){
			DebugLog.log("ok");
			imageHeight = artwork.getHeight();
			imageWidth = artwork.getWidth();
			artworkSizeButton.setText(String.valueOf(artwork.getHeight()) + "*"
					+ String.valueOf(artwork.getWidth()));
			artworkSizeButton.setEnabled(true);
			originalArtwork = artwork;
			artworkView.setImageBitmap(artwork);
			DebugLog.log("ok");
		} else {
		DebugLog.log("ok");
		// The b_artwork extra names one file whose embedded picture becomes the starting artwork.
		// Without the extra the label reads img_some; for a file with no embedded picture it reads
		// img_null. In both cases the size button stays disabled.
		String artworkSourcePath = data.getString("b_artwork", null);
		if (artworkSourcePath != null) {
		new File(artworkSourcePath);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
       	try {
			retriever.setDataSource(artworkSourcePath);
		} catch (Exception e) {
		}
		byte[] imgBytes = retriever.getEmbeddedPicture();
		try { retriever.release(); } catch (IOException e) { }
		if (imgBytes != null) {
		artwork = BitmapFactory.decodeByteArray(imgBytes, 0,
		imgBytes.length, null);
		if (artwork != null) {
		imageHeight = artwork.getHeight();
		imageWidth = artwork.getWidth();
		artworkSizeButton.setText(String.valueOf(artwork.getHeight())
		+ "*" + String.valueOf(artwork.getWidth()));
		artworkSizeButton.setEnabled(true);
		}
		originalArtwork = artwork;
		artworkView.setImageBitmap(artwork);
		} else {
		artworkSizeButton.setText(getText(R.string.img_null));
		artworkSizeButton.setEnabled(false);
		}
		} else {
		artworkSizeButton.setText(getText(R.string.img_some));
		artworkSizeButton.setEnabled(false);
		}
		DebugLog.log("ok");
		}

		// A deleteImage value from the intent replaces the shown picture with the blank image and
		// ticks the delete box.
		if (deleteImage) {
			deletedNotice.setVisibility(View.VISIBLE);
			artworkView.setImageResource(R.drawable.blank1);
			artworkSizeButton.setEnabled(false);
		}
		deleteImageCheck.setChecked(deleteImage);
		
		eraView.setBackgroundColor(Color.WHITE);
		eraView.setTextColor(Color.BLACK);
		webView = (WebView)findViewById(R.id.webView1);
		webView.getSettings().setDisplayZoomControls(true);

		webView.setVerticalScrollbarOverlay(true);
		
		DebugLog.log("ok");
		
		// Each text field gets its own highlight listener, so focus colours it and blur restores
		// white.
		artistView.setOnFocusChangeListener(new FocusHighlightListener());
		albumView.setOnFocusChangeListener(new FocusHighlightListener());
		genreView.setOnFocusChangeListener(new FocusHighlightListener());
		eraView.setOnFocusChangeListener(new FocusHighlightListener());
		albumArtistView.setOnFocusChangeListener(new FocusHighlightListener());
		discView.setOnFocusChangeListener(new FocusHighlightListener());
		artistRView.setOnFocusChangeListener(new FocusHighlightListener());
		albumRView.setOnFocusChangeListener(new FocusHighlightListener());
		makeView.setOnFocusChangeListener(new FocusHighlightListener());
		writerView.setOnFocusChangeListener(new FocusHighlightListener());
		

		// Collects the form into fields, runs the file-name check and shows a summary dialog;
		// nothing is written until its OK. Empty text becomes null, meaning leave unchanged.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(
					View v) {
				artist = artistView.getText().toString();
				album = albumView.getText().toString();
				albumArtist = albumArtistView.getText().toString();
				genre = genreView.getText().toString();
				
				removeAll = removeAllCheck.isChecked();
				artistR = artistRView.getText().toString();
				albumR = albumRView.getText().toString();
				value_make = makeView.getText().toString();
				value_writer = writerView.getText().toString();
				value_rating = (int) ratingBar1.getRating();
				artist = artist.replaceAll("'","'");
				era = eraView.getText().toString();
				// era and disc are kept only if they are all digits: '1999' stays, while '99a' or
				// empty text becomes null.
				if(!era.matches("[0-9]+")){
					era = null;
				}
				disc = discView.getText().toString();
				if(!disc.matches("[0-9]+")){
					disc = null;
				}
				if(artist.equals("")){
					artist = null;
				}
				if(album.equals("")){
					album = null;
				}
				if(albumArtist.equals("")){
					albumArtist = null;
				}
				if(genre.equals("")){
					genre = null;
				}
				if(artistR.equals("")){
					artistR = null;
				}
				if(albumR.equals("")){
					albumR = null;
				}
				if(value_make.equals("")){
					value_make = null;
				}
				if(value_writer.equals("")){
					value_writer = null;
				}
				DebugLog.log("ok");
				MainActivity.update = true;
				// A box ticked through removeAllCheck did not run its own click listener, so
				// deleteImage is taken from the box's state here.
				if(deleteImageCheck.isChecked()){
					deleteImage = true;
				}
				
				// The name check runs before the removal markers below are applied, so it sees
				// typed values or each file's own metadata.
				boolean renameCheck = checkFileNames();
				
				// Same count as the per-file arrays: the ids minus the empty leading element.
				int fileCount = editList.split("/").length - 1;
				DebugLog.log("ok");
				
				final View viewDialog = LayoutInflater.from(Set_Convert_mp3_det.this).inflate(
						R.layout.set_editting, null);

				TextView edittext1v = (TextView) viewDialog
						.findViewById(R.id.textView1);
				TextView edittext2v = (TextView) viewDialog
						.findViewById(R.id.textView2);
				TextView edittext3v = (TextView) viewDialog
						.findViewById(R.id.textView3);
				TextView edittext5v = (TextView) viewDialog
						.findViewById(R.id.textView4);
				TextView edittext6v = (TextView) viewDialog
						.findViewById(R.id.textView5);
				TextView edittext7v = (TextView) viewDialog
						.findViewById(R.id.textView6);
				TextView edittext8v = (TextView) viewDialog
						.findViewById(R.id.textView7);
				TextView edittext14v = (TextView) viewDialog
						.findViewById(R.id.textView8);
				TextView edittext13v = (TextView) viewDialog
						.findViewById(R.id.textView9);
				TextView edittext15v = (TextView) viewDialog
						.findViewById(R.id.textView21);
				TextView edittext16v = (TextView) viewDialog
						.findViewById(R.id.textView22);
				TextView edittext17v = (TextView) viewDialog
						.findViewById(R.id.textView23);
				TextView edittext18v = (TextView) viewDialog
						.findViewById(R.id.textView24);
				RatingBar ratingBarEdit = (RatingBar) viewDialog
						.findViewById(R.id.Rating01);
				ImageView imageChnge = (ImageView) viewDialog
						.findViewById(R.id.imageView1);
				DebugLog.log("ok");
				edittext1v.setText(String.valueOf(fileCount));
				// -100 stands for removing the rating. The summary below hides the rating bar for
				// any value under -90.
				if(removeRatingCheck.isChecked()){
					value_rating = -100;
				}
				
				if(artist != null){
					edittext2v.setText(artist);
				}else{
					edittext2v.setText("\"" + getText(R.string.not_change) + "\"");
				}
				if(albumArtist != null){
					edittext3v.setText(albumArtist);
				}else{
					edittext3v.setText("\"" + getText(R.string.not_change) + "\"");
				}
				if(album != null){
					edittext5v.setText(album);
				}else{
					edittext5v.setText("\"" + getText(R.string.not_change) + "\"");
				}
				if(era != null){
					edittext6v.setText(era);
				}else{
					edittext6v.setText("\"" + getText(R.string.not_change) + "\"");
				}
				if(genre != null){
					edittext7v.setText(genre);
				}else{
					edittext7v.setText("\"" + getText(R.string.not_change) + "\"");
				}
				if(disc != null){
					edittext13v.setText(disc);
				}else{
					edittext13v.setText("\"" + getText(R.string.not_change) + "\"");
				}
				if(artistR != null){
					edittext15v.setText(artistR);
				}else{
					edittext15v.setText("\"" + getText(R.string.not_change) + "\"");
				}
				if(albumR != null){
					edittext16v.setText(albumR);
				}else{
					edittext16v.setText("\"" + getText(R.string.not_change) + "\"");
				}
				if(value_make != null){
					edittext17v.setText(value_make);
				}else{
					edittext17v.setText("\"" + getText(R.string.not_change) + "\"");
				}
				if(value_writer != null){
					edittext18v.setText(value_writer);
				}else{
					edittext18v.setText("\"" + getText(R.string.not_change) + "\"");
				}
				ratingBarEdit.setEnabled(false);
				if(value_rating > 0){
					ratingBarEdit.setRating(value_rating);
				}else if(value_rating < -90){
					ratingBarEdit.setVisibility(View.GONE);
				}else{
					ratingBarEdit.setRating(0);
				}
				
				if(artwork != null){
					imageChnge.setImageBitmap(artwork);
				}
				
				if(deleteImage){
					edittext8v.setVisibility(View.VISIBLE);
					imageChnge.setImageResource(R.drawable.blank1);
				}else{
					edittext8v.setVisibility(View.INVISIBLE);
				}
				
				if(filenameCheck){
					if(!renameCheck){
						filenameCheck = renameCheck;
					}
				}
				
				// Each removal box overrides typed text with a marker value that the save stores
				// as the field, and the summary shows tag_remove for it.
				if (removeArtistCheck.isChecked()){
					edittext2v.setText("\"" + getText(R.string.tag_remove) + "\"");
					artist = "xxxx-delete-xxxx";
				}
				if (removeAlbumCheck.isChecked()){
					edittext5v.setText("\"" + getText(R.string.tag_remove) + "\"");
					album = "xxxx-delete-xxxx";
				}
				if (removeAlbumArtistCheck.isChecked()){
					edittext3v.setText("\"" + getText(R.string.tag_remove) + "\"");
					albumArtist = "xxxx-delete-xxxx";
				}
				if (removeGenreCheck.isChecked()){
					edittext7v.setText("\"" + getText(R.string.tag_remove) + "\"");
					genre = "xxxx-delete-xxxx";
				}
				if (removeEraCheck.isChecked()){
					edittext6v.setText("\"" + getText(R.string.tag_remove) + "\"");
					era = "xxxx-delete-xxxx";
				}
				if (removeArtistRCheck.isChecked()){
					edittext15v.setText("\"" + getText(R.string.tag_remove) + "\"");
					artistR = "xxxx-delete-xxxx";
				}
				if (removeAlbumRCheck.isChecked()){
					edittext16v.setText("\"" + getText(R.string.tag_remove) + "\"");
					albumR = "xxxx-delete-xxxx";
				}
				if (removeMakeCheck.isChecked()){
					edittext17v.setText("\"" + getText(R.string.tag_remove) + "\"");
					value_make = "xxxx-delete-xxxx";
				}
				if (removeWriterCheck.isChecked()){
					edittext18v.setText("\"" + getText(R.string.tag_remove) + "\"");
					value_writer = "xxxx-delete-xxxx";
				}
				
				// Remove-all only changes the summary here. The field values stay, and the
				// removeAll flag goes into each row's remove column.
				if (removeAllCheck.isChecked()){
					edittext2v.setText("\"" + getText(R.string.tag_remove) + "\"");
					edittext3v.setText("\"" + getText(R.string.tag_remove) + "\"");
					edittext5v.setText("\"" + getText(R.string.tag_remove) + "\"");
					edittext6v.setText("\"" + getText(R.string.tag_remove) + "\"");
					edittext7v.setText("\"" + getText(R.string.tag_remove) + "\"");
					edittext8v.setVisibility(View.VISIBLE);
					edittext13v.setText("\"" + getText(R.string.tag_remove) + "\"");
					edittext15v.setText("\"" + getText(R.string.tag_remove) + "\"");
					edittext16v.setText("\"" + getText(R.string.tag_remove) + "\"");
					edittext17v.setText("\"" + getText(R.string.tag_remove) + "\"");
					edittext18v.setText("\"" + getText(R.string.tag_remove) + "\"");
					ratingBarEdit.setVisibility(View.GONE);
					imageChnge.setImageResource(R.drawable.blank1);
				}
				AlertDialog detailGet = new AlertDialog.Builder(
						Set_Convert_mp3_det.this).setTitle(R.string.search)
						.setIcon(null).setView(viewDialog)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The table is created if missing and then emptied, so
								// SaveEditTask inserts into a table that holds only this batch.
								database.execSQL("create table IF NOT EXISTS Reserve_conv_mod5 (_id integer primary key autoincrement, artist text,album text,album_artist text,genre text,disc text,era integer,title_r text,artist_r text,album_r text,make text,writer text,value int,lyric text,head_size integer,image_del boolean,image text,image_per integer,image_type integer,pathdata text,m_id integer,plist_ids text,m4acode integer,rename_c integer,rename boolean,remove boolean,status integer);");
								database.delete("Reserve_conv_mod5", null, null);
								// saveEdits ignores the empty String[] passed to execute.
								new SaveEditTask(getBaseContext()).execute(new String[0]);
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
				WindowManager.LayoutParams lp = detailGet.getWindow().getAttributes();
		          lp.gravity = Gravity.CENTER;
		          detailGet.getWindow().setAttributes(lp);
				detailGet.show();

			}

		});

		// Puts the placeholder text into the album field. While the field still holds it,
		// saveEdits gives each file its own title as album.
		toAlbumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				albumView.requestFocus();
				albumView.setText(
						"<" + getText(R.string.set_title_toalbum).toString() + ">");
				toAlbumMode = true;
			}
			

		});

		
		// Each pick button sets pickerType before starting the task and hides itself until
		// showPicker restores it. The first four buttons also show a spinner.
		albumArtistPickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerType = 3;
				new PickerLoadTask(getBaseContext()).execute(new String[0]);
				albumArtistPickButton.setEnabled(false);
				albumArtistPickButton.setVisibility(View.INVISIBLE);
				albumArtistProgress.setVisibility(View.VISIBLE);
	            albumArtistView.requestFocus();
			}

		});
		artistPickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerType = 0;
				new PickerLoadTask(getBaseContext()).execute(new String[0]);
				artistPickButton.setEnabled(false);
				artistPickButton.setVisibility(View.INVISIBLE);
				artistProgress.setVisibility(View.VISIBLE);

	            artistView.requestFocus();

			}

		});
		albumPickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerType = 1;
				new PickerLoadTask(getBaseContext()).execute(new String[0]);
				albumPickButton.setEnabled(false);
				albumPickButton.setVisibility(View.INVISIBLE);
				albumProgress.setVisibility(View.VISIBLE);

	            albumView.requestFocus();
			}

		});
		genrePickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerType = 2;
				new PickerLoadTask(getBaseContext()).execute(new String[0]);
				genrePickButton.setEnabled(false);
				genrePickButton.setVisibility(View.INVISIBLE);
				genreProgress.setVisibility(View.VISIBLE);
	            genreView.requestFocus();
			}

		});

		// These buttons list candidates passed in the intent instead of querying MediaStore.
		artistSetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerType = 5;
				new PickerLoadTask(getBaseContext()).execute(new String[0]);
				artistSetButton.setEnabled(false);
				artistSetButton.setVisibility(View.INVISIBLE);
	            artistView.requestFocus();
			}

		});
		albumSetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerType = 6;
				new PickerLoadTask(getBaseContext()).execute(new String[0]);
				albumSetButton.setEnabled(false);
				albumSetButton.setVisibility(View.INVISIBLE);
				albumView.requestFocus();
			}

		});
		albumArtistSetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerType = 7;
				new PickerLoadTask(getBaseContext()).execute(new String[0]);
				albumArtistSetButton.setEnabled(false);
				albumArtistSetButton.setVisibility(View.INVISIBLE);
	            albumArtistView.requestFocus();
			}

		});
		genreSetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerType = 8;
				new PickerLoadTask(getBaseContext()).execute(new String[0]);
				genreSetButton.setEnabled(false);
				genreSetButton.setVisibility(View.INVISIBLE);
	            genreView.requestFocus();
			}

		});
		eraSetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerType = 9;
				new PickerLoadTask(getBaseContext()).execute(new String[0]);
				eraSetButton.setEnabled(false);
				eraSetButton.setVisibility(View.INVISIBLE);
	            eraView.requestFocus();
			}

		});
		
		artistRPickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerType = 10;
				new PickerLoadTask(getBaseContext()).execute(new String[0]);
	            artistRPickButton.setEnabled(false);
	            artistRPickButton.setVisibility(View.INVISIBLE);
	            artistRView.requestFocus();
			}

		});
		albumRPickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerType = 11;
				new PickerLoadTask(getBaseContext()).execute(new String[0]);
				albumRPickButton.setEnabled(false);
				albumRPickButton.setVisibility(View.INVISIBLE);
	            albumRView.requestFocus();
			}

		});
		
		makePickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerType = 12;
				new PickerLoadTask(getBaseContext()).execute(new String[0]);
				makePickButton.setEnabled(false);
				makePickButton.setVisibility(View.INVISIBLE);
	            makeView.requestFocus();
			}

		});
		writerPickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerType = 13;
				new PickerLoadTask(getBaseContext()).execute(new String[0]);
				writerPickButton.setEnabled(false);
				writerPickButton.setVisibility(View.INVISIBLE);
	            writerView.requestFocus();
			}

		});

		// Request code 1 routes the picked image to the gallery case in handleImageResult.
		galleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_PICK);
				startActivityForResult(intent, 1);
			}
		});

		// Without an active network only a toast appears. Otherwise a dialog prefilled with artist
		// and album lets the user choose an engine and an optional size. Enter in either text box,
		// or OK, starts Search_image with request code 2 and saves the size choice to preferences.
		webSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater dialogFactory = LayoutInflater
						.from(Set_Convert_mp3_det.this);
				if(mConnectivity.getActiveNetworkInfo() == null){
					Toast.makeText(Set_Convert_mp3_det.this, getText(R.string.network_err).toString(),
							Toast.LENGTH_SHORT).show();
				}else{
				View dialogView = dialogFactory.inflate(
						R.layout.dialog_imagekey_set, null);
				final TextView EditView0 = (TextView) dialogView
						.findViewById(R.id.editText2);
				final TextView EditView1 = (TextView) dialogView
						.findViewById(R.id.editText3);
				final TextView EditViewSearch_w = (TextView) dialogView
						.findViewById(R.id.editText10);
				final TextView EditViewSearch_h = (TextView) dialogView
						.findViewById(R.id.editText11);
				
				final CheckBox searchCheck = (CheckBox) dialogView
						.findViewById(R.id.checkBox1);
				final LinearLayout searchLayout = (LinearLayout) dialogView
						.findViewById(R.id.layout1);
				EditView0.setText(artistView.getText().toString());
				EditView1.setText(albumView.getText().toString());
				EditViewSearch_w.setText(String.valueOf(searchSizeW));
				EditViewSearch_h.setText(String.valueOf(searchSizeH));
				Button cloneButton = (Button) dialogView.findViewById(R.id.button1);
				Spinner engineSelect = (Spinner)dialogView.findViewById(R.id.spinner1);
				cloneButton.setVisibility(View.GONE);
				searchCheck.setChecked(searchSize);
				// The size fields are editable only while the size box is ticked.
				if (searchSize == false) {
					EditViewSearch_w.setEnabled(false);
					EditViewSearch_h.setEnabled(false);
				}
	            adapter = new ArrayAdapter<String>(
						getBaseContext(),
						android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				adapter.clear();
				adapter.add(getText(R.string.search_1).toString());
				adapter.add(getText(R.string.search_2).toString());
				adapter.add(getText(R.string.search_3).toString());
				engineSelect.setAdapter(adapter);
				engineSelect.setSelection(searchEngine);
				
				searchCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox checkBox = (CheckBox) v;
						searchSize = checkBox.isChecked();
						
						EditViewSearch_w.setEnabled(checkBox.isChecked());
						EditViewSearch_h.setEnabled(checkBox.isChecked());
					}
				});
				engineSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						searchEngine = position;
						editor.putInt("search_for", position);
						editor.commit();
						// Engine 2 has no size option, so choosing it unticks and hides the size
						// controls.
						if (searchEngine == 2) {
							searchSize = false;
							searchCheck.setChecked(false);
							EditViewSearch_w.setEnabled(false);
							EditViewSearch_h.setEnabled(false);
							searchLayout.setVisibility(View.INVISIBLE);
							searchCheck.setVisibility(View.INVISIBLE);
						} else {
							searchLayout.setVisibility(View.VISIBLE);
							searchCheck.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
				
				EditView0.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View view, int index, KeyEvent key) {
						// Returning false leaves the key event to the view as well. searchDialog
						// refers to this dialog once it is created below.
						if (key.getAction() == KeyEvent.ACTION_DOWN) {
							if (index == KeyEvent.KEYCODE_ENTER) {
								Intent mSearchIntent = new Intent(
										Set_Convert_mp3_det.this, Search_image.class);
								mSearchIntent.putExtra("key", EditView0
										.getText().toString()
										+ " "
										+ EditView1.getText().toString());
								mSearchIntent.putExtra("search_for",
										searchEngine);
								editor.putBoolean("search_size",
										searchCheck.isChecked());
								mSearchIntent.putExtra("search_size",
										searchCheck.isChecked());
								if (searchCheck.isChecked()) {
									// Width and height are stored in preferences as ints but
									// passed to Search_image as text.
									editor.putInt("search_size_w",Integer.parseInt(EditViewSearch_w.getText().toString()));
									editor.putInt("search_size_h",Integer.parseInt(EditViewSearch_h.getText().toString()));
									mSearchIntent.putExtra("search_size_w",EditViewSearch_w.getText().toString());
									mSearchIntent.putExtra("search_size_h",EditViewSearch_h.getText().toString());
								}
								editor.commit();
								startActivityForResult(
										mSearchIntent, 2);
								try {
									searchDialog.dismiss();
								} catch (Exception e) {
								}
							}
						}
						return false;
					}
				});
				EditView1.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View view, int index, KeyEvent key) {
						if (key.getAction() == KeyEvent.ACTION_DOWN) {
							if (index == KeyEvent.KEYCODE_ENTER) {
								Intent mSearchIntent = new Intent(
										Set_Convert_mp3_det.this, Search_image.class);
								mSearchIntent.putExtra("key", EditView0
										.getText().toString()
										+ " "
										+ EditView1.getText().toString());
								mSearchIntent.putExtra("search_for",
										searchEngine);
								editor.putBoolean("search_size",
										searchCheck.isChecked());
								mSearchIntent.putExtra("search_size",
										searchCheck.isChecked());
								if (searchCheck.isChecked()) {
									editor.putInt("search_size_w",Integer.parseInt(EditViewSearch_w.getText().toString()));
									editor.putInt("search_size_h",Integer.parseInt(EditViewSearch_h.getText().toString()));
									mSearchIntent.putExtra("search_size_w",EditViewSearch_w.getText().toString());
									mSearchIntent.putExtra("search_size_h",EditViewSearch_h.getText().toString());
								}
								editor.commit();
								startActivityForResult(
										mSearchIntent, 2);
								try {
									searchDialog.dismiss();
								} catch (Exception e) {
								}
							}
						}
						return false;
					}
				});

				AlertDialog dialog = new AlertDialog.Builder(
						Set_Convert_mp3_det.this).setTitle(R.string.search)
						.setIcon(null).setView(dialogView)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// OK starts nothing when both text boxes are empty; the Enter
								// handlers do not check this.
								if (EditView0.getText().toString().equals("")
										&& EditView1.getText().toString()
												.equals("")) {
								} else {
									Intent mSearchIntent = new Intent(
											Set_Convert_mp3_det.this,
											Search_image.class);
									mSearchIntent
											.putExtra("key",
													EditView0.getText()
															.toString()
															+ " "
															+ EditView1
																	.getText()
																	.toString());
									mSearchIntent.putExtra("search_for",
											searchEngine);
									editor.putBoolean("search_size",
											searchCheck.isChecked());
									mSearchIntent.putExtra("search_size",
											searchCheck.isChecked());
									if (searchCheck.isChecked()) {
										editor.putInt("search_size_w",Integer.parseInt(EditViewSearch_w.getText().toString()));
										editor.putInt("search_size_h",Integer.parseInt(EditViewSearch_h.getText().toString()));
										mSearchIntent.putExtra("search_size_w",EditViewSearch_w.getText().toString());
										mSearchIntent.putExtra("search_size_h",EditViewSearch_h.getText().toString());
									}
									editor.commit();
									startActivityForResult(mSearchIntent,2);
								}
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
				searchDialog = dialog;
				WindowManager.LayoutParams lp = searchDialog.getWindow().getAttributes();
				lp.gravity = Gravity.CENTER;
				searchDialog.getWindow().setAttributes(lp);
				searchDialog.show();
			}
			}

		});
		// Remove-all also ticks or unticks the delete-image box. setChecked does not run that
		// box's click listener, so deleteImage is picked up when saving.
		removeAllCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox1 = (CheckBox) v;
				deleteImageCheck.setChecked(checkBox1.isChecked());
			}
		});
		// Ticking a removal box greys out and disables its field. The text is still read on save
		// but is replaced by the removal marker.
		removeArtistCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				if (checkBox.isChecked()) {
					artistView.setTextColor(Color.GRAY);
					artistView.setBackgroundColor(Color.LTGRAY);
					artistView.setEnabled(false);

				} else {
					artistView.setTextColor(Color.BLACK);
					artistView.setBackgroundColor(Color.WHITE);
					artistView.setEnabled(true);

				}
			}
		});

		removeAlbumCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox4 = (CheckBox) v;
				if (checkBox4.isChecked()) {
					albumView.setTextColor(Color.GRAY);
					albumView.setBackgroundColor(Color.LTGRAY);
					albumView.setEnabled(false);

				} else {
					albumView.setTextColor(Color.BLACK);
					albumView.setBackgroundColor(Color.WHITE);
					albumView.setEnabled(true);

				}
			}
		});
		removeAlbumArtistCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox5 = (CheckBox) v;
				if (checkBox5.isChecked()) {
					albumArtistView.setTextColor(Color.GRAY);
					albumArtistView.setBackgroundColor(Color.LTGRAY);
					albumArtistView.setEnabled(false);

				} else {
					albumArtistView.setTextColor(Color.BLACK);
					albumArtistView.setBackgroundColor(Color.WHITE);
					albumArtistView.setEnabled(true);

				}
			}
		});
		removeGenreCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox6 = (CheckBox) v;
				if (checkBox6.isChecked()) {
					genreView.setTextColor(Color.GRAY);
					genreView.setBackgroundColor(Color.LTGRAY);
					genreView.setEnabled(false);

				} else {
					genreView.setTextColor(Color.BLACK);
					genreView.setBackgroundColor(Color.WHITE);
					genreView.setEnabled(true);

				}
			}
		});
		removeEraCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox7 = (CheckBox) v;
				if (checkBox7.isChecked()) {
					eraView.setTextColor(Color.GRAY);
					eraView.setBackgroundColor(Color.LTGRAY);
					eraView.setEnabled(false);

				} else {
					eraView.setTextColor(Color.BLACK);
					eraView.setBackgroundColor(Color.WHITE);
					eraView.setEnabled(true);

				}
			}
		});
		
		removeArtistRCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox21 = (CheckBox) v;
				if (checkBox21.isChecked()) {
					artistRView.setTextColor(Color.GRAY);
					artistRView.setBackgroundColor(Color.LTGRAY);
					artistRView.setEnabled(false);

				} else {
					artistRView.setTextColor(Color.BLACK);
					artistRView.setBackgroundColor(Color.WHITE);
					artistRView.setEnabled(true);

				}
			}
		});
		removeAlbumRCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox22 = (CheckBox) v;
				if (checkBox22.isChecked()) {
					albumRView.setTextColor(Color.GRAY);
					albumRView.setBackgroundColor(Color.LTGRAY);
					albumRView.setEnabled(false);

				} else {
					albumRView.setTextColor(Color.BLACK);
					albumRView.setBackgroundColor(Color.WHITE);
					albumRView.setEnabled(true);

				}
			}
		});
		
		removeMakeCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox23 = (CheckBox) v;
				if (checkBox23.isChecked()) {
					makeView.setTextColor(Color.GRAY);
					makeView.setBackgroundColor(Color.LTGRAY);
					makeView.setEnabled(false);

				} else {
					makeView.setTextColor(Color.BLACK);
					makeView.setBackgroundColor(Color.WHITE);
					makeView.setEnabled(true);

				}
			}
		});
		removeWriterCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox24 = (CheckBox) v;
				if (checkBox24.isChecked()) {
					writerView.setTextColor(Color.GRAY);
					writerView.setBackgroundColor(Color.LTGRAY);
					writerView.setEnabled(false);

				} else {
					writerView.setTextColor(Color.BLACK);
					writerView.setBackgroundColor(Color.WHITE);
					writerView.setEnabled(true);

				}
			}
		});
		
		
		// Disabling only stops edits to the bar; on save, removeRatingCheck itself sets the rating
		// to -100.
		removeRatingCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox25 = (CheckBox) v;
				if (checkBox25.isChecked()) {
					ratingBar1.setEnabled(false);

				} else {
					ratingBar1.setEnabled(true);
				}
			}
		});



		// deleteImage follows this box directly. Unticking shows the current artwork again, or the
		// blank image when there is none.
		deleteImageCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CheckBox imageRmvCheck = (CheckBox) arg0;
				deleteImage = imageRmvCheck.isChecked();
				if (deleteImage) {
					deletedNotice.setVisibility(View.VISIBLE);
					artworkView.setImageResource(R.drawable.blank1);
					artworkSizeButton.setEnabled(false);
				} else {
					deletedNotice.setVisibility(View.INVISIBLE);
					if (artwork != null) {
						artworkView.setImageBitmap(artwork);
						artworkSizeButton.setEnabled(true);
					} else {
						artworkView.setImageResource(R.drawable.blank1);
						artworkSizeButton.setEnabled(false);
					}
				}
			}
		});
		
		
		
		// Request code 3 routes the chosen file to the Search_artwork case in handleImageResult.
		artworkFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Set_Convert_mp3_det.this, Search_artwork.class);
				startActivityForResult(intent, 3);
			}
		});

		copyArtistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				albumArtistView.requestFocus();
				albumArtistView.setText(artistView.getText().toString());
			}
			

		});
		
		// Opens a slider for the resize percent and previews height*width from the stored original
		// size. OK rescales originalArtwork, never the already scaled artwork, and uses at least
		// 10 percent. Example: an original 800 high and 1200 wide previews at 33 percent as
		// 264*396.
		artworkSizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater dialogFactory = LayoutInflater
						.from(Set_Convert_mp3_det.this);
				View dialogView = dialogFactory.inflate(
						R.layout.resize_dialog, null);
	
				final SeekBar seekBar = (SeekBar) dialogView
						.findViewById(R.id.seekBar1);
				final TextView textView1 = (TextView) dialogView
						.findViewById(R.id.textView1);
				final TextView textView2 = (TextView) dialogView
						.findViewById(R.id.textView2);
				seekBar.setProgress(imagePercent);
				textView1.setText(getText(R.string.img_resize_dgree) + "　　" + String.valueOf(imagePercent) + "　%");
				// The multiplication and division are integer operations, so the value is
				// truncated before Math.round sees it.
				int resizeHeight = Math.round(imageHeight * imagePercent / 100);
				int resizeWidth = Math.round(imageWidth * imagePercent / 100);
				textView2.setText(String.valueOf(resizeHeight) + "*"+ String.valueOf(resizeWidth));

				AlertDialog dialog = new AlertDialog.Builder(Set_Convert_mp3_det.this)
						.setTitle(R.string.img_resize_title).setIcon(null)
						.setView(dialogView)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								imagePercent = seekBar.getProgress();
								if(imagePercent < 10){
									imagePercent = 10;
								}
									Matrix matrix = new Matrix();
									float scale = (float) (imagePercent * 0.01);
									matrix.postScale(scale, scale);
									int width = originalArtwork.getWidth();
									int height = originalArtwork.getHeight();
									artwork = Bitmap.createBitmap(
											originalArtwork, 0, 0, width,
											height, matrix, true);
									artworkView.setImageBitmap(artwork);
									artworkSizeButton.setText(String.valueOf(artwork
											.getHeight())
											+ "*"
											+ String.valueOf(artwork.getWidth()));
									artworkSizeButton.setEnabled(true);
									saveButton.setEnabled(true);
								}
						})
						.setNegativeButton(
								getText(R.string.cancel)
										.toString(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										
									}
								}).create();
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				lp.gravity = Gravity.CENTER;
				dialog.getWindow().setAttributes(lp);
				dialog.show();
				// The listener is attached after the dialog is shown, so the initial setProgress
				// above does not trigger it.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						int resizeHeightTemp;
						int resizeWidthTemp;
						// Values under 10 snap the slider back to 10, and that setProgress call
						// fires this listener again with 10.
						if(seekBar.getProgress() < 10){
							resizeHeightTemp = Math.round(imageHeight * 10 / 100);
							resizeWidthTemp = Math.round(imageWidth * 10 / 100);
							seekBar.setProgress(10);
						}else{
							resizeHeightTemp = Math.round(imageHeight * seekBar.getProgress() / 100);
							resizeWidthTemp = Math.round(imageWidth * seekBar.getProgress() / 100);
						}
						progress = seekBar.getProgress();
						if(progress < 10){
						progress = 10;	
						}
						textView1.setText(getText(R.string.img_resize_dgree) + "　　" + String.valueOf(progress) + "　%");
						textView2.setText(String.valueOf(resizeHeightTemp) + "*"+ String.valueOf(resizeWidthTemp));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
				});
			}
		});

		// Toggles the extra tag rows and flips the button text between open and close.
		moreTagsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(moreTagsOpen){
					moreTagsOpen = false;
					moreTagsLayout.setVisibility(View.GONE);
					moreTagsButton.setText(getText(R.string.open_tags).toString());
				}else{
					moreTagsOpen = true;
					moreTagsLayout.setVisibility(View.VISIBLE);
					moreTagsButton.setText(getText(R.string.close_tags).toString());
				}
				
			}
		});

		
		// Switching to the web tab opens a search dialog only when tab2Pending is set, which is on
		// the first visit and after Back has reset the web tab. The dialog searches for artist and
		// album plus 'wiki' with the chosen engine. Cancel returns to the edit tab.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				if (tabId.equals("tab1")) {
					currentTab = 0;
				}
				if (tabId.equals("tab2")) {
					if(tab2Pending){
					currentTab = 1;
				    tab2Pending = false;
					lyricMode = false;
					final View viewDialog2 = LayoutInflater.from(Set_Convert_mp3_det.this).inflate(
							R.layout.dialog_imagekey_set, null);
					
					final TextView edittext2 = (TextView) viewDialog2
							.findViewById(R.id.editText2);
					final TextView edittext3 = (TextView) viewDialog2
							.findViewById(R.id.editText3);
					
					edittext2.setText(artistView.getText().toString());
					edittext3.setText(albumView.getText().toString());
					Button clodeButton = (Button) viewDialog2.findViewById(R.id.button1);
					Spinner engineSelect = (Spinner) viewDialog2.findViewById(R.id.spinner1);
					clodeButton.setVisibility(View.GONE);
					adapter = new ArrayAdapter<String>(
							getBaseContext(),
							android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					adapter.clear();
					adapter.add(getText(R.string.search_1).toString());
					adapter.add(getText(R.string.search_2).toString());
					adapter.add(getText(R.string.search_3).toString());
					engineSelect.setAdapter(adapter);
					engineSelect.setSelection(searchEngine);
					engineSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							searchEngine = position;
							editor.putInt("search_for", position);
							editor.commit();
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
					edittext2.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								if (keyCode == KeyEvent.KEYCODE_ENTER) {
									String searchWord;
									if (lyricMode == true) {
										searchWord = edittext2.getText().toString() + " " + edittext3.getText().toString()
												+ " " + getText(R.string.lyric).toString();
									} else {
										searchWord = edittext2.getText().toString() + " " + edittext3.getText().toString()
												+ " wiki";
									}
									// Engines 0, 1 and 2 are Google, Yahoo Japan and Baidu, and
									// the query is percent-encoded with Uri.encode.
									switch (searchEngine) {
									case 0:
										webView.loadUrl("https://www.google.com/search?q="
												+ Uri.encode(searchWord) + "&gws_rd=ssl");
										break;
									case 1:
										webView.loadUrl("https://search.yahoo.co.jp/search?ei=UTF-8&p="
												+ Uri.encode(searchWord));
										break;
									case 2:
										webView.loadUrl("https://m.baidu.com/from=844b/s?word="
												+ Uri.encode(searchWord));
										break;
									}
								}
							}
							return false;
						}
					});
					edittext3.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								if (keyCode == KeyEvent.KEYCODE_ENTER) {
									String searchWord;
									if (lyricMode == true) {
										searchWord = edittext2.getText().toString() + " " + edittext3.getText().toString()
												+ " " + getText(R.string.lyric).toString();
									} else {
										searchWord = edittext2.getText().toString() + " " + edittext3.getText().toString()
												+ " wiki";
									}
									switch (searchEngine) {
									case 0:
										webView.loadUrl("https://www.google.com/search?q="
												+ Uri.encode(searchWord) + "&gws_rd=ssl");
										break;
									case 1:
										webView.loadUrl("https://search.yahoo.co.jp/search?ei=UTF-8&p="
												+ Uri.encode(searchWord));
										break;
									case 2:
										webView.loadUrl("https://m.baidu.com/from=844b/s?word="
												+ Uri.encode(searchWord));
										break;
									}
								}
							}
							return false;
						}
					});
					
					clodeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							edittext3.setText(albumView.getText().toString());
						}
					});

					
					AlertDialog detailGet2 = new AlertDialog.Builder(
							Set_Convert_mp3_det.this).setTitle(R.string.search)
							.setIcon(null).setView(viewDialog2)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichBtn) {
									String searchWord;
									if (lyricMode == true) {
										searchWord = edittext2.getText().toString() + " "
												+ edittext3.getText().toString() + " "
												+ getText(R.string.lyric).toString();
									} else {
										searchWord = edittext2.getText().toString() + " "
												+ edittext3.getText().toString() + " " + "wiki";
									}
									switch (searchEngine) {
									case 0:
										webView.loadUrl("https://www.google.com/search?q="
												+ Uri.encode(searchWord) + "&gws_rd=ssl");
										break;
									case 1:
										webView.loadUrl("https://search.yahoo.co.jp/search?ei=UTF-8&p="
												+ Uri.encode(searchWord));
										break;
									case 2:
										webView.loadUrl("https://m.baidu.com/from=844b/s?word="
												+ Uri.encode(searchWord));
										break;
									}
								}
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichBtn) {
									currentTab = 0;
									tabHost.setCurrentTab(0);
								}
							}).create();
					WindowManager.LayoutParams lp = detailGet2.getWindow().getAttributes();
					lp.gravity = Gravity.CENTER;
					detailGet2.getWindow().setAttributes(lp);
					detailGet2.show();
				}
				}
				}
		});
		
		// Clears the history once after the reset page requested by Back finishes loading, then
		// drops clearFlag.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (clearFlag) {
					clearFlag = false;
					webView.clearHistory();
				}
				super.onPageFinished(view, url);
			}
		});
		DebugLog.log("ok");
	}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
		}

		/**
		 * Tears down the web view when it exists and recycles the current artwork. It destroys
		 * adView under the same free_comp check used to load it.
		 */
		@Override
		public void onDestroy() {
		DebugLog.log("ok");
		// webView is unset when onCreate returned early for an empty edit list.
		if (webView != null) {
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.destroy();
		webView = null;
		}
		DebugLog.log("ok");
		if (artwork != null)
		artwork.recycle();
        if(!prefs.getBoolean("free_comp", false))
        {
        adView.destroy();
        }
        mFirebaseAnalytics = null;
		super.onDestroy();
		DebugLog.log("ok");
		}

		@Override
		public void onPause() {
		super.onPause();
		DebugLog.log("ok");
		}
		
		/**
		 * Delivers a stored activity result once the activity is fully resumed, then clears it so
		 * it is handled only once.
		 */
		@Override
	    protected void onPostResume() {
	        super.onPostResume();
	        if (pendingResult != null) {
	            handleImageResult(pendingResult.requestCode,
	                    pendingResult.resultCode, pendingResult.data);
	            pendingResult = null;
	        }
	    }

		/**
		 * Logs a select_content analytics event naming this activity's class on each resume.
		 */
		@Override
		public void onResume() {
		DebugLog.log("ok");
		super.onResume();
		DebugLog.log("ok");
		  Bundle bundle = new Bundle();
          bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
          bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getComponentName().getClassName());
          bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
          mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
		
		}
	
	@Override
	public void onUserLeaveHint() {
	
	}
	
}


/**
 * Colours a focused text field light blue and restores white when focus leaves. Every view it is
 * set on is cast to TextView.
 */
class FocusHighlightListener implements View.OnFocusChangeListener {

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus){
			((TextView) v).setBackgroundColor(Color.parseColor("#9dade0"));
		}else{
			((TextView) v).setBackgroundColor(Color.WHITE);
		}
	}
}

/*
 * Shows the files marked for deletion and asks the user to confirm, then deletes them on a
 * background thread and reports how many succeeded and failed. onCreate reads rows with operate =
 * 1 from File_operation into fileCursor, and DeleteFilesTask later walks that same open cursor.
 * For each file it chooses between a plain File delete and a DocumentFile walk under the granted
 * "sd_tree" URI, based on the API level and the "sd_setting_path" preference. A separate thread
 * polls the task's counters to move the progress bar. When "free_comp" is false, an interstitial
 * ad is created, loaded, reloaded after each close, and shown once after the result dialog.
 */
package tk2013.mp3_tag_convert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeleteConfirmActivity extends Activity {
    InterstitialAd interstitial;
    private TextView statusText;
    private String message;
    private Button okButton;
    private SQLiteDatabase database;
    private Cursor fileCursor;
    public SharedPreferences prefs;
    private boolean adShown;
    private int unusedCountA;
    private int unusedCountB;

    /**
     * Hashes ANDROID_ID with MD5 and returns it as 32 uppercase hex characters; %032X pads with
     * leading zeros, so a digest that starts with zero bytes still gives 32 characters. The
     * fallback takes the first 32 characters of the raw id, which requires the id to be at least
     * that long.
     */
    private String getDeviceHash(Context context) {
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(android_id.getBytes(), 0, android_id.length());
            return String.format("%032X", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException nsae) {
            return android_id.substring(0, 32);
        }
    }

	private void requestAd(){
        String md5 = getDeviceHash(getBaseContext());
        try {
            byte[] bytes = md5.getBytes("UTF-8");
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] digestBytes = digest.digest(bytes);
            BigInteger bigInt = new BigInteger(1, digestBytes);
            String md5Hex = bigInt.toString(16);
        } catch (Exception e) {
        }

    	// Loads a plain request into interstitial, so interstitial must already exist; onCreate
    	// creates it only when "free_comp" is false. onAdClosed calls this again so another ad is
    	// ready after each close.
    	AdRequest adRequest=new AdRequest.Builder().build();
    	interstitial.loadAd(adRequest);
    }

    /**
     * On key-down of Back, goes to SelectedActivity and finishes this screen; returning true stops
     * super from also handling the key. Back key-up and every other key fall through to super.
     */
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch( event.getAction()) {
		 case KeyEvent.ACTION_DOWN:
		     switch( event.getKeyCode()) {
		      case KeyEvent.KEYCODE_BACK:
		    	  Intent i = new Intent(DeleteConfirmActivity.this, SelectedActivity.class);
		    	  startActivity(i);
		    	  finish();
		    	 return true;
		     }
		}
		return super.dispatchKeyEvent(event);
	}

    /**
     * Builds the confirmation text from the pending rows and wires the OK button to start
     * DeleteFilesTask.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 親クラスの呼び出し
        super.onCreate(savedInstanceState);
		// Falls back to a readable handle if a writable one cannot be opened; this screen only
		// queries the table.
		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
		try {
			this.database = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			this.database = helper.getReadableDatabase();
		}
    	// "free_comp" false means ads are in use; every later interstitial access checks the same
    	// flag, so interstitial stays null when it is true.
    	prefs=getSharedPreferences("PreferencesFile", MODE_MULTI_PROCESS);
		Window window = getWindow();
		// Kept on only while this screen is in front; onPause clears the flag.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 画面をスリープしないようにする

		unusedCountA=0;
		unusedCountB=0;

		if(prefs.getBoolean("free_comp", false) == false){
		    // 広告の生成
		    interstitial = new InterstitialAd(this);
		    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		    // 広告のリクエスト
		    requestAd();
		}

        // レイアウトxmlを読み込みする
		DebugLog.log("ok");

        setContentView(R.layout.now_deleting);

        // データに値を設定する
        statusText = (TextView)findViewById(R.id.textView1);

		okButton=(Button)findViewById(R.id.button1);

        String[] columnsStr = { "_id","file_path" };
    	DebugLog.log("ok");
		// Newest rows come first ("_id DESC"). The cursor is not closed here because
		// DeleteFilesTask rewinds and reuses it.
		this.fileCursor=this.database.query("File_operation", columnsStr, "operate = ?", (new String[] {"1"}), null, null, "_id DESC", null);
    	DebugLog.log("ok");

    	// With no rows, message stays unset and the layout's own text remains; OK still starts the
    	// task, whose loop is then skipped because totalFiles is 0.
    	if(this.fileCursor!=null && this.fileCursor.moveToFirst()){

    		// The header carries the row count, e.g. 3 rows give "以下の3曲を削除します。…".
    		this.message="以下の"+this.fileCursor.getCount()+"曲を削除します。\nよろしいですか？\n";

    		do{
    	    	DebugLog.log("ok");
    			String filePath=this.fileCursor.getString(1);
    		    // Only the last path segment is listed, e.g. "/sdcard/Music/a.mp3" shows as
    		    // "a.mp3".
    		    String[] splitedFilePath=filePath.split("/");
    		    this.message+="\n"+splitedFilePath[splitedFilePath.length-1];
    		}while(this.fileCursor.moveToNext());
    	    statusText.setText(this.message);
            // Reset here so showResult can show the interstitial once.
            adShown=false;
    		if(prefs.getBoolean("free_comp", false) == false){
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        requestAd();
                    }
                });
            }
    	}

    	DebugLog.log("ok");
        // OKボタンを押したときの動作をセットする
        // イベントの設定(リスナークラスの登録)
        okButton.setOnClickListener(new View.OnClickListener() {
        	// Each click starts a new task; the single empty string passed in is ignored by
        	// deleteFiles.
        	@Override
			public void onClick(View v) {
	            // 別スレッドを立ち上げ、ファイルの削除を行う
        		new DeleteFilesTask(DeleteConfirmActivity.this).execute(new String[] { "" });
			}
		});
    }

    @Override
    public void onDestroy() {
		super.onDestroy();
		// Only requests a collection; the runtime may ignore it.
		System.gc();
	}

	/**
	 * Clears the keep-screen-on flag set in onCreate, so leaving the screen lets the device sleep
	 * again.
	 */
	@Override
	public void onPause() {
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // スリープ防止を解除する
		super.onPause(); //親クラスonPause()を呼び出す

	}

	@Override
	public void onResume() {
		super.onResume(); //親クラスのonResume()の呼び出し
	}

	/**
	 * Runs the deletion off the main thread (doInBackground → deleteFiles) and shows the result on
	 * the main thread (onPostExecute → showResult). totalFiles and processedFiles are written by
	 * the worker and read by the polling thread started in onPreExecute; failedCount feeds the
	 * result dialog.
	 */
	class DeleteFilesTask extends AsyncTask implements SearchManager.OnCancelListener{
		ProgressDialog progressDialog;
		int totalFiles=0;
		int processedFiles=0;
		int failedCount=0;
		int progressPercent=0;
	    Context context;

		public DeleteFilesTask(Context context){
			this.context=context;
		}

		private Thread progressThread;

		/**
		 * Synchronizes on the activity so two tasks started by repeated clicks delete in turn
		 * rather than sharing the cursor at once. moveToFirst rewinds the cursor, so a second run
		 * walks every row again. The returned 123L only reaches showResult, which does not read
		 * it.
		 */
		protected Long deleteFiles(String... params){
	    	synchronized (this.context) {
				fileCursor.moveToFirst();
				this.totalFiles=fileCursor.getCount();

				// Guarded by the count because a do-while would otherwise read a row from an empty
				// cursor.
				if(this.totalFiles>0) do{
			    	DebugLog.log("ok");
					String filePath=fileCursor.getString(1);

					// Read on each pass: null or "none" means plain File deletion, a matching
					// prefix means the SD tree walk, and any other value falls back to a plain
					// delete.
					String sdCardPath=prefs.getString("sd_setting_path", null);
					StringBuilder sb;

					// Below Lollipop the final else always uses a plain File delete.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
						if (sdCardPath != null) {
							if (sdCardPath.equals("none")) {
								// Rebuilds the parent folder and appends "test":
								// "/sdcard/Music/a.mp3" splits into "", "sdcard", "Music", "a.mp3"
								// and becomes "//sdcard/Music/test", which File collapses to
								// "/sdcard/Music/test".
								String[] splitedFilePath = filePath.split("/");
								sb = new StringBuilder();
								for (int i = 0; i < splitedFilePath.length; i++) {
									if (i < splitedFilePath.length - 1) {
										sb.append("/").append(splitedFilePath[i]);
									} else {
										sb.append("/test");
									}
								}
								File file = new File(sb.toString());
								try {
									// createNewFile returns false for an existing "test", so such
									// a file is left alone. An IOException here skips the real
									// delete and counts as one failure, as does delete() returning
									// false.
									if(file.createNewFile()) file.delete();
									file = new File(filePath);
									if(!file.delete()) failedCount++;
								}catch (IOException e){
									e.printStackTrace();
									failedCount++;
								}

							}else if(filePath.startsWith(sdCardPath)){
								// SDカード上のファイルは別の方法で扱う
                                Uri sdCardUri = Uri.parse(prefs.getString("sd_tree", null));
                                // The stored tree URI is the root the path walk starts from.
                                DocumentFile targetDocumentFile=DocumentFile.fromTreeUri(context, sdCardUri);
                                DebugLog.log(filePath);
                                try{
                                    // Removes the SD prefix (replaceFirst treats it as a regex)
                                    // and splits the rest: with prefix "/sd", "/sd/Music/a.mp3"
                                    // gives "", "Music", "a.mp3".
                                    String[] nodes=filePath.replaceFirst(prefs.getString("sd_setting_path", null), "").split("/");
                                    DocumentFile nextDocument = null;
                                    // パスの要素を順にたどる
                                    for (int n=0;n<nodes.length;n++) {
                                        // Searches among the children of the last folder that was
                                        // found; a node with no match leaves targetDocumentFile
                                        // unchanged and sets nextDocument to null for that step.
                                        nextDocument = targetDocumentFile.findFile(nodes[n]);
                                        if (nextDocument != null) {
                                            // The last node must satisfy isFile() to be deleted;
                                            // otherwise nextDocument becomes null and delete() throws,
                                            // which counts as failed.
                                            if(n>=nodes.length-1 && !nextDocument.isFile()){
                                                nextDocument=null;
                                            }else{
                                                targetDocumentFile=nextDocument;
                                            }
                                        }
                                    }
                                    // SDカードのファイルを削除します
                                    if(!nextDocument.delete()) failedCount++;
                                }catch (Exception e){
                                    // Also catches the null-pointer case from a final node that
                                    // was not found or is not a file, so each such file counts
                                    // once as failed.
                                    failedCount++;
                                }
						    	DebugLog.log("ok");
                            } else {
								// Same test-file-then-delete path as above, for files outside the
								// configured SD prefix.
								String[] splitedFilePath = filePath.split("/");
								sb = new StringBuilder();
								for (int i = 0; i < splitedFilePath.length; i++) {
									if (i < splitedFilePath.length - 1) {
										sb.append("/").append(splitedFilePath[i]);
									} else {
										sb.append("/test");
									}
								}
						    	DebugLog.log("ok");
								File file = new File(sb.toString());
								try {
									if(file.createNewFile()) file.delete();
			                        DebugLog.log(filePath);
			                        file = new File(filePath);
							    	DebugLog.log("ok");
									if(!file.delete()) failedCount++;
							    	DebugLog.log("ok");
								}catch (IOException e){
						    		DebugLog.log("ok");
									e.printStackTrace();
									failedCount++;
								}
							}
						} else {
							// Same plain path, used when no SD setting has been saved.
							String[] splitedFilePath = filePath.split("/");
							sb = new StringBuilder();
							for (int i = 0; i < splitedFilePath.length; i++) {
								if (i < splitedFilePath.length - 1) {
									sb.append("/").append(splitedFilePath[i]);
								} else {
									sb.append("/test");
								}
							}
					    	DebugLog.log("ok");
							File file = new File(sb.toString());
							try {
								if(file.createNewFile()) file.delete();
		                        DebugLog.log(filePath);
		                        file = new File(filePath);
						    	DebugLog.log("ok");
								if(!file.delete()) failedCount++;
						    	DebugLog.log("ok");
							}catch (IOException e){
					    		DebugLog.log("ok");
								e.printStackTrace();
								failedCount++;
							}
						}
					} else {
						// Same plain path, used on every file before Lollipop.
						String[] splitedFilePath = filePath.split("/");
						sb = new StringBuilder();
						for (int i = 0; i < splitedFilePath.length; i++) {
							if (i < splitedFilePath.length - 1) {
								sb.append("/").append(splitedFilePath[i]);
							} else {
								sb.append("/test");
							}
						}
						File file = new File(sb.toString());
						try {
							if(file.createNewFile()) file.delete();
							file = new File(filePath);
							if(!file.delete()) failedCount++;
						}catch (IOException e){
							e.printStackTrace();
							failedCount++;
						}
					}
					// Counts every file, whether or not it was deleted, so progress reaches 100%
					// even if all deletions fail.
					this.processedFiles++;
				}while(fileCursor.moveToNext());
	    	}
			return 123L;
		}

	    /**
	     * Dismisses the progress dialog at 100%, shows the counts, and then shows the interstitial
	     * if one is loaded and none was shown yet.
	     */
	    protected void showResult(Long param){
	    	if(this.progressDialog!=null) {
	            if(this.progressDialog.isShowing()){
	            	this.progressDialog.setProgress(100);
	            	this.progressDialog.dismiss();
	            }
	    	}

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
            // Success count is total minus failed; a delete that returns false counts as failed.
            alertDialogBuilder.setMessage(DeleteConfirmActivity.this.getText(R.string.edit_end).toString() +"\n\n"+DeleteConfirmActivity.this.getText(R.string.edit_success).toString() + " " + String.valueOf(this.totalFiles - this.failedCount) + " / "+DeleteConfirmActivity.this.getText(R.string.edit_failed).toString()+" " + String.valueOf(this.failedCount));
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
        	    	Intent intent = new Intent(DeleteConfirmActivity.this, MainActivity.class);
        	    	startActivity(intent);
        	    	finish();
            	}
            });

            // Not cancelable, so the user leaves only through OK, which opens MainActivity and
            // finishes this screen.
            alertDialogBuilder.setCancelable(false);
            // AlertDialogを作成する
            AlertDialog alertDialog = alertDialogBuilder.create();
            // AlertDialogを表示する
            alertDialog.show();

            // The ad appears over the result dialog; adShown limits it to one showing per
            // onCreate.
            if(prefs.getBoolean("free_comp", false) == false){
                // もし読み込み済みなら広告を表示する
                if(interstitial.isLoaded() && !adShown) {
                    interstitial.show();
                    adShown=true;
                }
            }
	    }

	    protected void reportProgress(Integer... params){
	    }

	    // バックグランド側（workerThread側）
	    @Override
	    protected Object doInBackground(Object... params) {
	        // execute received a String[], which AsyncTask passes through unchanged as params, so
	        // the cast holds.
	        return deleteFiles((String[])params);
	    }

	    // キャンセル側（mainThread側）
	    @Override
	    public void onCancel() {
	    }

	    @Override
	    protected void onCancelled() {
	    }

	    // 後始末側(mainThread側)
	    @Override
	    protected void onPostExecute(Object result) {
	        // result is the Long returned by deleteFiles.
	        showResult((Long)result);
	    }

	    // 準備運動
	    @Override
	    protected void onPreExecute() {
	    	DebugLog.log("ok");
			// Cancelling the dialog only dismisses it; deletion keeps running, and the polling
			// loop stops once isShowing is false.
			this.progressDialog = new ProgressDialog(this.context);
			this.progressDialog.setTitle(getText(R.string.get_list));
			this.progressDialog.setMessage("Loading data.....");
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.progressDialog.setCancelable(true);
			this.progressDialog.setMax(100);
			this.progressDialog.setProgress(0);
			this.progressDialog.show();
	    	DebugLog.log("ok");

			// プログレスバーの別スレッダー
			this.progressThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Setting i to 10 keeps the loop running while progress is below 100 and the
						// dialog shows; else 100 ends it. For 3 of 4 files done: floor(0.75*100) = 75.
						for (int i = 0; i < progressDialog.getMax(); i++)
						{
							DebugLog.log(String.valueOf(progressPercent));
							// Before deleteFiles sets totalFiles, this is 0/0.0 = NaN, and
							// (int)Math.floor(NaN) is 0, so the bar stays at 0 while the loop
							// continues. With no rows it stays at 0 until showResult dismisses the
							// dialog.
							progressPercent=(int) Math.floor(processedFiles/(double)totalFiles*100);
							DebugLog.log(String.valueOf(progressPercent));

							if(progressPercent<100 && progressDialog.isShowing()){
								i=10;
							}else{
								i=100;
							}

							if (progressDialog.isShowing() == true) {
								progressDialog.setProgress(progressPercent); // intの値をセットします。
							}

							Thread.sleep(50);
						}
					}
					catch (InterruptedException e)
					{

					}
				}
			});
			this.progressThread.start();
	    	DebugLog.log("ok");
	   }

	    // 進捗表示
	    @Override
	    protected void onProgressUpdate(Object[] values) {
	        // Forwards to reportProgress; nothing here calls publishProgress.
	        reportProgress((Integer[])values);
	    }

	}
}

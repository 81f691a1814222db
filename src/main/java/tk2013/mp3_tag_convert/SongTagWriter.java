/*
 * Writes new title, artist, album, track and year values for one audio file into MediaStore,
 * optionally renaming the file first. onPreExecute shows a progress dialog, doInBackground runs
 * writeTags, and onPostExecute calls finishWriting, which messages the handler and dismisses the
 * dialog. writeTags builds the new name from the folder, the nameOrder pattern and the extension.
 * If moveFile is set, it renames the file and drops the old MediaStore row. It then polls
 * MediaStore until a row exists for the path and updates that row by _id.
 */
package tk2013.mp3_tag_convert;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class SongTagWriter extends AsyncTask implements DialogInterface.OnCancelListener {
	ProgressDialog progressDialog;
    final String logTag = "MyAsyncTask";
    Context context;
    String title;
    String artist;
    String album;
    String genre;
    String trackNumber;
    String year;
    String filePath;
    String mediaId;
    int discNumber;
    public int state=0;
    private Handler handler=null;
    Cursor cursor;
    int nameOrder;
    boolean moveFile;
    String outputPath;
    private String sourcePath;
    boolean useM4a=false;
    private File sourceFile;
    /**
     * Stores the arguments for writeTags; genre is set to a fixed value regardless of the genre
     * argument.
     */
    public SongTagWriter(Context context, Boolean moveFile, int nameOrder, Boolean useM4a, int discNumber,
            String title, String artist, String album, String genre, String trackNumber, String year, String filePath, String mediaId, Handler handler){
    	this.context=context;
    	this.handler=handler;
    	this.moveFile=moveFile;
    	this.nameOrder=nameOrder;
    	this.title=title;
    	this.artist=artist;
    	this.album=album;
    	this.genre="J-POP";
    	this.trackNumber=trackNumber;
    	this.year=year;
    	this.filePath=filePath;
    	this.mediaId=mediaId;
    	this.useM4a=useM4a;
    	this.discNumber=discNumber;
    }

    protected Long writeTags(String... params) {

    	String[] splitedFilePath;
    	// Holds the context's monitor for the whole write, so tasks sharing that context run their
    	// writes one at a time.
    	synchronized (this.context) {
    		splitedFilePath=this.filePath.split("/");
    		String outputFolder="";
    		// Starts at 1 to skip the empty segment before the leading slash:
    		// "/sdcard/Music/a.mp3" gives "/sdcard/Music".
    		for(int i=1;i<splitedFilePath.length-1;i++){
    			outputFolder += "/"+splitedFilePath[i];
    		}

    		String outputExt;
        	if(this.useM4a){
        		outputExt="m4a";
        	}else{
        		// Takes the text after the last dot: "a.b.mp3" gives "mp3". A path with no dot
        		// yields the whole path.
        		String[] splitedFileName=this.filePath.split("\\.");
        		outputExt=splitedFileName[splitedFileName.length-1];
        	}

    		// Only nameOrder 0 to 3 sets outputPath; any other value leaves it at its previous value,
    		// null on first use.
    		switch(this.nameOrder){
    	    case 0:
    	    	// Title "Song", artist "Band" and ext "mp3" give "/sdcard/Music/Song - Band.mp3".
    	    	outputPath=outputFolder+"/"+this.title+" - "+this.artist+"."+outputExt;
    	    	// タイトル - アーティスト
    	    	break;
    	    case 1:
    	    	outputPath=outputFolder+"/"+this.artist+" - "+this.title+"."+outputExt;
    	    	// アーティスト - タイトル
    	    	break;
    	    case 2:
    	    	outputPath=outputFolder+"/"+this.title+" ("+this.artist+")."+outputExt;
    	    	// タイトル (アーティスト)
    	    	break;
    	    case 3:
    	    	outputPath=outputFolder+"/"+this.artist+" ("+this.title+")."+outputExt;
    	    	// アーティスト (タイトル)
    	    	break;
    		}

			// ファイルをリネームして移動します。
			this.sourceFile = new File(this.filePath);
			File targetFile = new File(outputPath);

			this.sourcePath=this.filePath;

			// ファイルを移動します。
			if (this.moveFile) {
				// When the new name equals the current one, nothing is renamed; the row is deleted
				// and the same path rescanned so MediaStore rebuilds it.
				if(filePath.equals(outputPath)==false) {
					ContentResolver contentResolver = context.getContentResolver();
					// Only after a successful rename is the MediaStore row of the old path removed, so
					// no stale entry remains under the old path; a failed rename keeps the file and row.
					if (sourceFile.renameTo(targetFile)) {
						contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[]{this.sourcePath});
						// From here filePath is the new path, so the poll below looks for the
						// renamed file; if the rename fails, it keeps the old path.
						this.filePath=this.outputPath;
					}
				}else{
					ContentResolver contentResolver = context.getContentResolver();
					contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[]{this.sourcePath});
			    	MediaScannerConnection.scanFile(context, new String[]{this.sourcePath}, null, null);
				}
			}

			ContentResolver contentResolver;
			if (this.moveFile) {
				MediaScanRenamer mediaScanRenamer=new MediaScanRenamer(this.context, targetFile);
				// メディアスキャンをおこないます
				do{
					// Re-queries with no delay or limit until a row for the path exists with an
					// _id of at least 1, closing the previous cursor on each pass.
					if(cursor!=null){cursor.close();}
					contentResolver = context.getContentResolver();
					cursor = contentResolver.query(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Audio.Media._ID },
							MediaStore.Audio.Media.DATA + " = ?",
							new String[] {filePath}, null);
				}while(!cursor.moveToFirst() || Integer.parseInt(cursor.getString(0))<1);
				this.mediaId=cursor.getString(0);
			} else {

				// Without moving, the row is looked up by the original path.
				do{
					if(cursor!=null){cursor.close();}
					contentResolver = context.getContentResolver();
					cursor = contentResolver.query(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Audio.Media._ID },
							MediaStore.Audio.Media.DATA + " = ?",
							new String[] {sourcePath}, null);
				}while(!cursor.moveToFirst() || Integer.parseInt(cursor.getString(0))<1);
				this.mediaId=cursor.getString(0);

			}
			cursor.close();

    		// Only these five columns are written, into the row whose _id the poll found.
    		ContentValues values = new ContentValues();
    		values.put(MediaStore.Audio.Media.TITLE, this.title);
    		values.put(MediaStore.Audio.Media.ARTIST, this.artist);
    		values.put(MediaStore.Audio.Media.ALBUM, this.album);
    		values.put(MediaStore.Audio.Media.TRACK, this.trackNumber);
    		values.put(MediaStore.Audio.Media.YEAR, this.year);
    		contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "_id = ?", new String[]{this.mediaId});
		}
    	return 123L;
    }

    /**
     * Sends a fixed bundle to handler, which must be non-null, then dismisses the dialog created
     * in onPreExecute.
     */
    protected void finishWriting(Long result){
        Log.d(logTag,"onPostExecute - " + result);
        Message msg= new Message();
        Bundle bundle = new Bundle();
    	bundle.putBoolean("http_post_success", true);
    	bundle.putString("http_response","NG");
    	msg.setData(bundle);
    	this.handler.sendMessage(msg);
    	progressDialog.dismiss();
    }

    protected void reportProgress(Integer... params){
        Log.d(logTag,"onProgressUpdate - " + params[0]);
    }

    // バックグランド側（workerThread側）
    @Override
    protected Object doInBackground(Object... params) {
        return writeTags((String[])params);
    }

    // キャンセル側（mainThread側）
    @Override
    public void onCancel(DialogInterface dialog) {
        // cancel(true) makes AsyncTask skip onPostExecute, so neither the handler message nor the
        // dismissal in finishWriting happens.
        Log.d(logTag,"Dialog onCancell... calling cancel(true)");
        this.cancel(true);

    }


    // 後始末側(mainThread側)
    @Override
    protected void onPostExecute(Object result) {
        finishWriting((Long)result);
    }

    // 準備運動
    @Override
    protected void onPreExecute() {
        Log.d(logTag,"onPreExecute");
		// Shown on the main thread before writeTags starts; only finishWriting dismisses it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getText(R.string.writing).toString());
		progressDialog.show();
    }

    // 進捗表示
    @Override
    protected void onProgressUpdate(Object[] values) {
        reportProgress((Integer[])values);
    }

}

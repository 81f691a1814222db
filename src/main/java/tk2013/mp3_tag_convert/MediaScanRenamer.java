package tk2013.mp3_tag_convert;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Connects to the media scanner, scans orgFile, and renames it once the scan completes.
 */
public class MediaScanRenamer implements MediaScannerConnection.MediaScannerConnectionClient {
	private File targetFile;
	private File orgFile;
	private MediaScannerConnection connect;

	public MediaScanRenamer(Context context, File from) {
		orgFile = from;
		// The caller has already given the file its final name, so the rename keeps it.
		targetFile = from;
		// メディアスキャン
		connect = new MediaScannerConnection(context, this);
		// 接続
		connect.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		// 接続したらスキャン
		connect.scanFile(orgFile.getAbsolutePath(), null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// 完了したら切断して、リネーム
		connect.disconnect();
		orgFile.renameTo(targetFile);
	}

}

package tk2013.mp3_tag_convert;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

import java.io.IOException;

public class Mp3TagWriter3 {

	/**
	 * Writes an MP3 that has no ID3v2 tag into outputFolder/raw.mp3: a new ID3v2.3 tag, built by
	 * Mp3TagWriter2, then the whole audio. headSize is the head size from Mp3TagReader.parseFile;
	 * no byte of the file is taken as an old tag.
	 */
	public boolean writeMp3(ProgressDialog progressDialog,
							String inputPath,
							int headSize,
							String title,
							String artist,
							String album,
							String albumArtist,
							String genre,
							String year,
							String track,
							Bitmap bitmap,
							byte[] pic,
							String lyrics,
							boolean deletePicture,
							String outputFolder,
							int id3Encoding,
							String discNumber,
							String title_r,
							String artist_r,
							String album_r,
							String make,
							String writer,
							int rating) throws IOException {

		// headSize is not passed on. 0 goes in the third argument, and 0 and false go in the two
		// after outputFolder, whatever the caller gave.
		return new Mp3TagWriter2().writeTaggedMp3(progressDialog, inputPath, 0, title, artist, album,
				albumArtist, genre, year, track, bitmap, pic, lyrics, deletePicture, outputFolder, 0, false,
				id3Encoding, discNumber, title_r, artist_r, album_r, make, writer, rating);
	}
}

/*
 * Rewrites a FLAC file's metadata and writes the result to raw.mp3 in outputPath. It copies the
 * 4-byte stream marker, then reads the metadata blocks one header at a time. It replaces the
 * Vorbis comment block (type 4) with one made of frames from buildTagFrame plus the old comments
 * whose keys it does not set. Picture blocks (type 6) are dropped, replaced with the JPEG bytes or
 * kept; if the last metadata block arrives before a comment or picture block was written, new ones
 * go in ahead of it so the last-block flag stays on the final block. After the last block the rest
 * of the input is copied in large chunks while the ProgressDialog advances, and any failure is
 * rethrown unchanged through sneakyThrow.
 */
package tk2013.mp3_tag_convert;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Declares no fields, so each call works only on its arguments and the streams it opens, and one
 * instance can handle one file after another.
 */
public class FlacTagWriter
{
	/**
	 * Returns true only after the output has been flushed, synced and closed; every failure leaves
	 * as an exception rather than a false return. A null or empty optional text field means no new
	 * frame for that key, but the old comment with that key is still dropped by the filter in the
	 * type-4 case.
	 */
	public boolean writeTaggedFile(ProgressDialog pd, String source_path, int headSize, String title, String artist, String album, String albumArtist, String genre, String songyear, String tracknumber, Bitmap bitmap_album_art, byte[] byte_album_art, String lyrics, boolean removeAlbumArt, String outputPath, int audioLimit, boolean keepOriginalArt, int id3Encoding, String make, String writer) throws IOException
	{
		FileInputStream fis = null;
		FileOutputStream mp3_file = null;
		try
		{
			fis = new FileInputStream(source_path);
			File destDir;
			// On a freshly opened FileInputStream, available() gives the bytes left to read, so it
			// serves as the whole file size in the progress formula below.
			double mp3_file_size = fis.available();
			double mp3_file_read_size = 0.0;
			byte[] blockHeader = new byte[4];
			byte[] commentLength = new byte[4];
			// "fLaC"
			byte[] mp3_save_fileformat = {0x66, 0x4c, 0x61, 0x43};
			byte[] mp3_metadata = new byte[4];
			// Set when case 6 writes a picture block, whether replaced or kept, so the last-block
			// handlers do not add a second picture.
			boolean bolEmbeded = false;
			int i = 0;
			byte[] bTitle = null;
			byte[] bArtist = null;
			byte[] bAlbum = null;
			byte[] bAlbumArtist = null;
			byte[] bGenre = null;
			byte[] bSongYear = null;
			byte[] bTrackNumber = null;
			byte[] bUnsyncedLyrics = null;
			byte[] bComposer = null;
			byte[] bLyricist = null;
			byte[] bmd = null;
			
			// 画像がbitmap形式で送られてきたらbytearray形式に変換する。
			if (bitmap_album_art != null && byte_album_art == null)
			{
				// JPEG at quality 100. When both forms are passed, the given byte array is used as
				// is; the bitmap only acts as the switch that turns on picture insertion and
				// replacement further down.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap_album_art.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte_album_art = baos.toByteArray();
			}
			DebugLog.log("ok");
			
			// 出力先フォルダがまだ無かったら作る。
			destDir = new File(outputPath + "/");
			// A failed mkdirs is ignored; if the folder still does not exist, opening the output
			// stream next throws FileNotFoundException and the call fails there.
			if (!destDir.exists())
			{
				try
				{
					destDir.mkdirs();
				}
				catch (Exception e)
				{
					// 作成に失敗しても続行する
				}
			}
			
			// 出力先フォルダの raw.mp3 に書き込む
			mp3_file = new FileOutputStream(outputPath + "/" + "raw.mp3");
			DebugLog.log("ok");
			
			int dataReadCur = 0;
			// Set once a comment block has been written, by case 4 or by one of the synthesized
			// blocks, so a second one is never built.
			boolean metadata_flag = false;
			// Turns true when a header with the last-block bit is read, or when no header can be
			// read; from then on the loop only copies raw chunks.
			boolean metadata_tag_flag = false;
			
			DebugLog.log("ok");
			// Entry count of the block written in case 4. If case 4 never runs it stays 0, so the
			// synthesized blocks below start counting at 1 for the title frame.
			int metadata_tag_cnt = 0;
			
			// タイトル書き込み ここから
			bTitle = buildTagFrame("title", title, id3Encoding);
			DebugLog.log("ok");
			// タイトル書き込み ここまで
			
			// アーティスト書き込み ここから
			if (artist != null && !artist.equals(""))
			{
				bArtist = buildTagFrame("artist", artist, id3Encoding);
			}
			// アーティスト書き込み ここまで
			
			// アルバム書き込み ここから
			if (album != null && !album.equals(""))
			{
				bAlbum = buildTagFrame("album", album, id3Encoding);
			}
			// アルバム書き込み ここまで
			
			// アルバム・アーティスト書き込み ここから
			if (albumArtist != null && !albumArtist.equals(""))
			{
				// The key album_art is what buildTagFrame maps to the ALBUMARTIST field.
				bAlbumArtist = buildTagFrame("album_art", albumArtist, id3Encoding);
			}
			// アルバム・アーティスト書き込み ここまで
			
			// ジャンル書き込み ここから
			if (genre != null && !genre.equals(""))
			{
				bGenre = buildTagFrame("genre", genre, id3Encoding);
			}
			// ジャンル書き込み ここまで
			
			if (make != null && !make.equals(""))
			{
				// The make and writer values become the COMPOSER and LYRICIST fields through the
				// keys passed here.
				bComposer = buildTagFrame("make", make, id3Encoding);
			}
			
			if (writer != null && !writer.equals(""))
			{
				bLyricist = buildTagFrame("writer", writer, id3Encoding);
			}
			
			// 年書き込み ここから
			// 年じゃなくて、４桁超えてるのがあったら４桁まで短くする。
			// （おそらく時間も書き込まれているため短くする）
			if (songyear != null)
			{
				// A longer value keeps only its first four characters, so an eight-character
				// timestamp is cut to its first four. An empty string becomes null, so no DATE
				// frame is built.
				if (songyear.length() > 4)
				{
					songyear = songyear.substring(0, 4);
				}
				if (songyear.length() == 0)
				{
					songyear = null;
				}
			}
			DebugLog.log("ok");
			if (songyear != null && !songyear.equals(""))
			{
				bSongYear = buildTagFrame("year", songyear, id3Encoding);
			}
			// 年書き込み ここまで
			
			// トラックナンバー書き込み ここから
			if (tracknumber != null && !tracknumber.equals(""))
			{
				bTrackNumber = buildTagFrame("track", tracknumber, id3Encoding);
			}
			// トラックナンバー書き込み ここまで
			DebugLog.log("ok");
			// 歌詞書き込み ここから
			if (lyrics != null && lyrics.length() > 0 && !lyrics.equals("none"))
			{
				// The literal none is treated like an empty value and produces no lyrics frame.
				bUnsyncedLyrics = buildTagFrame("lyric", lyrics, id3Encoding);
			}
			// 歌詞書き込み ここまで
			DebugLog.log("ok");
			try
			{
				// 先頭4バイト（ファイル形式）をそのまま出力する
				fis.read(blockHeader);
				// The four bytes are copied without being checked. The loop below assumes the next
				// byte starts the first metadata block header.
				mp3_file.write(blockHeader);
				String bintmpl;
				int binint;
				DebugLog.log("ok");
				StringBuilder sb = new StringBuilder();
				int len = 0;
				boolean end_flg = false;
				// Each pass does one of two things: it copies one chunk of data after the
				// metadata, or it reads one 4-byte block header and handles that block's body.
				// end_flg is set only when a chunk read reaches end of file.
				while (!end_flg)
				{
					if (metadata_tag_flag)
					{
						// 最後のメタデータ以降は2048000バイトずつそのままコピーする
						byte[] tmpP = new byte[2048000];
						DebugLog.log("ok");
						// A fresh buffer is allocated for each chunk; only the len bytes actually
						// read are written.
						len = fis.read(tmpP);
						if (len != -1)
						{
							DebugLog.log(String.valueOf(tmpP.length));
							DebugLog.log(String.valueOf(len));
							dataReadCur += len;
							mp3_file.write(tmpP, 0, len);
							// The counter grows by the full buffer size even when the final read
							// is short, and the result is capped at 49 just below.
							mp3_file_read_size += 2048000;
							// The percentage is read/(size*2)*100, so copying the whole file lands
							// near 50. For a 10,240,000-byte file the first chunk gives
							// 2048/(10240*2)*100 = 10.
							double s = mp3_file_read_size / 1000 * 100 / (mp3_file_size / 1000 * 2);
							if ((int) Math.round(s) > 49)
							{
								s = 49;
							}
							DebugLog.log(String.valueOf((int) Math.round(s)));
							
							if (pd != null)
							{
								pd.setProgress((int) Math.round(s));
							}
						}
						else
						{
							end_flg = true;
						}
					}
					else if (fis.read(blockHeader) != -1)
					{
						DebugLog.log("ok");
						// Bytes 1 to 3 of the header hold the body length, big-endian. Each byte
						// becomes two hex digits (%02x maps negative bytes to 80-ff), and the
						// six-digit string is parsed, so 00 01 2C gives 00012c = 300.
						sb.setLength(0);
						sb.append(String.format("%02x", blockHeader[1]));
						sb.append(String.format("%02x", blockHeader[2]));
						sb.append(String.format("%02x", blockHeader[3]));
						DebugLog.log(sb.toString());
						int block_len = Integer.parseInt(sb.toString(), 16);
						
						// Java bytes are signed, so 256 is added to negative values. A binary
						// string of eight digits means the value is at least 128, i.e. the
						// last-block bit is set. Example: 0x84 reads as -124, +256 = 132, binary
						// 10000100 has eight digits, so the type is 132 - 128 = 4 and this is the
						// last block.
						if (blockHeader[0] < 0)
						{
							bintmpl = (Integer.toBinaryString(blockHeader[0] + 256));
						}
						else
						{
							bintmpl = Integer.toBinaryString(blockHeader[0]);
						}
						
						if (bintmpl.length() > 7) // 1bitが立っている=最後のメタデータ
						{
							if (blockHeader[0] < 0)
							{
								binint = (blockHeader[0] + 256) - 128; // 最後のメタデータのフラグを外したブロック番号
							}
							else
							{
								binint = blockHeader[0] - 128;
							}
							metadata_tag_flag = true;
							DebugLog.log("last");
						}
						else
						{
							if (blockHeader[0] < 0)
							{
								binint = ((blockHeader[0] + 256)); // 符号付きbyteを0～255に直す
							}
							else
							{
								binint = (blockHeader[0]);
							}
						}
						
						// binint is the block type with the last-block bit removed; the flag
						// itself now lives in metadata_tag_flag.
						switch (binint)
						{
						case 4: // ブロック番号4:タグデータ セクション
						{
							DebugLog.log("タグデータ");
							// 最後のブロックで画像がまだなら、画像ブロックを先に書き込む
							if (metadata_tag_flag && !bolEmbeded && !removeAlbumArt && bitmap_album_art != null)
							{
								// Runs only when this comment block is the last metadata block and
								// no picture has been written. The picture goes in front with a
								// plain 0x06 type byte (no last bit), and the comment block
								// written below with the original header byte stays last.
								byte[] cover_art_header = {(byte) 0x06};
								byte[] bPictureType = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x03};
								byte[] bMime = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0a, (byte) 0x69, (byte) 0x6d, (byte) 0x61, (byte) 0x67, (byte) 0x65, (byte) 0x2f,
										(byte) 0x6a, (byte) 0x70, (byte) 0x65, (byte) 0x67,};
								byte[] bZeroField = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
								byte[] bPicBinSize = new byte[4];
								// Picture length as a 4-byte big-endian value. For 10,000 bytes,
								// 10000/256 = 39 and 10000 - 39*256 = 16, so the bytes are 00 00
								// 27 10.
								i = byte_album_art.length;
								int ii = (int) Math.floor(i / 16777216);
								int iii = (int) Math.floor(i / 65536) - ii * 256 * 256 * 256;
								int iiii = (int) Math.floor(i / 256) - ii * 256 * 256 * 256 - iii * 256 * 256;
								int iiiii = i - ii * 256 * 256 * 256 - iii * 256 * 256 - iiii * 256;
								bPicBinSize[0] = (byte) ii;
								bPicBinSize[1] = (byte) iii;
								bPicBinSize[2] = (byte) iiii;
								bPicBinSize[3] = (byte) iiiii;
								// Body size = 4 (picture type) + 14*2 (bMime is written twice) +
								// 4*4 (the zero fields) + 4 (length) + image. A 10,000-byte image
								// gives 10,052, which the next lines split into the three
								// big-endian bytes 00 27 44.
								i = bPictureType.length + bMime.length * 2 + bZeroField.length * 4 + bPicBinSize.length + byte_album_art.length;
								
								ii = (int) Math.floor(i / 65536);
								iii = (int) Math.floor(i / 256) - ii * 256 * 256;
								iiii = (int) Math.floor(i) - ii * 256 * 256 - iii * 256;
								byte bpr[] = {(byte) ii, (byte) iii, (byte) iiii};
								// The writes must follow exactly the pieces summed above, or the
								// 3-byte size no longer matches the body.
								mp3_file.write(cover_art_header); // 画像ブロック
								mp3_file.write(bpr); // Blockサイズ
								mp3_file.write(bPictureType);
								mp3_file.write(bMime);
								mp3_file.write(bMime);
								mp3_file.write(bZeroField);
								mp3_file.write(bZeroField);
								mp3_file.write(bZeroField);
								mp3_file.write(bZeroField);
								mp3_file.write(bPicBinSize);
								mp3_file.write(byte_album_art);
							}
							DebugLog.log("ok");
							// The comment block body starts with a little-endian 32-bit vendor
							// length. The bytes are formatted in reverse order before parsing, so
							// 11 00 00 00 becomes 00000011 = 17.
							byte[] metadata = new byte[4]; // ベンダー文字列の長さの読込
							fis.read(metadata);
							sb.setLength(0);
							sb.append(String.format("%02x", metadata[3]));
							sb.append(String.format("%02x", metadata[2]));
							sb.append(String.format("%02x", metadata[1]));
							sb.append(String.format("%02x", metadata[0]));
							int size = Integer.parseInt(sb.toString(), 16);
							// The vendor string, its 4-byte length and the 4-byte comment count
							// must all fit inside the block, hence block_len - 8. A larger value
							// aborts the whole call.
							if (size < 0 || size > block_len - 8)
							{
								throw new IOException("Invalid vendor string length: " + size);
							}
							byte[] vendorString = new byte[size];
							fis.read(vendorString);
							// The length field and the vendor string are kept together as bVendor
							// so they can be written back unchanged.
							ByteBuffer bVendorHeader = ByteBuffer.allocate(metadata.length + vendorString.length);
							bVendorHeader.put(metadata);
							bVendorHeader.put(vendorString);
							byte[] bVendor = bVendorHeader.array();
							DebugLog.log("ok");
							fis.read(metadata); // コメント数の読込
							// Bytes of the block body used so far: the vendor string, its length
							// field and the count field. The loop below keeps adding to this
							// total.
							int total_metadata_block_size = size + 4 + 4;
							DebugLog.log("ok");
							sb.setLength(0);
							sb.append(String.format("%02x", metadata[3]));
							sb.append(String.format("%02x", metadata[2]));
							sb.append(String.format("%02x", metadata[1]));
							sb.append(String.format("%02x", metadata[0]));
							int commentCount = Integer.parseInt(sb.toString(), 16);
							DebugLog.log("ok");
							// bmd holds the new comment list and grows by reallocating and copying
							// for each frame. cnt counts entries and starts at 1 because the title
							// frame always goes first.
							ByteBuffer bmdHeader = ByteBuffer.allocate(bTitle.length);
							bmdHeader.put(bTitle);
							bmd = bmdHeader.array();
							int cnt = 1;
							((Buffer) bmdHeader).clear();
							DebugLog.log("ok");
							if (bArtist != null)
							{
								DebugLog.log("ok");
								bmdHeader = ByteBuffer.allocate(bmd.length + bArtist.length);
								DebugLog.log("ok");
								bmdHeader.put(bmd);
								DebugLog.log("ok");
								bmdHeader.put(bArtist);
								DebugLog.log("ok");
								bmd = bmdHeader.array();
								DebugLog.log("ok");
								cnt++;
							}
							DebugLog.log("ok");
							if (bAlbum != null)
							{
								bmdHeader = ByteBuffer.allocate(bmd.length + bAlbum.length);
								bmdHeader.put(bmd);
								bmdHeader.put(bAlbum);
								bmd = bmdHeader.array();
								cnt++;
							}
							DebugLog.log("ok");
							if (bAlbumArtist != null)
							{
								bmdHeader = ByteBuffer.allocate(bmd.length + bAlbumArtist.length);
								bmdHeader.put(bmd);
								bmdHeader.put(bAlbumArtist);
								bmd = bmdHeader.array();
								cnt++;
							}
							if (bGenre != null)
							{
								bmdHeader = ByteBuffer.allocate(bmd.length + bGenre.length);
								bmdHeader.put(bmd);
								bmdHeader.put(bGenre);
								bmd = bmdHeader.array();
								cnt++;
							}
							if (bSongYear != null)
							{
								bmdHeader = ByteBuffer.allocate(bmd.length + bSongYear.length);
								bmdHeader.put(bmd);
								bmdHeader.put(bSongYear);
								bmd = bmdHeader.array();
								cnt++;
							}
							if (bTrackNumber != null)
							{
								bmdHeader = ByteBuffer.allocate(bmd.length + bTrackNumber.length);
								bmdHeader.put(bmd);
								bmdHeader.put(bTrackNumber);
								bmd = bmdHeader.array();
								cnt++;
							}
							if (bComposer != null)
							{
								bmdHeader = ByteBuffer.allocate(bmd.length + bComposer.length);
								bmdHeader.put(bmd);
								bmdHeader.put(bComposer);
								bmd = bmdHeader.array();
								cnt++;
							}
							if (bLyricist != null)
							{
								bmdHeader = ByteBuffer.allocate(bmd.length + bLyricist.length);
								bmdHeader.put(bmd);
								bmdHeader.put(bLyricist);
								bmd = bmdHeader.array();
								cnt++;
							}
							if (lyrics != null && lyrics.length() > 0 && !lyrics.equals("none"))
							{
								// This is the same condition used when bUnsyncedLyrics was built,
								// so the array is non-null here.
								bmdHeader = ByteBuffer.allocate(bmd.length + bUnsyncedLyrics.length);
								bmdHeader.put(bmd);
								bmdHeader.put(bUnsyncedLyrics);
								bmd = bmdHeader.array();
								cnt++;
							}
							DebugLog.log("ok");
							// 既存のコメントを読み、書き換え対象以外の項目はそのまま残す
							int j = 0;
							int read_size = total_metadata_block_size;
							// Old comments are read one after another, each as a 4-byte
							// little-endian length followed by its text; read_size keeps track of
							// how far into the block the reader has gone.
							while (j < commentCount)
							{
								fis.read(commentLength);
								read_size += 4;
								sb.setLength(0);
								sb.append(String.format("%02x", commentLength[3]));
								sb.append(String.format("%02x", commentLength[2]));
								sb.append(String.format("%02x", commentLength[1]));
								sb.append(String.format("%02x", commentLength[0]));
								int comment_size = Integer.parseInt(sb.toString(), 16);
								// Example: with block_len 100 and a 17-byte vendor string,
								// read_size is 25 before the loop and 29 after the first length
								// field. A comment longer than 71 bytes is then rejected.
								if (comment_size < 0 || comment_size > block_len - read_size)
								{
									throw new IOException("Invalid comment length: " + comment_size);
								}
								read_size += comment_size;
								byte[] comment = new byte[comment_size];
								fis.read(comment);
								// Only the text before the first = is compared, ignoring case.
								// Matching comments are dropped even when this call writes no new
								// value for that key, so an empty artist removes the old ARTIST
								// field.
								String[] fields = new String(comment).split("=");
								if (!fields[0].equalsIgnoreCase("TITLE") && !fields[0].equalsIgnoreCase("ARTIST")
										&& !fields[0].equalsIgnoreCase("ALBUM")
										&& !fields[0].equalsIgnoreCase("ALBUMARTIST")
										&& !fields[0].equalsIgnoreCase("GENRE") && !fields[0].equalsIgnoreCase("DATE")
										&& !fields[0].equalsIgnoreCase("TRACKNUMBER")
										&& !fields[0].equalsIgnoreCase("COMPOSER")
										&& !fields[0].equalsIgnoreCase("LYRICIST")
										&& !fields[0].equalsIgnoreCase("UNSYNCEDLYRICS"))
								{
									// A kept comment is copied with its original length prefix and
									// adds one to the count.
									bmdHeader = ByteBuffer.allocate(bmd.length + commentLength.length + comment.length);
									bmdHeader.put(bmd);
									bmdHeader.put(commentLength);
									bmdHeader.put(comment);
									bmd = bmdHeader.array();
									cnt++;
								}
								// ブロックの終わりに達したら打ち切る
								if (read_size >= block_len)
								{
									// Setting j to commentCount lets the j++ below end the loop,
									// even if the count field claimed more comments.
									j = commentCount;
								}
								j++;
							}
							DebugLog.log("ok");
							// The entry count as a little-endian 32-bit value; a cnt of 12 gives
							// 0C 00 00 00.
							int ii = (int) Math.floor(cnt / 16777216);
							int iii = (int) Math.floor(cnt / 65536) - ii * 256 * 256 * 256;
							int iiii = (int) Math.floor(cnt / 256) - ii * 256 * 256 * 256 - iii * 256 * 256;
							int iiiii = cnt - ii * 256 * 256 * 256 - iii * 256 * 256 - iiii * 256;
							byte bpr[] = {(byte) iiiii, (byte) iiii, (byte) iii, (byte) ii};
							// Body size = vendor part + 4-byte count + all frames, stored as a
							// 3-byte big-endian length; 300 would become 00 01 2C.
							int block_size = bVendor.length + bpr.length + bmd.length;
							DebugLog.log("ok");
							ii = (int) Math.floor(block_size / 65536);
							iii = (int) Math.floor(block_size / 256) - ii * 256 * 256;
							iiii = (int) Math.floor(block_size) - ii * 256 * 256 - iii * 256;
							byte[] bSize = {(byte) ii, (byte) iii, (byte) iiii};
							// The original type byte is reused, so the last-block bit stays on the
							// rewritten block when it was set.
							mp3_file.write(blockHeader[0]); // タグデータヘッダー
							mp3_file.write(bSize); // Blockサイズ
							mp3_file.write(bVendor);
							mp3_file.write(bpr); // コメント数
							mp3_file.write(bmd);
							DebugLog.log("ok");
							// Recording the write stops cases 6 and default from building another
							// comment block later.
							metadata_flag = true;
							metadata_tag_cnt = cnt;
							break;
						}
						case 6: // ブロック番号6:画像データ セクション
						{
							DebugLog.log("画像データ");
							// 最後のブロックでタグデータがまだなら、タグデータブロックを先に書き込む
							if (metadata_tag_flag && !metadata_flag)
							{
								// Reached only when this picture block is the last metadata block
								// and no comment block has been seen. A comment block is built
								// from scratch with a fixed vendor string; its little-endian
								// length 0x11 matches the 17 bytes that follow.
								metadata_flag = true;
								byte[] blockTypeByte = {(byte) 0x04};
								byte[] bVendorLength = {(byte) 0x11, (byte) 0x00, (byte) 0x00, (byte) 0x00};
								byte[] bVendorName = {(byte) 0x54, (byte) 0x4b, (byte) 0x20, (byte) 0x4d, (byte) 0x75, (byte) 0x73, (byte) 0x69, (byte) 0x63, (byte) 0x54, (byte) 0x61, (byte) 0x67, (byte) 0x45, (byte) 0x64, (byte) 0x69, (byte) 0x74, (byte) 0x6f,
										(byte) 0x72,};
								ByteBuffer bVendorHeader = ByteBuffer.allocate(bVendorLength.length + bVendorName.length);
								bVendorHeader.put(bVendorLength);
								bVendorHeader.put(bVendorName);
								byte[] bVendor = bVendorHeader.array();
								// タグデータ部分のheader（name=文字コード+メタタグ+サイズ）などを作成
								ByteBuffer bTitleInfoHeader = ByteBuffer.allocate(bTitle.length);
								bTitleInfoHeader.put(bTitle);
								byte[] bTitleInfo = bTitleInfoHeader.array();
								// metadata_tag_cnt is still 0 here, because only case 4 sets it
								// and case 4 also sets metadata_flag. So the count starts at 1 for
								// the title.
								int tmpcnt = metadata_tag_cnt + 1;
								
								if (bArtist != null)
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bArtist.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bArtist);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								if (bAlbum != null)
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bAlbum.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bAlbum);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								if (bAlbumArtist != null)
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bAlbumArtist.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bAlbumArtist);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								if (bGenre != null)
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bGenre.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bGenre);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								if (bSongYear != null)
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bSongYear.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bSongYear);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								if (bTrackNumber != null)
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bTrackNumber.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bTrackNumber);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								if (bComposer != null)
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bComposer.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bComposer);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								if (bLyricist != null)
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bLyricist.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bLyricist);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								if (lyrics != null && lyrics.length() > 0 && !lyrics.equals("none"))
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bUnsyncedLyrics.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bUnsyncedLyrics);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								metadata_tag_cnt = tmpcnt;
								i = (int) Math.floor(metadata_tag_cnt / 16777216);
								int ac = (int) Math.floor(metadata_tag_cnt / 65536) - i * 256 * 256 * 256;
								int bc = (int) Math.floor(metadata_tag_cnt / 256) - i * 256 * 256 * 256 - ac * 256 * 256;
								int cc = metadata_tag_cnt - i * 256 * 256 * 256 - ac * 256 * 256 - bc * 256;
								// The count is little-endian, the same layout as the block read in
								// case 4.
								byte[] bw2 = {(byte) cc, (byte) bc, (byte) ac, (byte) i};
								
								int lent = bVendor.length + bw2.length + bTitleInfo.length;
								i = (int) Math.floor(lent / 65536);
								int ii = (int) Math.floor(lent / 256) - i * 256 * 256;
								int iii = (int) Math.floor(lent) - i * 256 * 256 - ii * 256;
								// The block length is 3-byte big-endian. The type byte 0x04
								// carries no last bit, so the block written after it stays last.
								byte[] bPbe = {(byte) i, (byte) ii, (byte) iii};
								mp3_file.write(blockTypeByte); // タグデータヘッダー
								mp3_file.write(bPbe); // Blockサイズ
								mp3_file.write(bVendor); // ベンダー文字列
								mp3_file.write(bw2); // コメント数
								mp3_file.write(bTitleInfo);
							}
							DebugLog.log(String.valueOf(block_len));
							// The old picture body is always read, even when it is then dropped or
							// replaced, so the input stays lined up at the next header.
							byte[] metaP = new byte[block_len];
							DebugLog.log("ok");
							fis.read(metaP);
							DebugLog.log("ok");
							// removeAlbumArt is checked first, ahead of a new image and ahead of
							// keepOriginalArt.
							if (removeAlbumArt)
							{
								// 画像ブロックは書き込まない
								// A dropped last block leaves no block with the last-block flag, so
								// an empty padding block takes its place as the last one.
								if (metadata_tag_flag)
								{
									mp3_file.write(new byte[]{(byte) 0x81, 0x00, 0x00, 0x00});
								}
							}
							else if (bitmap_album_art != null && !keepOriginalArt)
							{
								// 元の画像を新しい画像に差し替える
								i = byte_album_art.length;
								// Replacement needs a bitmap and keepOriginalArt false. The size
								// fields are worked out the same way as for insertion in case 4.
								int ii = (int) Math.floor(i / 16777216);
								int iii = (int) Math.floor(i / 65536) - ii * 256 * 256 * 256;
								int iiii = (int) Math.floor(i / 256) - ii * 256 * 256 * 256 - iii * 256 * 256;
								int iiiii = i - ii * 256 * 256 * 256 - iii * 256 * 256 - iiii * 256;
								byte[] bPictureType = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x03};
								byte[] bPicBinSize = {(byte) ii, (byte) iii, (byte) iiii, (byte) iiiii};
								byte[] bMime = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0a, (byte) 0x69, (byte) 0x6d, (byte) 0x61, (byte) 0x67, (byte) 0x65, (byte) 0x2f, (byte) 0x6a, (byte) 0x70, (byte) 0x65,
										(byte) 0x67,};
								byte[] bZeroField = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
								// This is the same 52-byte overhead plus image length as in case
								// 4.
								int total_picture_block_size = bPictureType.length + bMime.length * 2 + bZeroField.length * 4 + bPicBinSize.length + byte_album_art.length;
								ii = (int) Math.floor(total_picture_block_size / 65536);
								iii = (int) Math.floor(total_picture_block_size / 256) - ii * 256 * 256;
								iiii = (int) Math.floor(total_picture_block_size) - ii * 256 * 256 - iii * 256;
								byte bpr[] = {(byte) ii, (byte) iii, (byte) iiii};
								// The original header byte is kept, so a replaced last picture
								// block keeps its last-block bit.
								mp3_file.write(blockHeader[0]);
								mp3_file.write(bpr); // Blockサイズ
								mp3_file.write(bPictureType);
								mp3_file.write(bMime);
								mp3_file.write(bMime);
								mp3_file.write(bZeroField);
								mp3_file.write(bZeroField);
								mp3_file.write(bZeroField);
								mp3_file.write(bZeroField);
								mp3_file.write(bPicBinSize);
								mp3_file.write(byte_album_art);
								bolEmbeded = true;
							}
							else
							{
								// The original header and body are copied unchanged.
								mp3_file.write(blockHeader);
								mp3_file.write(metaP);
								bolEmbeded = true;
							}
							DebugLog.log("ok");
							break;
						}
						default:
						{
							// 最後のブロックでタグデータがまだなら、タグデータブロックを先に書き込む
							if (metadata_tag_flag && !metadata_flag)
							{
								// Same synthesized comment block as in case 6, written in front of
								// a last block of any other type.
								metadata_flag = true;
								byte[] blockTypeByte = {(byte) 0x04};
								byte[] bVendorLength = {(byte) 0x11, (byte) 0x00, (byte) 0x00, (byte) 0x00};
								byte[] bVendorName = {(byte) 0x54, (byte) 0x4b, (byte) 0x20, (byte) 0x4d, (byte) 0x75, (byte) 0x73, (byte) 0x69, (byte) 0x63, (byte) 0x54, (byte) 0x61, (byte) 0x67, (byte) 0x45, (byte) 0x64, (byte) 0x69, (byte) 0x74, (byte) 0x6f,
										(byte) 0x72,};
								ByteBuffer bVendorHeader = ByteBuffer.allocate(bVendorLength.length + bVendorName.length);
								bVendorHeader.put(bVendorLength);
								bVendorHeader.put(bVendorName);
								byte[] bVendor = bVendorHeader.array();
								
								// タグデータ部分のheader（name=文字コード+メタタグ+サイズ）などを作成
								ByteBuffer bTitleInfoHeader = ByteBuffer.allocate(bTitle.length);
								bTitleInfoHeader.put(bTitle);
								byte[] bTitleInfo = bTitleInfoHeader.array();
								// As in case 6, the count starts at 1 for the title because
								// metadata_tag_cnt is 0 whenever this branch runs.
								int tmpcnt = metadata_tag_cnt + 1;
								
								if (bArtist != null)
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bArtist.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bArtist);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								if (bAlbum != null)
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bAlbum.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bAlbum);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								if (bAlbumArtist != null)
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bAlbumArtist.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bAlbumArtist);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								if (bGenre != null)
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bGenre.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bGenre);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								if (bSongYear != null)
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bSongYear.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bSongYear);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								if (bTrackNumber != null)
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bTrackNumber.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bTrackNumber);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								if (bComposer != null)
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bComposer.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bComposer);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								if (bLyricist != null)
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bLyricist.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bLyricist);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								if (lyrics != null && lyrics.length() > 0 && !lyrics.equals("none"))
								{
									bTitleInfoHeader = ByteBuffer.allocate(bTitleInfo.length + bUnsyncedLyrics.length);
									bTitleInfoHeader.put(bTitleInfo);
									bTitleInfoHeader.put(bUnsyncedLyrics);
									bTitleInfo = bTitleInfoHeader.array();
									tmpcnt++;
								}
								metadata_tag_cnt = tmpcnt;
								i = (int) Math.floor(metadata_tag_cnt / 16777216);
								int ac = (int) Math.floor(metadata_tag_cnt / 65536) - i * 256 * 256 * 256;
								int bc = (int) Math.floor(metadata_tag_cnt / 256) - i * 256 * 256 * 256 - ac * 256 * 256;
								int cc = metadata_tag_cnt - i * 256 * 256 * 256 - ac * 256 * 256 - bc * 256;
								byte[] bw2 = {(byte) cc, (byte) bc, (byte) ac, (byte) i};
								
								int lent = bVendor.length + bw2.length + bTitleInfo.length;
								i = (int) Math.floor(lent / 65536);
								int ii = (int) Math.floor(lent / 256) - i * 256 * 256;
								int iii = (int) Math.floor(lent) - i * 256 * 256 - ii * 256;
								byte[] bPbe = {(byte) i, (byte) ii, (byte) iii};
								mp3_file.write(blockTypeByte); // タグデータヘッダー
								mp3_file.write(bPbe); // Blockサイズ
								mp3_file.write(bVendor); // ベンダー文字列
								mp3_file.write(bw2); // コメント数
								mp3_file.write(bTitleInfo);
							}
							// 最後のブロックで画像がまだなら、画像ブロックを書き込む
							if (metadata_tag_flag && !bolEmbeded && !removeAlbumArt && bitmap_album_art != null)
							{
								// The picture is inserted with a plain 0x06 type byte only if none
								// was written and removal is off. The layout and size are the same
								// as in case 4.
								byte[] blockTypeByte = {(byte) 0x06};
								byte[] bPictureType = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x03};
								byte[] bMime = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0a, (byte) 0x69, (byte) 0x6d, (byte) 0x61, (byte) 0x67, (byte) 0x65, (byte) 0x2f,
										(byte) 0x6a, (byte) 0x70, (byte) 0x65, (byte) 0x67,};
								byte[] bZeroField = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
								byte[] bPicBinSize = new byte[4];
								i = byte_album_art.length;
								int ii = (int) Math.floor(i / 16777216);
								int iii = (int) Math.floor(i / 65536) - ii * 256 * 256 * 256;
								int iiii = (int) Math.floor(i / 256) - ii * 256 * 256 * 256 - iii * 256 * 256;
								int iiiii = i - ii * 256 * 256 * 256 - iii * 256 * 256 - iiii * 256;
								bPicBinSize[0] = (byte) ii;
								bPicBinSize[1] = (byte) iii;
								bPicBinSize[2] = (byte) iiii;
								bPicBinSize[3] = (byte) iiiii;
								
								i = bPictureType.length + bMime.length * 2 + bZeroField.length * 4 + bPicBinSize.length + byte_album_art.length;
								
								ii = (int) Math.floor(i / 65536);
								iii = (int) Math.floor(i / 256) - ii * 256 * 256;
								iiii = (int) Math.floor(i) - ii * 256 * 256 - iii * 256;
								byte bpr[] = {(byte) ii, (byte) iii, (byte) iiii};
								mp3_file.write(blockTypeByte); // 画像ブロック
								mp3_file.write(bpr); // Blockサイズ
								mp3_file.write(bPictureType);
								mp3_file.write(bMime);
								mp3_file.write(bMime);
								mp3_file.write(bZeroField);
								mp3_file.write(bZeroField);
								mp3_file.write(bZeroField);
								mp3_file.write(bZeroField);
								mp3_file.write(bPicBinSize);
								mp3_file.write(byte_album_art);
							}
							DebugLog.log("ok");
							// Blocks of other types are copied with their original header. When
							// this is the last block, the blocks inserted above come before it and
							// it keeps the last-block bit.
							byte[] metaP = new byte[block_len];
							fis.read(metaP);
							mp3_file.write(blockHeader);
							mp3_file.write(metaP);
							break;
						}
						}
						DebugLog.log("ok");
					}
					else
					{
						// ヘッダーが読めなければ残りをそのままコピーする段階へ移る
						metadata_tag_flag = true;
					}
				}
				
				DebugLog.log(String.valueOf(len));
				// flush and then getFD().sync() push the bytes to the storage device before close,
				// so the file is complete on disk when true is returned.
				mp3_file.flush();
				mp3_file.getFD().sync();
				mp3_file.close();
			}
			finally
			{
				// Closes the input even when the copy loop throws. The outer finally closes both
				// streams again as a fallback.
				fis.close();
			}
			return true;
		}
		catch (Throwable thrown)
		{
			// The same throwable object is rethrown, so callers see the original exception type,
			// not a wrapper.
			throw sneakyThrow(thrown);
		}
		finally
		{
			if (fis != null)
			{
				fis.close();
			}
			if (mp3_file != null)
			{
				mp3_file.close();
			}
		}
	}
	
	/*
	 * 一つのメタタグのバイト配列を作る関数
	 */
	public byte[] buildTagFrame(String type, String target, int id3Encoding) throws UnsupportedEncodingException
	{
		// Each step passes the previous result on and replaces it only when type matches that
		// step's key. The final variable therefore holds KEY=value for the one matching key.
		String metaTitle = null;
		if (type.equals("title"))
		{
			metaTitle = "TITLE=" + target;
		}
		String metaAlbum = metaTitle;
		if (type.equals("album"))
		{
			metaAlbum = "ALBUM=" + target;
		}
		String metaArtist = metaAlbum;
		if (type.equals("artist"))
		{
			metaArtist = "ARTIST=" + target;
		}
		String metaAlbumArtist = metaArtist;
		if (type.equals("album_art"))
		{
			metaAlbumArtist = "ALBUMARTIST=" + target;
		}
		String metaGenre = metaAlbumArtist;
		if (type.equals("genre"))
		{
			metaGenre = "GENRE=" + target;
		}
		String metaDATE = metaGenre;
		if (type.equals("year"))
		{
			metaDATE = "DATE=" + target;
		}
		String metaTNUM = metaDATE;
		if (type.equals("track"))
		{
			metaTNUM = "TRACKNUMBER=" + target;
		}
		String metaLYRICS = metaTNUM;
		if (type.equals("lyric"))
		{
			metaLYRICS = "UNSYNCEDLYRICS=" + target;
		}
		String metaCOMPOSER = metaLYRICS;
		if (type.equals("make"))
		{
			metaCOMPOSER = "COMPOSER=" + target;
		}
		String metaLYRICIST = metaCOMPOSER;
		if (type.equals("writer"))
		{
			metaLYRICIST = "LYRICIST=" + target;
		}
		DebugLog.log("ok");
		// The text is always encoded as UTF-8 and prefixed with its byte length, little-endian, as
		// Vorbis comments require.
		byte[] bytes = metaLYRICIST.getBytes("UTF-8");
		int ii = bytes.length;
		// Example: GENRE=Rock is 10 bytes, so the prefix is 0A 00 00 00 and the returned frame is
		// 14 bytes long.
		int i = (int) Math.floor(ii / 16777216);
		int ai = (int) Math.floor(ii / 65536) - i * 256 * 256 * 256;
		int bi = (int) Math.floor(ii / 256) - i * 256 * 256 * 256 - ai * 256 * 256;
		int ci = ii - i * 256 * 256 * 256 - ai * 256 * 256 - bi * 256;
		byte[] bw = {(byte) ci, (byte) bi, (byte) ai, (byte) i};
		DebugLog.log("ok");
		ByteBuffer bTitleHeader = ByteBuffer.allocate(ii + 4);
		bTitleHeader.put(bw);
		bTitleHeader.put(bytes);
		DebugLog.log("ok");
		return bTitleHeader.array();
	}
	
	// 検査例外を宣言せずにそのまま投げ直す
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so no conversion takes place and the original
		// object is thrown. At the call site T is inferred as RuntimeException, which is why no
		// extra throws clause is needed. The return type only lets callers write throw
		// sneakyThrow(...), so the compiler sees that path end.
		throw (T) thrown;
	}
}

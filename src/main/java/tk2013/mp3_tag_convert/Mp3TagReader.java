/*
 * Reads tag metadata from the start of an audio file into static fields and reports how many
 * leading bytes belong to a tag. parseFile looks at the first 16 bytes and picks a path: an ID3v2
 * frame walk, a search past leading bytes for an ID3 header or audio frame sync, an ASF
 * header-object scan, an MP4 box walk that hands the moov box to findMp4Lyrics, or a FLAC
 * metadata-block walk. Every result lives in static fields shared by all callers, so parseFile
 * must run before the getters. The getters strip marker strings built from zero and
 * byte-order-mark bytes, and the isValid helpers gate each text decode.
 */
package tk2013.mp3_tag_convert;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Holds only static state and static methods, so one parse result exists at a time; a second
 * parseFile call, from any thread, replaces the values the getters return.
 */
public class Mp3TagReader {
	/**
	 * Lyrics text; on the MP4 path it receives findMp4Lyrics's result, which is the literal none
	 * when no lyrics item is found.
	 */
	private static String lyrics;
	private static String title;
	private static String artist;
	private static String album;
	private static  String albumArtist;
	private static  String genre;
	private static  String year;
	private static  String track;
	private static  String disc_position;
	private static  String title_sort;
	private static  String artist_sort;
	private static  String album_sort;
	private static  String composer;
	private static  String lyricist;
	/**
	 * Rating on a 1 to 5 scale, mapped from POPM or WM/SharedUserRating bytes; 0 after a parse
	 * that found no rating.
	 */
	private static int rating;
	/**
	 * Set true only when bytes 4 to 7 read ftyp; reset to false at the start of each parse.
	 */
	private static boolean isMp4;
	private static int tagCount = 0;
	/**
	 * Marker strings built by parseFile from fixed byte pairs in the platform default charset; the
	 * getters remove them from stored values, and they stay null until the first parseFile call.
	 */
	private static String zeroPair;
	private static String zeroByte;
	private static String bomBigEndian;
	private static String bomLittleEndian;

	/**
	 * 0 after the ID3 frame walk or the MP4 path, 1 after the ASF or FLAC path; parseFile does not
	 * reset it, so other paths leave the previous file's value in place.
	 */
	private static int tagType = 0;


	/**
	 * Parses inputFile and returns a size whose meaning depends on the path: the ID3 tag length
	 * including its 10-byte header, plus any skipped leading bytes; the skipped byte count when
	 * audio follows them; 1 when the file starts with frame sync or a RIFF, XING or VBRI marker;
	 * -1 when nothing is recognised; 2 when an array prefix ends in 7d 0a but no header follows; 0
	 * for ASF, MP4 or FLAC data without an ID3 header. IOExceptions reach the caller. Malformed
	 * numbers or short buffers surface as runtime exceptions.
	 */
	public static int parseFile(String inputFile,boolean doesRemove) throws IOException{
		int headSize = 0;
		int extendedHeaderSize = 0;
		boolean tagExist = false;
		try {
			DebugLog2.log("ok");
			// These markers are rebuilt on every call before the file is opened, so they are set
			// even if opening the file then fails.
			zeroPair = new String(new byte[]{0x00, 0x00});
			byte[] zeroBytes = {0x00};
			zeroByte = new String(zeroBytes);
			bomBigEndian = new String(new byte[]{(byte)0xfe,(byte)0xff});
			bomLittleEndian = new String(new byte[]{(byte)0xff,(byte)0xfe});
			// Each text field restarts as an empty string and rating as 0, so a field whose frame
			// or key is absent reads back empty rather than keeping the previous file's value.
			lyrics="";
			title="";
			artist="";
			album="";
			albumArtist="";
			genre="";
			year="";
			track="";
			disc_position="";
			title_sort="";
			artist_sort="";
			album_sort="";
			composer="";
			lyricist="";
			rating=0;
			isMp4=false;
			FileInputStream fis = new FileInputStream(inputFile);
			// available() on a freshly opened stream gives the remaining byte count, and that
			// count serves as the file-size bound that checkLength compares every header-derived
			// length against.
			int size = fis.available();
			byte[] tagBytesid3 = new byte[10];
			// タグ情報を先頭10バイトだけ読み込み
			byte[] tagBytesTmp = new byte[6];

			// Sixteen bytes are examined: the ten that would form an ID3v2 header plus six more
			// that hold an extended-header size or the first frame ID. If the file is shorter, the
			// unread array slots stay 0.
			fis.read(tagBytesid3);
			fis.read(tagBytesTmp);
			// The first two bytes as four lowercase hex digits; this is later cut to three digits
			// to test for a frame-sync pattern such as fff.
			String headerFirst2hex = String.format("%02x",tagBytesid3[0]) + String.format("%02x",tagBytesid3[1]);
			String headerFirst4letter = new String(Arrays.copyOfRange(tagBytesid3,0 , 4));
			String headerFirst5letter = new String(Arrays.copyOfRange(tagBytesid3,0 , 5));
			String headerFirst3letter = new String(Arrays.copyOfRange(tagBytesid3,0 , 3));
			// Byte 3 is the ID3 major version, formatted as two hex digits, so a version 3 tag
			// gives 03.
			String headerVersionNumber = String.format("%02x",tagBytesid3[3]);
			// Bytes 4 to 7 are where an MP4 file carries ftyp, because its first box header is a
			// 4-byte size followed by the type.
			String headerSecond4letter = new String(Arrays.copyOfRange(tagBytesid3,4 , 8));
 			// All 16 bytes as 32 lowercase hex digits, compared case-insensitively against the
 			// uppercase GUID string that selects the ASF path.
 			String headerFirst16hex = "";
			for(int i = 0; i < 16;i++){
				if(i < 10){
					headerFirst16hex = headerFirst16hex + String.format("%02x",tagBytesid3[i]);
				}else{
					headerFirst16hex = headerFirst16hex + String.format("%02x",tagBytesTmp[i - 10]);
				}
			}

			DebugLog2.log(headerSecond4letter);

			// The first stream is closed and a fresh one opened so that every branch below reads
			// from offset 0. The ID3 frame walk relies on this, because its buffer includes the
			// 10-byte header and frame offsets start at 10.
			fis.close();

			fis = new FileInputStream(inputFile);

			try{

				DebugLog2.log(headerFirst3letter);
				DebugLog2.log(headerFirst4letter);
				// 先頭がID3でバージョンが02,04以外の場合
				if(headerFirst3letter.equals("ID3") && (!headerFirst3letter.equals("ID3")||!headerVersionNumber.equals("02")) && (!headerFirst3letter.equals("ID3")||!headerVersionNumber.equals("04")) && !headerSecond4letter.equalsIgnoreCase("ftyp") && !headerFirst4letter.equalsIgnoreCase("flac") && !headerFirst16hex.equalsIgnoreCase("3026B2758E66CF11A6D900AA0062CE6C")){
					DebugLog2.log("ok");
					tagType = 0;
					boolean hasExtendedHeader = false;

					StringBuilder headerFirst10byte = new StringBuilder();
					StringBuilder frame_size_total = new StringBuilder();

					// Walks the header bytes to find the extended-header flag in byte 5 and to
					// build the synchsafe size in bytes 6 to 9 as a binary string.
					for(int i = 0;i < 10;i++){
						DebugLog2.log("ok");

						headerFirst10byte.append(String.format("%02x",tagBytesid3[i]));
						DebugLog2.log("ok");
						// 0x40:01000000で第二ビット参照
						if(i == 5){
							// 参照バイトをそのまま二進数printing
							String toBinaryStr = String.format("%8s", Integer.toBinaryString(Integer.parseInt(String.format("%02x",tagBytesid3[i]),16))).replace(' ', '0');
							DebugLog2.log(toBinaryStr );
							if(toBinaryStr.startsWith("11") || toBinaryStr.startsWith("01")){
								DebugLog2.log(toBinaryStr );
								DebugLog2.log("ok");
								hasExtendedHeader = true;
							}
						}

						DebugLog2.log("ok");
						// 第七ビットから第零ビットを参照
						if(i >= 6 && i <= 9){
							// Each size byte contributes seven bits. toBinaryString drops leading
							// zeros, so bytes 7 to 9 are padded back to seven digits, while byte
							// 6, the most significant, needs no padding. A byte of 0x80 or more
							// gives a 32-digit string from the sign-extended int, and the later
							// parseInt then throws NumberFormatException.
							String toBinaryStr = Integer.toBinaryString(tagBytesid3[i]);
							DebugLog2.log(String.format("%02x",tagBytesid3[i]));
							DebugLog2.log(toBinaryStr);
							// Worked example: size bytes 00 00 02 01 give 0, 0000000, 0000010 and
							// 0000001, which parse to 257.
							if(i != 6){
								// 7bitのうち頭につけるゼロを格納
								switch(toBinaryStr.length()){
									case 1: frame_size_total.append("000000");break;
									case 2: frame_size_total.append("00000");break;
									case 3: frame_size_total.append("0000");break;
									case 4: frame_size_total.append("000");break;
									case 5: frame_size_total.append("00");break;
									case 6: frame_size_total.append("0");break;
								}
							}
							frame_size_total.append(toBinaryStr);
						}
						DebugLog2.log("ok");
					}

					if(hasExtendedHeader){
						DebugLog2.log("ok");
						// Bytes 10 to 13 are read as a plain big-endian count, not a synchsafe
						// one; the frame walk then starts at 14 plus this count.
						extendedHeaderSize = Integer.parseInt(String.format("%02x",tagBytesTmp[0]) + String.format("%02x",tagBytesTmp[1]) + String.format("%02x",tagBytesTmp[2]) + String.format("%02x",tagBytesTmp[3]),16);

					}
					DebugLog2.log("ok");
					// The 10-byte header is added so the value covers the whole tag from offset 0;
					// the example size 257 gives 267.
					int id3tag_size = Integer.parseInt(frame_size_total.toString(),2) + 10;
					// Rejects a negative size, or one larger than the file, before the buffer is
					// allocated, so a corrupt header becomes an IOException instead of a huge
					// allocation.
					checkLength(id3tag_size, size);
					byte[] id3tagBytes = new byte[id3tag_size];

					// Reads the header and all frames into one buffer, so every frame offset below
					// is relative to the start of the file.
					fis.read(id3tagBytes);
					tagExist = true;
					DebugLog2.log("ok");

					int size_total = 0;
					DebugLog2.log("ok");

					// The default locale's language picks how encoding-0 text is decoded:
					// Shift_JIS when it is ja, ISO-8859-1 otherwise.
					String language = Locale.getDefault().getLanguage();

					// タグのサイズ分ループ(拡張ヘッダーがあればサイズ4バイトとその後の拡張ヘッダーを飛ばす)
					for(int frmIndex = hasExtendedHeader ? 14 + extendedHeaderSize : 10;frmIndex < id3tag_size;){
						// Each frame needs a 10-byte header: a 4-byte ID, a 4-byte size and 2 flag
						// bytes, with the body starting at frmIndex + 10. Fewer than 10 remaining
						// bytes ends the walk.
						if( id3tag_size - frmIndex >= 10){
							// 残りのサイズが10byteより小さい場合は終了

							String tag_name = new String(Arrays.copyOfRange(id3tagBytes,frmIndex,frmIndex + 4 ));
							// The frame size is read as a plain 32-bit big-endian number, the
							// layout used by version 3 tags.
							StringBuilder frameSizeHex = new StringBuilder();
							frameSizeHex.append(String.format("%02x",id3tagBytes[frmIndex + 4]));
							frameSizeHex.append(String.format("%02x",id3tagBytes[frmIndex + 5]));
							frameSizeHex.append(String.format("%02x",id3tagBytes[frmIndex + 6]));
							frameSizeHex.append(String.format("%02x",id3tagBytes[frmIndex + 7]));
							DebugLog2.log("ok");
							try{
								// Eight hex digits above 7fffffff overflow Integer.parseInt. The
								// catch then leaves size_total at the previous frame's size, and
								// the bounds check below still screens that value.
								size_total = Integer.parseInt(frameSizeHex.toString(),16);
							}catch(Exception e){
								// 読めない場合は前のフレームサイズのまま
							}
							DebugLog2.log(String.valueOf(size_total));
							// フレームサイズが1以上でタグ内に収まる場合
							if(size_total >= 1 && size_total <= id3tag_size - frmIndex - 10){
								DebugLog2.log(tag_name);
								// Frame IDs are compared exactly, so each ID block below runs at
								// most once per frame and only for uppercase IDs.
								if(tag_name.equals("USLT")){
									DebugLog2.log("ok");
									// USLT body: an encoding byte, a 3-byte language, a descriptor
									// ended by a zero byte, then the lyrics. The search below
									// finds where the descriptor ends.
									boolean lyricSplit = false;
									int USLT_inI = 0;
									// USLT_inI advances until a zero byte is followed by a nonzero
									// one, starting at body offset 4; the bound keeps the search
									// inside the frame. Example: body 00 65 6e 67 00 48 69 stops
									// at USLT_inI 1, and encoding-0 text starts at body offset 5.
									while(lyricSplit == false && USLT_inI < size_total - 10 - 1 - 3){
										DebugLog2.log(String.valueOf(frmIndex+10+3+USLT_inI+3));
										USLT_inI++;
										DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex+10+1+3+USLT_inI-1]));
										DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex+10+1+3+USLT_inI]));
										if(String.format("%02x",id3tagBytes[frmIndex+10+1+3+USLT_inI - 1]).equals("00")){
											DebugLog2.log("ok");
											if(!String.format("%02x",id3tagBytes[frmIndex+10+1+3+USLT_inI]).equals("00")){
												DebugLog2.log("ok");
												lyricSplit = true;
											}
										}
									}

									// Without a zero-to-nonzero boundary, lyrics keeps its prior
									// value, which after the reset at the top of parseFile is
									// empty unless an earlier USLT frame set it.
									if(lyricSplit){
										switch((int)id3tagBytes[frmIndex + 10]){
											case 0x00: DebugLog2.log("ok");
												// Encoding-0 lyrics are dropped entirely under a ja
												// locale, unlike the text frames below, which decode
												// such text as Shift_JIS.
												if(language.equals("ja")){
													lyrics="";
												}else{
													lyrics = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1+3+USLT_inI,frmIndex+10+size_total),"ISO-8859-1");
												}
												break;
											case 0x01:{
												DebugLog2.log(String.valueOf(frmIndex+10+3+USLT_inI+3));
												DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex + 10+3+USLT_inI+3])
															+ String.format("%02x",id3tagBytes[frmIndex + 10+3+USLT_inI+3+1])
															+ String.format("%02x",id3tagBytes[frmIndex + 10+3+USLT_inI+3+2])
															+ String.format("%02x",id3tagBytes[frmIndex + 10+3+USLT_inI+3+3])
															+ String.format("%02x",id3tagBytes[frmIndex + 10+3+USLT_inI+3+4])
															+ String.format("%02x",id3tagBytes[frmIndex + 10+3+USLT_inI+3+5])
															+ String.format("%02x",id3tagBytes[frmIndex + 10+3+USLT_inI+3+6]) );
												// Skips ff fe pairs after the descriptor boundary.
												// Example: body 01 65 6e 67 ff fe 00 00 ff fe 48 00
												// stops the search at USLT_inI 4. The first check
												// then sees fe 48, so byteCount is 1, decoding
												// starts at body offset 10, and the result is H.
												int byteCount = 0;
												for(int in_i = 1;in_i < size_total;in_i++){
													DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex + 10+in_i]));
													// BOM(ff fe)を読み飛ばす
														if(String.format("%02x",id3tagBytes[frmIndex+10+1+3+USLT_inI + in_i]).equalsIgnoreCase("ff") && String.format("%02x",id3tagBytes[frmIndex+10+1+3+USLT_inI + in_i + 1]).equalsIgnoreCase("fe") ){
															in_i++;
														}else{
															byteCount = in_i;
															in_i = size_total;
														}
												}
												// The text is decoded only when the bytes up to the
												// frame end round-trip as UTF-16LE; otherwise lyrics
												// is cleared, so an odd byte count or a broken
												// surrogate empties the field.
												if(isValidUtf16Le(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1+3+USLT_inI+1+byteCount,frmIndex+10+size_total))){
													lyrics = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1+3+USLT_inI+1+byteCount,frmIndex+10+size_total),"UTF-16LE");
												}else{
													lyrics = "";
												}
												break;
											}case 0x02:
											{

												DebugLog2.log("ok");
												// Reads body bytes 1 and 2 as a possible byte order
												// mark; both branches then decode from two bytes
												// past the descriptor boundary.
												StringBuilder bomHex = new StringBuilder();
												bomHex.append(String.format("%02x",id3tagBytes[frmIndex + 10+1]));
												bomHex.append(String.format("%02x",id3tagBytes[frmIndex + 10+2]));
												if(!bomHex.toString().equals("feff") && !bomHex.toString().equals("fffe")){
													if(isValidUtf16Be(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1+3+USLT_inI+1+1,frmIndex+10+size_total))){
														lyrics = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1+3+USLT_inI+1+1,frmIndex+10+size_total),"UTF-16BE");
													}else{
														lyrics = "";
													}
												}else{
													if(isValidUtf16Be(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1+3+USLT_inI+1+1,frmIndex+10+size_total))){
														lyrics = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1+3+USLT_inI+1+1,frmIndex+10+size_total),"UTF-16BE");
													}else{
														lyrics = "";
													}
												}
												break;}
											case 0x03:
												DebugLog2.log("ok");
												// UTF-8 lyrics start at body offset 4 + USLT_inI,
												// the first nonzero byte after the descriptor's
												// terminator; invalid UTF-8 clears the field.
												if(isValidUtf8(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1+2+USLT_inI+1,frmIndex+10+size_total))){
													lyrics = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1+2+USLT_inI+1,frmIndex+10+size_total),"UTF-8");
												}else{
													lyrics = "";
												}
												break;
										}
									}

								}
								if(tag_name.equals("TIT2")){

									// The first body byte selects the text encoding: 0
									// single-byte, 1 UTF-16 with byte order mark, 2 UTF-16BE, 3
									// UTF-8. The int cast keeps the sign, so any other value,
									// including bytes of 0x80 or more, matches no case and leaves
									// the field unchanged.
									switch((int)id3tagBytes[frmIndex + 10]){
										case 0x00:
											// Single-byte text runs from body offset 1 to the
											// frame end, so any trailing terminator byte is still
											// in the string at this point.
											if(language.equals("ja")){
												title = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"SJIS");
											}else{
												title = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"ISO-8859-1");
											}
											break;

										case 0x01:{
											// Guards the BOM scan and the decode: the frame must
											// lie inside the buffer and hold more than 3 bytes,
											// room for the encoding byte, a 2-byte mark and some
											// text. Otherwise title keeps its value.
											if(frmIndex+10+size_total <= id3tagBytes.length && size_total > 3){
												int byteCount = 0;
												// Skips each leading ff fe pair and stops at the
												// first other pair; byteCount becomes the text's
												// body offset. Example: body 01 ff fe 41 00 finds ff
												// fe at offset 1, then 41 00 at offset 3, so
												// byteCount is 3 and the text decodes to A.
												for(int in_i = 1;in_i < size_total;in_i++){
													DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex + 10+in_i]));
													// BOM(ff fe)を読み飛ばす
													if(String.format("%02x",id3tagBytes[frmIndex+10+in_i]).equalsIgnoreCase("ff") && String.format("%02x",id3tagBytes[frmIndex+10 + in_i + 1]).equalsIgnoreCase("fe") ){
														in_i++;
													}else{
														byteCount = in_i;
														in_i = size_total;
													}
												}
												// Decoding is little-endian whatever mark was found;
												// bytes that fail the round-trip clear the title.
												if(isValidUtf16Le(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total))){
													title = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total),"UTF-16LE");
												}else{
													title = "";
												}
											}
											break;}
										case 0x02:
										{

											// Body bytes 1 and 2 are checked for either byte order
											// mark. When one is present, both bytes are skipped
											// and decoding starts at offset 3; otherwise it starts
											// at offset 1.
											StringBuilder bomHex = new StringBuilder();
											bomHex.append(String.format("%02x",id3tagBytes[frmIndex + 10+1]));
											bomHex.append(String.format("%02x",id3tagBytes[frmIndex + 10+2]));
											if(!bomHex.toString().equals("feff") && !bomHex.toString().equals("fffe")){
												if(isValidUtf16Be(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
													title = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-16BE");
												}else{
													title = "";
												}
											}else{
												if(isValidUtf16Be(Arrays.copyOfRange(id3tagBytes,frmIndex+10+3,frmIndex+10+size_total))){
													title = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+3,frmIndex+10+size_total),"UTF-16BE");
												}else{
													title = "";
												}
											}
											break;}
										case 0x03:
											// UTF-8 text runs from body offset 1 to the frame end
											// and must round-trip exactly; otherwise title is
											// cleared.
											if(isValidUtf8(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												title = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-8");
											}else{
												title = "";
											}
											break;
									}


								}
								// The artist frame is decoded like the title, with two
								// differences: encoding 1 only checks that the frame is longer
								// than 3 bytes, and encoding 2 decodes from offset 1 without
								// looking for a mark.
								if(tag_name.equals("TPE1")){
									switch((int)id3tagBytes[frmIndex + 10]){
										case 0x00:
											if(language.equals("ja")){
												artist = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"SJIS");
											}else{
												artist = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"ISO-8859-1");
											}
											break;

										case 0x01:{
											int byteCount = 0;
											for(int in_i = 1;in_i < size_total;in_i++){
												DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex + 10+in_i]));
												// BOM(ff fe)を読み飛ばす
												if(String.format("%02x",id3tagBytes[frmIndex+10+in_i]).equalsIgnoreCase("ff") && String.format("%02x",id3tagBytes[frmIndex+10 + in_i + 1]).equalsIgnoreCase("fe") ){
													in_i++;
												}else{
													byteCount = in_i;
													in_i = size_total;
												}
											}
											// A frame of 3 bytes or fewer has no room for a mark
											// and text, so artist is set empty.
											if(size_total > 3){
												if(isValidUtf16Le(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total))){
													artist = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total),"UTF-16LE");
												}else{
													artist = "";
												}
											}else{
												artist = "";
											}
											break;}
										case 0x02:
											if(isValidUtf16Be(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												artist = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-16BE");
											}else{
												artist = "";
											}
											break;
										case 0x03:
											if(isValidUtf8(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												artist = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-8");
											}else{
												artist = "";
											}
											break;
									}
								}
								// Album frame; it follows the same per-encoding rules as the
								// artist frame.
								if(tag_name.equals("TALB")){
									switch((int)id3tagBytes[frmIndex + 10]){
										case 0x00:
											DebugLog2.log("ok");
											if(language.equals("ja")){
												album = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"SJIS");
											}else{
												album = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"ISO-8859-1");
											}
											break;

										case 0x01:{
											DebugLog2.log("ok");
											int byteCount = 0;
											for(int in_i = 1;in_i < size_total;in_i++){
												DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex + 10+in_i]));
												// BOM(ff fe)を読み飛ばす
												if(String.format("%02x",id3tagBytes[frmIndex+10+in_i]).equalsIgnoreCase("ff") && String.format("%02x",id3tagBytes[frmIndex+10 + in_i + 1]).equalsIgnoreCase("fe") ){
													in_i++;
												}else{
													byteCount = in_i;
													in_i = size_total;
												}
											}
											if(size_total > 3){
												if(isValidUtf16Le(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total))){
													DebugLog2.log("ok");
													album = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total),"UTF-16LE");
												}else{
													DebugLog2.log("ok");
													album = "";
												}
											}else{
												DebugLog2.log("ok");
												album = "";
											}
											break;}
										case 0x02:
											if(isValidUtf16Be(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												album = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-16BE");
											}else{
												album = "";
											}
											break;
										case 0x03:
											if(isValidUtf8(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												album = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-8");
											}else{
												album = "";
											}
											break;
									}
								}
								// Album artist frame, decoded by the same rules as the artist
								// frame.
								if(tag_name.equals("TPE2")){
									switch((int)id3tagBytes[frmIndex + 10]){
										case 0x00:
											if(language.equals("ja")){
												albumArtist = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"SJIS");
											}else{
												albumArtist = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"ISO-8859-1");
											}
											break;

										case 0x01:{
											int byteCount = 0;
											for(int in_i = 1;in_i < size_total;in_i++){
												DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex + 10+in_i]));
												// BOM(ff fe)を読み飛ばす
												if(String.format("%02x",id3tagBytes[frmIndex+10+in_i]).equalsIgnoreCase("ff") && String.format("%02x",id3tagBytes[frmIndex+10 + in_i + 1]).equalsIgnoreCase("fe") ){
													in_i++;
												}else{
													byteCount = in_i;
													in_i = size_total;
												}
											}
											if(size_total > 3){
												if(isValidUtf16Le(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total))){
													albumArtist = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total),"UTF-16LE");
												}else{
													albumArtist = "";
												}
											}else{
												albumArtist = "";
											}
											break;}
										case 0x02:
											if(isValidUtf16Be(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												albumArtist = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-16BE");
											}else{
												albumArtist = "";
											}
											break;
										case 0x03:
											if(isValidUtf8(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												albumArtist = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-8");
											}else{
												albumArtist = "";
											}
											break;
									}
								}
								// Genre text is stored as written in the frame, so a numeric or
								// parenthesised genre reference is not mapped to a name here.
								if(tag_name.equals("TCON")){
									DebugLog.log("ok");
									switch((int)id3tagBytes[frmIndex + 10]){
										case 0x00:
											if(language.equals("ja")){
												genre = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"SJIS");
											}else{
												genre = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"ISO-8859-1");
											}
											break;

										case 0x01:{
											int byteCount = 0;
											for(int in_i = 1;in_i < size_total;in_i++){
												DebugLog.log(String.format("%02x",id3tagBytes[frmIndex + 10+in_i]));
												// BOM(ff fe)を読み飛ばす
												if(String.format("%02x",id3tagBytes[frmIndex+10+in_i]).equalsIgnoreCase("ff") && String.format("%02x",id3tagBytes[frmIndex+10 + in_i + 1]).equalsIgnoreCase("fe") ){
													in_i++;
												}else{
													byteCount = in_i;
													in_i = size_total;
												}
											}
											if(size_total > 3){
												if(isValidUtf16Le(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total))){
													genre = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total),"UTF-16LE");
												}else{
													genre = "";
												}
											}else{
												genre = "";
											}
											break;}
										case 0x02:
											if(isValidUtf16Be(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												genre = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-16BE");
											}else{
												genre = "";
											}
											break;
										case 0x03:
											if(isValidUtf8(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												DebugLog.log("ok");
												genre = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-8");
											}else{
												DebugLog.log("ok");
												genre = "";
											}
											break;
									}
								}
								// Year frame; on the ID3 path only this frame ID sets year.
								if(tag_name.equals("TYER")){
									switch((int)id3tagBytes[frmIndex + 10]){
										case 0x00:
											if(language.equals("ja")){
												year = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"SJIS");
											}else{
												year = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"ISO-8859-1");
											}
											break;

										case 0x01:{
											int byteCount = 0;
											for(int in_i = 1;in_i < size_total;in_i++){
												DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex + 10+in_i]));
												// BOM(ff fe)を読み飛ばす
												if(String.format("%02x",id3tagBytes[frmIndex+10+in_i]).equalsIgnoreCase("ff") && String.format("%02x",id3tagBytes[frmIndex+10 + in_i + 1]).equalsIgnoreCase("fe") ){
													in_i++;
												}else{
													byteCount = in_i;
													in_i = size_total;
												}
											}
											if(size_total > 3){
												if(isValidUtf16Le(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total))){
													year = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total),"UTF-16LE");
												}else{
													year = "";
												}
											}else{
												year = "";
											}
											break;}
										case 0x02:
											if(isValidUtf16Be(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												year = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-16BE");
											}else{
												year = "";
											}
											break;
										case 0x03:
											if(isValidUtf8(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												year = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-8");
											}else{
												year = "";
											}
											break;
									}
								}
								// Track frame text is kept as written, for example 3/12, with no
								// numeric parsing.
								if(tag_name.equals("TRCK")){
									switch((int)id3tagBytes[frmIndex + 10]){
										case 0x00:
											if(language.equals("ja")){
												track = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"SJIS");
											}else{
												track = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"ISO-8859-1");
											}
											break;

										case 0x01:{
											int byteCount = 0;
											for(int in_i = 1;in_i < size_total;in_i++){
												DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex + 10+in_i]));
												// BOM(ff fe)を読み飛ばす
												if(String.format("%02x",id3tagBytes[frmIndex+10+in_i]).equalsIgnoreCase("ff") && String.format("%02x",id3tagBytes[frmIndex+10 + in_i + 1]).equalsIgnoreCase("fe") ){
													in_i++;
												}else{
													byteCount = in_i;
													in_i = size_total;
												}
											}
											if(size_total > 3){
												if(isValidUtf16Le(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total))){
													track = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total),"UTF-16LE");
												}else{
													track = "";
												}
											}else{
												track = "";
											}
											break;}
										case 0x02:
											if(isValidUtf16Be(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												track = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-16BE");
											}else{
												track = "";
											}
											break;
										case 0x03:
											if(isValidUtf8(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												track = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-8");
											}else{
												track = "";
											}
											break;
									}
								}
								// Disc position frame, kept as text like the track.
								if(tag_name.equals("TPOS")){
									switch((int)id3tagBytes[frmIndex + 10]){
										case 0x00:
											if(language.equals("ja")){
												disc_position = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"SJIS");
											}else{
												disc_position = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"ISO-8859-1");
											}
											break;
										case 0x01:{
											int byteCount = 0;
											for(int in_i = 1;in_i < size_total;in_i++){
												DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex + 10+in_i]));

												if(String.format("%02x",id3tagBytes[frmIndex+10+in_i]).equalsIgnoreCase("ff") && String.format("%02x",id3tagBytes[frmIndex+10 + in_i + 1]).equalsIgnoreCase("fe") ){
													in_i++;
												}else{
													byteCount = in_i;
													in_i = size_total;
												}
											}
											if(size_total > 3){
												if(isValidUtf16Le(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total))){
													disc_position = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total),"UTF-16LE");
												}else{
													disc_position = "";
												}
											}else{
												disc_position = "";
											}
											break;}
										case 0x02:
											if(isValidUtf16Be(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												disc_position = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-16BE");
											}else{
												disc_position = "";
											}
											break;
										case 0x03:
											if(isValidUtf8(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												disc_position = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-8");
											}else{
												disc_position = "";
											}
											break;
									}
								}
								// Title sort-order frame, decoded by the same rules as the artist
								// frame.
								if(tag_name.equals("TSOT")){
									switch((int)id3tagBytes[frmIndex + 10]){
										case 0x00:
											if(language.equals("ja")){
												title_sort = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"SJIS");
											}else{
												title_sort = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"ISO-8859-1");
											}
											break;

										case 0x01:{
											int byteCount = 0;
											for(int in_i = 1;in_i < size_total;in_i++){
												DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex + 10+in_i]));
												// BOM(ff fe)を読み飛ばす
												if(String.format("%02x",id3tagBytes[frmIndex+10+in_i]).equalsIgnoreCase("ff") && String.format("%02x",id3tagBytes[frmIndex+10 + in_i + 1]).equalsIgnoreCase("fe") ){
													in_i++;
												}else{
													byteCount = in_i;
													in_i = size_total;
												}
											}
											if(size_total > 3){
												if(isValidUtf16Le(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total))){
													title_sort = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total),"UTF-16LE");
												}else{
													title_sort = "";
												}
											}else{
												title_sort = "";
											}
											break;}
										case 0x02:
											if(isValidUtf16Be(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												title_sort = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-16BE");
											}else{
												title_sort = "";
											}
											break;
										case 0x03:
											if(isValidUtf8(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												title_sort = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-8");
											}else{
												title_sort = "";
											}
											break;
									}
								}
								// Artist sort-order frame, same rules.
								if(tag_name.equals("TSOP")){
									switch((int)id3tagBytes[frmIndex + 10]){
										case 0x00:
											if(language.equals("ja")){
												artist_sort = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"SJIS");
											}else{
												artist_sort = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"ISO-8859-1");
											}
											break;
										case 0x01:{
											int byteCount = 0;
											for(int in_i = 1;in_i < size_total;in_i++){
												DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex + 10+in_i]));
												// BOM(ff fe)を読み飛ばす
												if(String.format("%02x",id3tagBytes[frmIndex+10+in_i]).equalsIgnoreCase("ff") && String.format("%02x",id3tagBytes[frmIndex+10 + in_i + 1]).equalsIgnoreCase("fe") ){
													in_i++;
												}else{
													byteCount = in_i;
													in_i = size_total;
												}
											}
											if(size_total > 3){
												if(isValidUtf16Le(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total))){
													artist_sort = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total),"UTF-16LE");
												}else{
													artist_sort = "";
												}
											}else{
												artist_sort = "";
											}
											break;}
										case 0x02:
											if(isValidUtf16Be(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												artist_sort = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-16BE");
											}else{
												artist_sort = "";
											}
											break;
										case 0x03:
											if(isValidUtf8(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												artist_sort = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-8");
											}else{
												artist_sort = "";
											}
											break;
									}
								}
								// Album sort-order frame, same rules.
								if(tag_name.equals("TSOA")){
									switch((int)id3tagBytes[frmIndex + 10]){
										case 0x00:
											if(language.equals("ja")){
												album_sort = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"SJIS");
											}else{
												album_sort = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"ISO-8859-1");
											}
											break;
										case 0x01:{
											int byteCount = 0;
											for(int in_i = 1;in_i < size_total;in_i++){
												DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex + 10+in_i]));
												// BOM(ff fe)を読み飛ばす
												if(String.format("%02x",id3tagBytes[frmIndex+10+in_i]).equalsIgnoreCase("ff") && String.format("%02x",id3tagBytes[frmIndex+10 + in_i + 1]).equalsIgnoreCase("fe") ){
													in_i++;
												}else{
													byteCount = in_i;
													in_i = size_total;
												}
											}
											if(size_total > 3){
												if(isValidUtf16Le(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total))){
													album_sort = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total),"UTF-16LE");
												}else{
													album_sort = "";
												}
											}else{
												album_sort = "";
											}
											break;}
										case 0x02:
											if(isValidUtf16Be(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												album_sort = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-16BE");
											}else{
												album_sort = "";
											}
											break;
										case 0x03:
											if(isValidUtf8(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												album_sort = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-8");
											}else{
												album_sort = "";
											}
											break;
									}
								}
								// Composer frame, same rules.
								if(tag_name.equals("TCOM")){
									switch((int)id3tagBytes[frmIndex + 10]){
										case 0x00:
											if(language.equals("ja")){
												composer = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"SJIS");
											}else{
												composer = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"ISO-8859-1");
											}
											break;
										case 0x01:{
											int byteCount = 0;
											for(int in_i = 1;in_i < size_total;in_i++){
												DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex + 10+in_i]));
												// BOM(ff fe)を読み飛ばす
												if(String.format("%02x",id3tagBytes[frmIndex+10+in_i]).equalsIgnoreCase("ff") && String.format("%02x",id3tagBytes[frmIndex+10 + in_i + 1]).equalsIgnoreCase("fe") ){
													in_i++;
												}else{
													byteCount = in_i;
													in_i = size_total;
												}
											}
											if(size_total > 3){
												if(isValidUtf16Le(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total))){
													composer = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total),"UTF-16LE");
												}else{
													composer = "";
												}
											}else{
												composer = "";
											}
											break;}
										case 0x02:
											if(isValidUtf16Be(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												composer = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-16BE");
											}else{

												composer = "";
											}
											break;
										case 0x03:
											if(isValidUtf8(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												composer = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-8");
											}else{
												composer = "";
											}
											break;
									}
								}
								// Lyricist frame. Its case labels are written as byte casts but
								// compare the same int values 0 to 3 as the other switches.
								if(tag_name.equals("TEXT")){
									DebugLog2.log(String.valueOf(id3tagBytes[frmIndex + 10]));
									DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex + 10]));
									switch((int)id3tagBytes[frmIndex + 10]){
										case (byte)0x00:
											if(language.equals("ja")){
												lyricist = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"SJIS");
											}else{
												lyricist = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"ISO-8859-1");
											}
											break;
										case (byte)0x01:{
											int byteCount = 0;
											for(int in_i = 1;in_i < size_total;in_i++){
												DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex + 10+in_i]));
												// BOM(ff fe)を読み飛ばす
												if(String.format("%02x",id3tagBytes[frmIndex+10+in_i]).equalsIgnoreCase("ff") && String.format("%02x",id3tagBytes[frmIndex+10 + in_i + 1]).equalsIgnoreCase("fe") ){
													in_i++;
												}else{
													byteCount = in_i;
													in_i = size_total;
												}
											}
											if(size_total > 3){
												if(isValidUtf16Le(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total))){
													lyricist = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+byteCount,frmIndex+10+size_total),"UTF-16LE");
												}else{
													lyricist = "";
												}
											}else{
												lyricist = "";
											}
											break;}
										case (byte)0x02:
											if(isValidUtf16Be(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												lyricist = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-16BE");
											}else{
												lyricist = "";
											}
											break;
										case (byte)0x03:
											if(isValidUtf8(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total))){
												lyricist = new String(Arrays.copyOfRange(id3tagBytes,frmIndex+10+1,frmIndex+10+size_total),"UTF-8");
											}else{
												lyricist = "";
											}
											break;
									}
								}
								// The rating byte is widened from signed to 0..255 and bucketed
								// into 1 to 5.
								if(tag_name.equals("POPM")){

									// 最後のバイトが評価値
									DebugLog2.log(String.valueOf(id3tagBytes[frmIndex + 10+size_total - 1]));

									DebugLog2.log(String.format("%02x",id3tagBytes[frmIndex + 10+size_total - 1]));
									// Java bytes are signed, so adding 256 to a negative value
									// restores 0..255; for example, -60 becomes 196.
									int ratingByte = 0;
									if(id3tagBytes[frmIndex + 10+size_total - 1]>=0){
										ratingByte = id3tagBytes[frmIndex + 10+size_total - 1];
									}else{
										ratingByte = id3tagBytes[frmIndex + 10+size_total - 1] + 256;
									}
									// Buckets: 0–31 gives 1, 32–95 gives 2, 96–159 gives 3,
									// 160–223 gives 4, 224–255 gives 5. The example 196 lands in
									// 160–223 and yields 4; a zero byte yields 1, not 0.
									if(ratingByte < 32){
										DebugLog2.log(String.valueOf(id3tagBytes[frmIndex + 10+size_total - 1]));
										DebugLog2.log(String.valueOf(ratingByte));
										rating=1;
									}
									if(ratingByte >= 32 && ratingByte < 96){
										DebugLog2.log(String.valueOf(id3tagBytes[frmIndex + 10+size_total - 1]));
										rating=2;
									}
									if(ratingByte >= 96 && ratingByte < 160){
										DebugLog2.log(String.valueOf(id3tagBytes[frmIndex + 10+size_total - 1]));
										rating=3;
									}
									if(ratingByte >= 160 && ratingByte < 224){
										DebugLog2.log(String.valueOf(id3tagBytes[frmIndex + 10+size_total - 1]));
										rating=4;
									}
									if(ratingByte >= 224){
										DebugLog2.log(String.valueOf(id3tagBytes[frmIndex + 10+size_total - 1]));
										rating=5;
									}
								}

								// Moves past the 10-byte header and the body to the next frame's
								// ID.
								frmIndex= 10+ frmIndex + size_total;
							}else{
								// A size of 0, or one that overruns the tag, ends the walk, and
								// any frames after it are ignored.
								frmIndex = id3tag_size;
							}

						}else{
							frmIndex = id3tag_size;
						}

						DebugLog2.log("ok");
					}
					// The tag length including its header, for example 267 for size bytes 00 00 02
					// 01.
					headSize = id3tag_size;
				}
				else{
					DebugLog2.log("ok");

					// Reached for ID3 versions 02 and 04 and for every non-ID3 file. This test
					// sends files with no ID3, MP4, FLAC or ASF marker into the search for a
					// header-less tag or leading bytes to skip.
					if(!headerFirst3letter.equalsIgnoreCase("ID3") && !headerSecond4letter.equalsIgnoreCase("ftyp") && !headerFirst4letter.equalsIgnoreCase("flac") && !headerFirst16hex.equalsIgnoreCase("3026B2758E66CF11A6D900AA0062CE6C")){
						// Keeps the first three of the four hex digits: bytes ff fb give fff, and
						// ff e3 give ffe.
						String headerFirst3hex = headerFirst2hex.substring(0,3);
						DebugLog2.log(headerFirst3hex);
						DebugLog2.log(headerFirst4letter);
						// フレーム同期またはRIFF/XING/VBRIで始まらない場合
						if(!headerFirst3hex.equalsIgnoreCase("FFF") && !headerFirst3hex.equalsIgnoreCase("FFE") && !headerFirst4letter.equalsIgnoreCase("RIFF") && !headerFirst4letter.equalsIgnoreCase("XING") && !headerFirst4letter.equalsIgnoreCase("VBRI")){
							headSize = -1;
							// 11バイト目以降がフレームIDかどうか
							if(headerVersionNumber.equals("02")){
								// With version byte 02, bytes 10 to 12 are tested against
								// three-letter frame IDs. A match means the first 10 bytes are
								// treated as an ID3 header even though they do not spell ID3.
								String frameId = new String(Arrays.copyOfRange(tagBytesTmp,0,3));
								DebugLog2.log(frameId);
								if(frameId.equalsIgnoreCase("CRA") || frameId.equalsIgnoreCase("CRM") || frameId.equalsIgnoreCase("PIC") || frameId.equalsIgnoreCase("COM") || frameId.equalsIgnoreCase("EQU") || frameId.equalsIgnoreCase("ETC") || frameId.equalsIgnoreCase("GEO") || frameId.equalsIgnoreCase("IPL") || frameId.equalsIgnoreCase("LNK") || frameId.equalsIgnoreCase("MCI") || frameId.equalsIgnoreCase("MLL") || frameId.equalsIgnoreCase("CNT") || frameId.equalsIgnoreCase("POP") || frameId.equalsIgnoreCase("BUF") || frameId.equalsIgnoreCase("RVA") || frameId.equalsIgnoreCase("REV") || frameId.equalsIgnoreCase("SLT") || frameId.equalsIgnoreCase("STC") || frameId.equalsIgnoreCase("TAL") || frameId.equalsIgnoreCase("TBP") || frameId.equalsIgnoreCase("TCM") || frameId.equalsIgnoreCase("TCO") || frameId.equalsIgnoreCase("TCR") || frameId.equalsIgnoreCase("TDA") || frameId.equalsIgnoreCase("TDY") || frameId.equalsIgnoreCase("TOR") || frameId.equalsIgnoreCase("TRD") || frameId.equalsIgnoreCase("TYE") || frameId.equalsIgnoreCase("TEN") || frameId.equalsIgnoreCase("TXT") || frameId.equalsIgnoreCase("TFT") || frameId.equalsIgnoreCase("TIM") || frameId.equalsIgnoreCase("TT1") || frameId.equalsIgnoreCase("TT2") || frameId.equalsIgnoreCase("TT3") || frameId.equalsIgnoreCase("TKE") || frameId.equalsIgnoreCase("TLA") || frameId.equalsIgnoreCase("TLE") || frameId.equalsIgnoreCase("TMT") || frameId.equalsIgnoreCase("TOT") || frameId.equalsIgnoreCase("TOF") || frameId.equalsIgnoreCase("TOL") || frameId.equalsIgnoreCase("TOA") || frameId.equalsIgnoreCase("TP1") || frameId.equalsIgnoreCase("TP2") || frameId.equalsIgnoreCase("TP3") || frameId.equalsIgnoreCase("TP4") || frameId.equalsIgnoreCase("TPA") || frameId.equalsIgnoreCase("TPB") || frameId.equalsIgnoreCase("TRK") || frameId.equalsIgnoreCase("TSI") || frameId.equalsIgnoreCase("TRC") || frameId.equalsIgnoreCase("TSS") || frameId.equalsIgnoreCase("TXX") || frameId.equalsIgnoreCase("UFI") || frameId.equalsIgnoreCase("ULT") || frameId.equalsIgnoreCase("WCM") || frameId.equalsIgnoreCase("WCP") || frameId.equalsIgnoreCase("WAF") || frameId.equalsIgnoreCase("WAR") || frameId.equalsIgnoreCase("WAS") || frameId.equalsIgnoreCase("WPB") || frameId.equalsIgnoreCase("WXX")){
									// 2 is a temporary marker meaning a frame ID was found; it is
									// replaced by the real tag size below.
									headSize = 2;
								}
							}
							if(headerVersionNumber.equals("03")){
								// Version bytes 03 and 04 use four-letter IDs in bytes 10 to 13,
								// each tested against its own list.
								String frameId = new String(Arrays.copyOfRange(tagBytesTmp,0,4));
								DebugLog2.log(frameId);
								if(frameId.equalsIgnoreCase("AENC") || frameId.equalsIgnoreCase("APIC") || frameId.equalsIgnoreCase("COMM") || frameId.equalsIgnoreCase("COMR") || frameId.equalsIgnoreCase("ENCR") || frameId.equalsIgnoreCase("EQUA") || frameId.equalsIgnoreCase("ETCO") || frameId.equalsIgnoreCase("GEOB") || frameId.equalsIgnoreCase("GRID") || frameId.equalsIgnoreCase("IPLS") || frameId.equalsIgnoreCase("LINK") || frameId.equalsIgnoreCase("MCDI") || frameId.equalsIgnoreCase("MLLT") || frameId.equalsIgnoreCase("OWNE") || frameId.equalsIgnoreCase("PRIV") || frameId.equalsIgnoreCase("PCNT") || frameId.equalsIgnoreCase("POPM") || frameId.equalsIgnoreCase("POSS") || frameId.equalsIgnoreCase("RBUF") || frameId.equalsIgnoreCase("RVAD") || frameId.equalsIgnoreCase("RVRB") || frameId.equalsIgnoreCase("SYLT") || frameId.equalsIgnoreCase("SYTC") || frameId.equalsIgnoreCase("TALB") || frameId.equalsIgnoreCase("TBPM") || frameId.equalsIgnoreCase("TCOM") || frameId.equalsIgnoreCase("TCON") || frameId.equalsIgnoreCase("TCOP") || frameId.equalsIgnoreCase("TDAT") || frameId.equalsIgnoreCase("TDLY") || frameId.equalsIgnoreCase("TORY") || frameId.equalsIgnoreCase("TRDA") || frameId.equalsIgnoreCase("TYER") || frameId.equalsIgnoreCase("TENC") || frameId.equalsIgnoreCase("TEXT") || frameId.equalsIgnoreCase("TFLT") || frameId.equalsIgnoreCase("TIME") || frameId.equalsIgnoreCase("TIT1") || frameId.equalsIgnoreCase("TIT2") || frameId.equalsIgnoreCase("TIT3") || frameId.equalsIgnoreCase("TKEY") || frameId.equalsIgnoreCase("TLAN") || frameId.equalsIgnoreCase("TLEN") || frameId.equalsIgnoreCase("TMED") || frameId.equalsIgnoreCase("TOAL") || frameId.equalsIgnoreCase("TOFN") || frameId.equalsIgnoreCase("TOLY") || frameId.equalsIgnoreCase("TOPE") || frameId.equalsIgnoreCase("TOWN") || frameId.equalsIgnoreCase("TPE1") || frameId.equalsIgnoreCase("TPE2") || frameId.equalsIgnoreCase("TPE3") || frameId.equalsIgnoreCase("TPE4") || frameId.equalsIgnoreCase("TPOS") || frameId.equalsIgnoreCase("TPUB") || frameId.equalsIgnoreCase("TRCK") || frameId.equalsIgnoreCase("TRSN") || frameId.equalsIgnoreCase("TRSO") || frameId.equalsIgnoreCase("TSIZ") || frameId.equalsIgnoreCase("TSRC") || frameId.equalsIgnoreCase("TSSE") || frameId.equalsIgnoreCase("TXXX") || frameId.equalsIgnoreCase("UFID") || frameId.equalsIgnoreCase("USER") || frameId.equalsIgnoreCase("USLT") || frameId.equalsIgnoreCase("WCOM") || frameId.equalsIgnoreCase("WCOP") || frameId.equalsIgnoreCase("WOAF") || frameId.equalsIgnoreCase("WOAR") || frameId.equalsIgnoreCase("WAOS") || frameId.equalsIgnoreCase("WORS") || frameId.equalsIgnoreCase("WPAY") || frameId.equalsIgnoreCase("WPUB") || frameId.equalsIgnoreCase("WXXX")){
									headSize = 2;
								}
							}
							if(headerVersionNumber.equals("04")){
								String frameId = new String(Arrays.copyOfRange(tagBytesTmp,0,4));
								DebugLog2.log(frameId);
								if(frameId.equalsIgnoreCase("AENC") || frameId.equalsIgnoreCase("APIC") || frameId.equalsIgnoreCase("ASPI") || frameId.equalsIgnoreCase("COMM") || frameId.equalsIgnoreCase("COMR") || frameId.equalsIgnoreCase("ENCR") || frameId.equalsIgnoreCase("EQU2") || frameId.equalsIgnoreCase("ETCO") || frameId.equalsIgnoreCase("GEOB") || frameId.equalsIgnoreCase("GRID") || frameId.equalsIgnoreCase("LINK") || frameId.equalsIgnoreCase("MCDI") || frameId.equalsIgnoreCase("MLLT") || frameId.equalsIgnoreCase("OWNE") || frameId.equalsIgnoreCase("PRIV") || frameId.equalsIgnoreCase("PCNT") || frameId.equalsIgnoreCase("POPM") || frameId.equalsIgnoreCase("POSS") || frameId.equalsIgnoreCase("RBUF") || frameId.equalsIgnoreCase("RVA2") || frameId.equalsIgnoreCase("RVRB") || frameId.equalsIgnoreCase("SEEK") || frameId.equalsIgnoreCase("SIGN") || frameId.equalsIgnoreCase("SYLT") || frameId.equalsIgnoreCase("SYTC") || frameId.equalsIgnoreCase("TALB") || frameId.equalsIgnoreCase("TBPM") || frameId.equalsIgnoreCase("TCOM") || frameId.equalsIgnoreCase("TCON") || frameId.equalsIgnoreCase("TCOP") || frameId.equalsIgnoreCase("TDEN") || frameId.equalsIgnoreCase("TDLY") || frameId.equalsIgnoreCase("TDOR") || frameId.equalsIgnoreCase("TDRC") || frameId.equalsIgnoreCase("TDRL") || frameId.equalsIgnoreCase("TDTG") || frameId.equalsIgnoreCase("TENC") || frameId.equalsIgnoreCase("TEXT") || frameId.equalsIgnoreCase("TFLT") || frameId.equalsIgnoreCase("TIPL") || frameId.equalsIgnoreCase("TIT1") || frameId.equalsIgnoreCase("TIT2") || frameId.equalsIgnoreCase("TIT3") || frameId.equalsIgnoreCase("TKEY") || frameId.equalsIgnoreCase("TLAN") || frameId.equalsIgnoreCase("TLEN") || frameId.equalsIgnoreCase("TMCL") || frameId.equalsIgnoreCase("TMED") || frameId.equalsIgnoreCase("TMOO") || frameId.equalsIgnoreCase("TOAL") || frameId.equalsIgnoreCase("TOFN") || frameId.equalsIgnoreCase("TOLY") || frameId.equalsIgnoreCase("TOPE") || frameId.equalsIgnoreCase("TOWN") || frameId.equalsIgnoreCase("TPE1") || frameId.equalsIgnoreCase("TPE2") || frameId.equalsIgnoreCase("TPE3") || frameId.equalsIgnoreCase("TPE4") || frameId.equalsIgnoreCase("TPOS") || frameId.equalsIgnoreCase("TPRO") || frameId.equalsIgnoreCase("TPUB") || frameId.equalsIgnoreCase("TRCK") || frameId.equalsIgnoreCase("TRSN") || frameId.equalsIgnoreCase("TRSO") || frameId.equalsIgnoreCase("TSOA") || frameId.equalsIgnoreCase("TSOP") || frameId.equalsIgnoreCase("TSOT") || frameId.equalsIgnoreCase("TSRC") || frameId.equalsIgnoreCase("TSSE") || frameId.equalsIgnoreCase("TSST") || frameId.equalsIgnoreCase("TXXX") || frameId.equalsIgnoreCase("UFID") || frameId.equalsIgnoreCase("USER") || frameId.equalsIgnoreCase("USLT") || frameId.equalsIgnoreCase("WCOM") || frameId.equalsIgnoreCase("WCOP") || frameId.equalsIgnoreCase("WOAF") || frameId.equalsIgnoreCase("WOAR") || frameId.equalsIgnoreCase("WAOS") || frameId.equalsIgnoreCase("WORS") || frameId.equalsIgnoreCase("WPAY") || frameId.equalsIgnoreCase("WPUB") || frameId.equalsIgnoreCase("WXXX")){
									headSize = 2;
								}
							}
							DebugLog2.log(String.valueOf(headSize));
							// Recomputes the size exactly as the main ID3 path does, from the
							// flags byte and the synchsafe bytes 6 to 9.
							if(headSize == 2){
								StringBuilder headerFirst10byte = new StringBuilder();
								StringBuilder frame_size_total = new StringBuilder();
								boolean hasExtendedHeader = false;

								for(int i = 0;i < 10;i++){
									DebugLog2.log("ok");
									headerFirst10byte.append(String.format("%02x",tagBytesid3[i]));
									DebugLog2.log("ok");
									if(i == 5){
										String toBinaryStr = String.format("%8s", Integer.toBinaryString(Integer.parseInt(String.format("%02x",tagBytesid3[i]),16))).replace(' ', '0');
										DebugLog2.log(toBinaryStr);
										if(toBinaryStr.startsWith("11") || toBinaryStr.startsWith("01")){
											DebugLog2.log(toBinaryStr);
											DebugLog2.log("ok");
											hasExtendedHeader = true;
										}
									}

									DebugLog2.log("ok");
									if(i >= 6 && i <= 9){
										String toBinaryStr = Integer.toBinaryString(tagBytesid3[i]);
										DebugLog2.log(String.format("%02x",tagBytesid3[i]));
										DebugLog2.log(toBinaryStr);
										if(i != 6){
											// 7bitのうち頭につけるゼロを格納
											switch(toBinaryStr.length()){
												case 1: frame_size_total.append("000000");break;
												case 2: frame_size_total.append("00000");break;
												case 3: frame_size_total.append("0000");break;
												case 4: frame_size_total.append("000");break;
												case 5: frame_size_total.append("00");break;
												case 6: frame_size_total.append("0");break;
											}
										}
										frame_size_total.append(toBinaryStr);
									}
								}

								if(hasExtendedHeader){
									DebugLog2.log("ok");
									extendedHeaderSize = Integer.parseInt(String.format("%02x",tagBytesTmp[0]) + String.format("%02x",tagBytesTmp[1]) + String.format("%02x",tagBytesTmp[2]) + String.format("%02x",tagBytesTmp[3]),16);
								}
								// The tag size plus the 10 header bytes, measured from offset 0.
								headSize = (Integer.parseInt(frame_size_total.toString(),2) + 10);
								DebugLog2.log(String.valueOf(headSize));
							}else{
								DebugLog2.log(headerFirst5letter);
								// Counts the leading bytes skipped before a header; it stays 0
								// unless the scan below finds its marker.
								int skipCount = 0;
								// Files that begin with the text array are scanned, up to 5000
								// bytes, for the pair 7d 0a, after which a real header is
								// expected.
								if(headerFirst5letter.equalsIgnoreCase("array")){
									byte[] oneByte = new byte[1];
									String prevHex = "";
									String currentHex = "";
									// "7d 0a"が現れるまで読み進める
									for(int i = 0;i < 5000;i++){
										// The stream was reopened at offset 0 and nothing has been
										// read on this branch, so i equals the file offset of the
										// byte just read.
										fis.read(oneByte);
										if(currentHex != null){
											prevHex = currentHex;
										}
										currentHex = String.format("%02x",oneByte[0]);
										DebugLog2.log(prevHex + " " + currentHex);
										// On 7d 0a, skipCount becomes the offset of the 0a byte
										// and i is pushed to 5000 to leave the loop; without a
										// match, headSize stays -1.
										if(prevHex != null && prevHex.equalsIgnoreCase("7d") && currentHex != null && currentHex.equalsIgnoreCase("0a")){
											headSize = 2;
											skipCount = i;
											i = 5000;
										}
										DebugLog2.log("ok");
									}
									DebugLog2.log("ok");
									StringBuilder headerFirst10byte = new StringBuilder();
									StringBuilder frame_size_total = new StringBuilder();
									boolean hasExtendedHeader = false;
									DebugLog2.log("ok");
									// The ten bytes right after 0a are tested for an ID3 header or
									// an audio marker.
									fis.read(tagBytesid3);
									String nextFirst3letter = new String(Arrays.copyOfRange(tagBytesid3,0,3));
									String nextFirst4hex = String.format("%02x",tagBytesid3[0]) + String.format("%02x",tagBytesid3[1]) + String.format("%02x",tagBytesid3[2]) + String.format("%02x",tagBytesid3[3]);
									String nextFirst4letter = new String(Arrays.copyOfRange(tagBytesid3,0,4));
									String nextFirst3hex = nextFirst4hex.substring(0,3);
									DebugLog2.log(nextFirst3letter);
									DebugLog2.log(nextFirst3hex);
									DebugLog2.log(nextFirst4letter);
									if(nextFirst3letter.equalsIgnoreCase("ID3")){
										DebugLog2.log("ok");
										for(int i = 0;i < 10;i++){
											DebugLog2.log("ok");
											headerFirst10byte.append(String.format("%02x",tagBytesid3[i]));
											DebugLog2.log("ok");
											if(i == 5){
												String toBinaryStr = String.format("%8s", Integer.toBinaryString(Integer.parseInt(String.format("%02x",tagBytesid3[i]),16))).replace(' ', '0');
												DebugLog2.log(toBinaryStr);
												if(toBinaryStr.startsWith("11") || toBinaryStr.startsWith("01")){
													DebugLog2.log(toBinaryStr);
													DebugLog2.log("ok");
													hasExtendedHeader = true;
												}
											}

											DebugLog2.log("ok");
											if(i >= 6 && i <= 9){
												String toBinaryStr = Integer.toBinaryString(tagBytesid3[i]);
												DebugLog2.log(String.format("%02x",tagBytesid3[i]));
												DebugLog2.log(toBinaryStr);
												if(i != 6){
													// 7bitのうち頭につけるゼロを格納
													switch(toBinaryStr.length()){
														case 1: frame_size_total.append("000000");break;
														case 2: frame_size_total.append("00000");break;
														case 3: frame_size_total.append("0000");break;
														case 4: frame_size_total.append("000");break;
														case 5: frame_size_total.append("00");break;
														case 6: frame_size_total.append("0");break;
													}
												}
												frame_size_total.append(toBinaryStr);
											}
										}
										int nextExtendedHeaderSize = 0;
										if(hasExtendedHeader){
											DebugLog2.log("ok");
											fis.read(tagBytesTmp);
											nextExtendedHeaderSize = Integer.parseInt(String.format("%02x",tagBytesTmp[0]) + String.format("%02x",tagBytesTmp[1]) + String.format("%02x",tagBytesTmp[2]) + String.format("%02x",tagBytesTmp[3]),16);
										}
										// The tag length plus the skip count. Example: 0a at
										// offset 40 and a tag size of 267 give 307.
										headSize = (Integer.parseInt(frame_size_total.toString(),2) + 10) + skipCount;
										DebugLog2.log(String.valueOf(headSize));
									}else if(nextFirst3hex.equalsIgnoreCase("FFF") || nextFirst3hex.equalsIgnoreCase("FFE") || nextFirst4letter.equalsIgnoreCase("RIFF") || nextFirst4letter.equalsIgnoreCase("XING") || nextFirst4letter.equalsIgnoreCase("VBRI")){
										// Audio follows directly, so only the skipped bytes count.
										// If neither test matches, headSize stays 2.
										headSize = skipCount;
									}
								}
								DebugLog2.log(headerFirst2hex);
								// Files that open with two zero bytes are scanned for the first
								// nonzero byte after a zero. This scan cannot follow the array
								// scan, because array does not begin with zeros.
								if(headerFirst2hex.equalsIgnoreCase("0000")){
									byte[] oneByte = new byte[1];
									// Starts from skipCount, which is 0 here, so it keeps that
									// value if no transition appears within 5000 bytes.
									int zeroSkipCount = skipCount;
									String prevHex = "";
									String currentHex = "";
									// 00以外のバイトが現れるまで読み進める
									for(int i = 0;i < 5000;i++){
										fis.read(oneByte);
										if(currentHex != null){
											prevHex = currentHex;
										}
										currentHex = String.format("%02x",oneByte[0]);
										DebugLog2.log(prevHex + " " + currentHex);
										// Example: with three zero bytes before the header, the
										// transition is seen at i = 3, and zeroSkipCount becomes
										// 2.
										if(prevHex != null && prevHex.equalsIgnoreCase("00") && currentHex != null && !currentHex.equalsIgnoreCase("00")){
											zeroSkipCount = i - 1;
											i = 5000;
										}
										DebugLog2.log("ok");
									}
									DebugLog2.log("ok");
									StringBuilder headerFirst10byte = new StringBuilder();
									StringBuilder frame_size_total = new StringBuilder();
									boolean hasExtendedHeader = false;
									DebugLog2.log("ok");
									// The nonzero byte just read is the first header byte, so only
									// nine of these ten bytes belong to the header, and every
									// index below is shifted down by one.
									fis.read(tagBytesid3);
									// 直前に読んだ1バイトがヘッダーの先頭
									String nextFirst3letter = new String(Arrays.copyOfRange(oneByte,0,1)) + new String(Arrays.copyOfRange(tagBytesid3,0,2));
									String nextFirst4hex = String.format("%02x",oneByte[0]) + String.format("%02x",tagBytesid3[0]) + String.format("%02x",tagBytesid3[1]) + String.format("%02x",tagBytesid3[2]);
									String nextFirst4letter = new String(Arrays.copyOfRange(oneByte,0,1)) + new String(Arrays.copyOfRange(tagBytesid3,0,3));
									String nextFirst3hex = nextFirst4hex.substring(0,3);
									DebugLog2.log(nextFirst3letter);
									DebugLog2.log(nextFirst3hex);
									DebugLog2.log(nextFirst4letter);
									if(nextFirst3letter.equalsIgnoreCase("ID3")){
										DebugLog2.log("ok");
										// The same size decode as above with shifted indexes:
										// flags in tagBytesid3[4] and the synchsafe size in
										// entries 5 to 8.
										for(int i = 0;i < 9;i++){
											DebugLog2.log("ok");
											headerFirst10byte.append(String.format("%02x",tagBytesid3[i]));
											DebugLog2.log("ok");
											if(i == 4){
												String toBinaryStr = String.format("%8s", Integer.toBinaryString(Integer.parseInt(String.format("%02x",tagBytesid3[i]),16))).replace(' ', '0');
												DebugLog2.log(toBinaryStr);
												if(toBinaryStr.startsWith("11") || toBinaryStr.startsWith("01")){
													DebugLog2.log(toBinaryStr);
													DebugLog2.log("ok");
													hasExtendedHeader = true;
												}
											}

											DebugLog2.log("ok");
											if(i >= 5 && i <= 8){
												String toBinaryStr = Integer.toBinaryString(tagBytesid3[i]);
												DebugLog2.log(String.format("%02x",tagBytesid3[i]));
												DebugLog2.log(toBinaryStr);
												if(i != 5){
													// 7bitのうち頭につけるゼロを格納
													switch(toBinaryStr.length()){
														case 1: frame_size_total.append("000000");break;
														case 2: frame_size_total.append("00000");break;
														case 3: frame_size_total.append("0000");break;
														case 4: frame_size_total.append("000");break;
														case 5: frame_size_total.append("00");break;
														case 6: frame_size_total.append("0");break;
													}
												}
												frame_size_total.append(toBinaryStr);
											}
										}
										int nextExtendedHeaderSize = 0;
										if(hasExtendedHeader){
											DebugLog2.log("ok");
											fis.read(tagBytesTmp);
											nextExtendedHeaderSize = Integer.parseInt(String.format("%02x",tagBytesid3[9]) + String.format("%02x",tagBytesTmp[0]) + String.format("%02x",tagBytesTmp[1]) + String.format("%02x",tagBytesTmp[2]),16);
										}
										// The tag length plus the zero-run count derived above.
										headSize = (Integer.parseInt(frame_size_total.toString(),2) + 10) + zeroSkipCount;
										DebugLog2.log(String.valueOf(headSize));
									}else if(nextFirst3hex.equalsIgnoreCase("FFF") || nextFirst3hex.equalsIgnoreCase("FFE") || nextFirst4letter.equalsIgnoreCase("RIFF") || nextFirst4letter.equalsIgnoreCase("XING") || nextFirst4letter.equalsIgnoreCase("VBRI")){
										headSize = zeroSkipCount;
									}
								}
							}
							DebugLog2.log(String.valueOf(headSize));
						}else{
							// 1 marks a file that begins directly with audio or with one of the
							// RIFF, XING or VBRI markers.
							headSize = 1;
						}
					}else{
						// タグサイズ
						int id3TagSize = 0;


						// Only the size is taken from an ID3 header here. No frames are decoded,
						// so versions 02 and 04 yield a length but no field values.
						if(headerFirst3letter.equalsIgnoreCase("ID3")){
							StringBuilder headerFirst10byte = new StringBuilder();
							StringBuilder frame_size_total = new StringBuilder();
							boolean hasExtendedHeader = false;

							for(int i = 0;i < 10;i++){
								DebugLog2.log("ok");
								headerFirst10byte.append(String.format("%02x",tagBytesid3[i]));
								DebugLog2.log("ok");
								// 0x40:01000000で第二ビット参照
								if(i == 5){
									// 参照バイトをそのまま二進数printing
									String toBinaryStr = String.format("%8s", Integer.toBinaryString(Integer.parseInt(String.format("%02x",tagBytesid3[i]),16))).replace(' ', '0');
									DebugLog2.log(toBinaryStr );
									if(toBinaryStr.startsWith("11") || toBinaryStr.startsWith("01")){
										DebugLog2.log(toBinaryStr);
										DebugLog2.log("ok");
										hasExtendedHeader = true;
									}
								}

								DebugLog2.log("ok");
								// 第七ビットから第零ビットを参照
								if(i >= 6 && i <= 9){
									String toBinaryStr = Integer.toBinaryString(tagBytesid3[i]);
									DebugLog2.log(String.format("%02x",tagBytesid3[i]));
									DebugLog2.log(toBinaryStr);
									if(i != 6){
										// 7bitのうち頭につけるゼロを格納
										switch(toBinaryStr.length()){
											case 1: frame_size_total.append("000000");break;
											case 2: frame_size_total.append("00000");break;
											case 3: frame_size_total.append("0000");break;
											case 4: frame_size_total.append("000");break;
											case 5: frame_size_total.append("00");break;
											case 6: frame_size_total.append("0");break;
										}
									}
									frame_size_total.append(toBinaryStr);
								}
							}


							if(hasExtendedHeader){
								DebugLog2.log("ok");

								extendedHeaderSize = Integer.parseInt(String.format("%02x",tagBytesTmp[0]) + String.format("%02x",tagBytesTmp[1]) + String.format("%02x",tagBytesTmp[2]) + String.format("%02x",tagBytesTmp[3]),16);

							}
							id3TagSize = Integer.parseInt(frame_size_total.toString(),2) + 10;
						}else{
							// No ID3 header, so the returned size on this branch is 0.
							id3TagSize = 0;
						}

						DebugLog2.log(String.valueOf(id3TagSize));

						// ASF(WMA)ヘッダー
						if(headerFirst16hex.equalsIgnoreCase("3026B2758E66CF11A6D900AA0062CE6C")){
							// ASF header object: a 16-byte GUID, an 8-byte little-endian size, a
							// 4-byte object count and 2 reserved bytes, 30 bytes in all, followed
							// by the child objects.
							tagType = 1;
							DebugLog2.log("ok");
							byte[] asfGuid = new byte[16];
							byte[] asfHeaderSize = new byte[8];
							byte[] asfObjectCount = new byte[4];
							byte[] asfReserved = new byte[2];
							fis.read(asfGuid);
							fis.read(asfHeaderSize);
							fis.read(asfObjectCount);
							fis.read(asfReserved);
							// サイズはリトルエンディアン
							int headerSize = Integer.parseInt(String.format("%02x",asfHeaderSize[7]) + String.format("%02x",asfHeaderSize[6]) + String.format("%02x",asfHeaderSize[5]) + String.format("%02x",asfHeaderSize[4]) + String.format("%02x",asfHeaderSize[3]) + String.format("%02x",asfHeaderSize[2]) + String.format("%02x",asfHeaderSize[1]) + String.format("%02x",asfHeaderSize[0]),16);
							int objectCount = Integer.parseInt(String.format("%02x",asfObjectCount[3]) + String.format("%02x",asfObjectCount[2]) + String.format("%02x",asfObjectCount[1]) + String.format("%02x",asfObjectCount[0]),16);
							// The 30 bytes already read are part of the header size, so only the
							// rest is checked and read.
							checkLength(headerSize - 16 - 8 - 4 - 2, size);
							byte[] headerObjects = new byte[headerSize - 16 - 8 - 4 - 2];
							fis.read(headerObjects);
							int objectIndex = 0;
							DebugLog2.log("ok");
							// Stops after objectCount objects, or when fewer than 24 bytes remain
							// for another GUID and size.
							for(int objectNum = 0;objectNum < objectCount && objectIndex + 24 <= headerObjects.length;objectNum++){
								StringBuilder guidHex = new StringBuilder();
								for(int i = 0;i < 16;i++){
									guidHex.append(String.format("%02x",headerObjects[objectIndex + i]));
								}
								String objectGuid = guidHex.toString();
								int sizeIndex = objectIndex + 16;
								// The object size, again little-endian, counts the object's own
								// 24-byte GUID and size field; dataIndex points at the object's
								// body.
								int objectSize = Integer.parseInt(String.format("%02x",headerObjects[sizeIndex + 7]) + String.format("%02x",headerObjects[sizeIndex + 6]) + String.format("%02x",headerObjects[sizeIndex + 5]) + String.format("%02x",headerObjects[sizeIndex + 4]) + String.format("%02x",headerObjects[sizeIndex + 3]) + String.format("%02x",headerObjects[sizeIndex + 2]) + String.format("%02x",headerObjects[sizeIndex + 1]) + String.format("%02x",headerObjects[sizeIndex]),16);
								int dataIndex = sizeIndex + 8;
								int nextIndex;
								// Content Description Object
								if(objectGuid.equalsIgnoreCase("3326B2758E66CF11A6D900AA0062CE6C")){
									// The body starts with 2-byte little-endian string lengths;
									// only the title and author lengths are read. String data
									// begins 10 bytes into the body, with the title first and the
									// author right after it.
									int titleLength = Integer.parseInt(String.format("%02x",headerObjects[dataIndex + 1]) + String.format("%02x",headerObjects[dataIndex]),16);
									int authorLength = Integer.parseInt(String.format("%02x",headerObjects[dataIndex + 3]) + String.format("%02x",headerObjects[dataIndex + 2]),16);
									// Lengths of 2 or less are skipped, since 2 bytes hold at most
									// a terminator. A trailing 00 00 is cut before the UTF-16LE
									// round-trip check.
									if(titleLength > 2){
										if(String.format("%02x",headerObjects[dataIndex + 10 + titleLength - 1]).equalsIgnoreCase("00") && String.format("%02x",headerObjects[dataIndex + 10 + titleLength - 2]).equalsIgnoreCase("00")){
											if(isValidUtf16Le(Arrays.copyOfRange(headerObjects,dataIndex + 10,dataIndex + 10 + titleLength - 2))){
												title = new String(Arrays.copyOfRange(headerObjects,dataIndex + 10,dataIndex + 10 + titleLength - 2),"UTF-16LE");
											}else{
												title = "";
											}
										}else if(isValidUtf16Le(Arrays.copyOfRange(headerObjects,dataIndex + 10,dataIndex + 10 + titleLength))){
											title = new String(Arrays.copyOfRange(headerObjects,dataIndex + 10,dataIndex + 10 + titleLength),"UTF-16LE");
										}else{
											title = "";
										}
									}
									DebugLog2.log(title);
									if(authorLength > 2){
										DebugLog2.log("ok");
										// The author bytes follow the title bytes directly, and
										// the same terminator trim and check apply.
										if(String.format("%02x",headerObjects[dataIndex + 10 + titleLength + authorLength - 2]).equalsIgnoreCase("00") && String.format("%02x",headerObjects[dataIndex + 10 + titleLength + authorLength - 1]).equalsIgnoreCase("00")){
											DebugLog2.log("ok");
											if(isValidUtf16Le(Arrays.copyOfRange(headerObjects,dataIndex + 10 + titleLength,dataIndex + 10 + titleLength + authorLength - 2))){
												artist = new String(Arrays.copyOfRange(headerObjects,dataIndex + 10 + titleLength,dataIndex + 10 + titleLength + authorLength - 2),"UTF-16LE");
											}else{
												artist = "";
											}
										}else{
											DebugLog2.log("ok");
											if(isValidUtf16Le(Arrays.copyOfRange(headerObjects,dataIndex + 10 + titleLength,dataIndex + 10 + titleLength + authorLength))){
												artist = new String(Arrays.copyOfRange(headerObjects,dataIndex + 10 + titleLength,dataIndex + 10 + titleLength + authorLength),"UTF-16LE");
											}else{
												artist = "";
											}
										}
										DebugLog2.log("ok");
									}
									DebugLog2.log("ok");
									DebugLog2.log(artist);
									// Equals objectIndex + objectSize, the start of the next
									// object.
									nextIndex = dataIndex + objectSize - 16 - 8;
								}
								// Extended Content Description Object
								else if(objectGuid.equalsIgnoreCase("40A4D0D207E3D21197F000A0C95EA850")){
									// A descriptor count, then a run of descriptors, each laid out
									// as name length, UTF-16LE name, 2-byte value type, value
									// length and value.
									int descriptorCount = Integer.parseInt(String.format("%02x",headerObjects[dataIndex + 1]) + String.format("%02x",headerObjects[dataIndex]),16);
									nextIndex = dataIndex + 2;
									for(int descriptorNum = 0;descriptorNum < descriptorCount;descriptorNum++){
										int nameLength = Integer.parseInt(String.format("%02x",headerObjects[nextIndex + 1]) + String.format("%02x",headerObjects[nextIndex]),16);
										int nameIndex = nextIndex + 2;
										String descriptorName;
										// Names longer than 2 bytes are decoded without their 00
										// 00 terminator; the name is then compared with fixed WM/
										// keys below.
										if(nameLength > 2){
											DebugLog2.log("ok");
											if(String.format("%02x",headerObjects[nameIndex + nameLength - 1]).equalsIgnoreCase("00") && String.format("%02x",headerObjects[nameIndex + nameLength - 2]).equalsIgnoreCase("00")){
												DebugLog2.log("ok");
												descriptorName = new String(Arrays.copyOfRange(headerObjects,nameIndex,nameIndex + nameLength - 2),"UTF-16LE");
											}else{
												DebugLog2.log("ok");
												descriptorName = new String(Arrays.copyOfRange(headerObjects,nameIndex,nameIndex + nameLength),"UTF-16LE");
											}
											DebugLog2.log("ok");
										}else{
											descriptorName = "";
										}
										int valueTypeIndex = nameIndex + nameLength;
										DebugLog2.log(descriptorName);
										StringBuilder valueType = new StringBuilder();
										// The type bytes are kept in file order, so 0000 is the
										// little-endian value 0, the string type.
										valueType.append(String.format("%02x",headerObjects[valueTypeIndex]));
										valueType.append(String.format("%02x",headerObjects[valueTypeIndex + 1]));
										int valueLengthIndex = valueTypeIndex + 2;
										int valueLength = Integer.parseInt(String.format("%02x",headerObjects[valueLengthIndex + 1]) + String.format("%02x",headerObjects[valueLengthIndex]),16);
										int valueIndex = valueLengthIndex + 2;
										// 値が文字列の場合
										if(valueType.toString().equalsIgnoreCase("0000")){
											// String values longer than 2 bytes are decoded, minus
											// any 00 00 terminator, and stored by an exact,
											// case-sensitive name match; other names are ignored.
											if(valueLength > 2){
												DebugLog2.log("ok");
												String descriptorValue;
												if(String.format("%02x",headerObjects[valueIndex + valueLength - 1]).equalsIgnoreCase("00") && String.format("%02x",headerObjects[valueIndex + valueLength - 2]).equalsIgnoreCase("00")){
													DebugLog2.log("ok");
													if(isValidUtf16Le(Arrays.copyOfRange(headerObjects,valueIndex,valueIndex + valueLength - 2))){
														descriptorValue = new String(Arrays.copyOfRange(headerObjects,valueIndex,valueIndex + valueLength - 2),"UTF-16LE");
													}else{
														descriptorValue = "";
													}
												}else{
													DebugLog2.log("ok");
													if(isValidUtf16Le(Arrays.copyOfRange(headerObjects,valueIndex,valueIndex + valueLength))){
														descriptorValue = new String(Arrays.copyOfRange(headerObjects,valueIndex,valueIndex + valueLength),"UTF-16LE");
													}else{
														descriptorValue = "";
													}
												}
												DebugLog2.log(descriptorValue);
												switch(descriptorName){
													case "WM/AlbumArtist":
														albumArtist = descriptorValue;
														break;
													case "WM/AlbumTitle":
														album = descriptorValue;
														break;
													case "WM/Genre":
														genre = descriptorValue;
														break;
													case "WM/Year":
														year = descriptorValue;
														break;
													case "WM/TrackNumber":
														track = descriptorValue;
														break;
													case "WM/TitleSortOrder":
														title_sort = descriptorValue;
														break;
													case "WM/ArtistSortOrder":
														artist_sort = descriptorValue;
														break;
													case "WM/AlbumSortOrder":
														album_sort = descriptorValue;
														break;
													case "WM/Composer":
														composer = descriptorValue;
														break;
													// A rating stored as text uses the byte at value
													// offset 1, the high byte of the first UTF-16LE code
													// unit.
													case "WM/SharedUserRating":{
														DebugLog2.log(String.valueOf(headerObjects[valueIndex + 1]));
														DebugLog2.log(String.format("%02x",headerObjects[valueIndex + 1]));
														int ratingByte = 0;
														if(headerObjects[valueIndex + 1] >= 0){
															ratingByte = headerObjects[valueIndex + 1];
														}else{
															ratingByte = headerObjects[valueIndex + 1] + 256;
														}
														// Buckets: 0–12 gives 1, 13–37 gives 2, 38–62 gives
														// 3, 63–87 gives 4, 88 or more gives 5; for example,
														// 50 gives 3.
														if(ratingByte < 13){
															rating=1;
														}
														if(ratingByte >= 13 && ratingByte < 38){
															rating=2;
														}
														if(ratingByte >= 38 && ratingByte < 63){
															rating=3;
														}
														if(ratingByte >= 63 && ratingByte < 88){
															rating=4;
														}
														if(ratingByte >= 88){
															rating=5;
														}
														break;}
													case "WM/Lyrics":
														lyrics = descriptorValue;
														break;
												}
											}
										}else{
											// Non-string values are used only for the rating. The
											// low byte of the little-endian number is bucketed as
											// in the text case; for example, 99 gives 5.
											if(descriptorName.equalsIgnoreCase("WM/SharedUserRating")){
												DebugLog2.log(String.valueOf(headerObjects[valueIndex]));
												DebugLog2.log(String.format("%02x",headerObjects[valueIndex]));
												DebugLog2.log(String.valueOf(headerObjects[valueIndex + 3]));
												DebugLog2.log(String.format("%02x",headerObjects[valueIndex + 3]));
												int ratingByte = 0;
												if(headerObjects[valueIndex] >= 0){
													ratingByte = headerObjects[valueIndex];
												}else{
													ratingByte = headerObjects[valueIndex] + 256;
												}
												if(ratingByte < 13){
													rating=1;
												}
												if(ratingByte >= 13 && ratingByte < 38){
													rating=2;
												}
												if(ratingByte >= 38 && ratingByte < 63){
													rating=3;
												}
												if(ratingByte >= 63 && ratingByte < 88){
													rating=4;
												}
												if(ratingByte >= 88){
													rating=5;
												}
											}
										}
										// The next descriptor starts right after this value,
										// whatever its type.
										nextIndex = valueIndex + valueLength;
									}
								}else{
									nextIndex = dataIndex + objectSize - 16 - 8;
								}
								DebugLog2.log(objectGuid);
								// A zero or negative object size would not move objectIndex
								// forward, so the scan stops instead of looping over the same
								// bytes.
								if(nextIndex <= objectIndex){
									break;
								}
								objectIndex = nextIndex;
							}
							DebugLog2.log(title);
							DebugLog2.log(artist);
						}

						// MP4: boxes are read in order from offset 0, and each one is skipped
						// until moov is found.
						if(headerSecond4letter.equalsIgnoreCase("ftyp")){
							DebugLog2.log("ok");
							isMp4 = true;

							tagType = 0;
							byte[] boxSizeByte = new byte[8];
							boolean checkExit = false;
							while(checkExit == false){
								// A short read means the end of the file was reached without a
								// moov box; lyrics then stays empty.
								if(fis.read(boxSizeByte) < boxSizeByte.length){
									break;
								}

								String boxType = new String(Arrays.copyOfRange(boxSizeByte,4 , 8));

								// A 32-bit big-endian box size that includes the 8-byte header
								// just read.
								int boxSize = Integer.parseInt(String.format("%02x",boxSizeByte[0]) + String.format("%02x",boxSizeByte[1]) + String.format("%02x",boxSizeByte[2]) + String.format("%02x",boxSizeByte[3]),16);
								DebugLog2.log(boxType);
								if(boxType.equals("moov")){
									checkLength(boxSize, size);
									// The moov header is already consumed, so the buffer starts at
									// moov's first child box, which is the layout findMp4Lyrics
									// walks.
									byte[] moovArray = new byte[boxSize];
									fis.read(moovArray);
									// findMp4Lyrics also fills title, artist and the other fields
									// as a side effect; its return value is none when no lyrics
									// item exists.
									lyrics = findMp4Lyrics(moovArray,boxSize);
									checkExit = true;
								}else{
									// Skips the rest of the box in chunks of at most 100 KiB.
									// Example: boxSize 250000 reads 102400, 102400, then 45192
									// bytes, 249992 in all, before incrementCount passes the size.
									int incrementCount = 0;
									// データ位置までのシーク
									while(boxSize > incrementCount){
										try {
											// A box size from 1 to 7 makes the array length
											// negative. That exception is caught and printed, it
											// ends this skip, and the walk goes on from the
											// current position.
											if (boxSize - 8 - incrementCount >= 100 * 1024) {
												byte[] seekArray = new byte[100 * 1024];
												fis.read(seekArray);
											} else {
												byte[] seekArray = new byte[boxSize - 8 - incrementCount];
												fis.read(seekArray);
											}
											incrementCount = incrementCount + 100 * 1024;
										} catch (Exception e) {
											e.printStackTrace();
											break;
										}
									}

								}
							}

						}

						DebugLog2.log(headerFirst4letter);
						// FLAC: the marker test ignores case, so fLaC matches. After the 4 marker
						// bytes, metadata blocks are read one header at a time until the
						// last-block flag or the end of the file.
						if(headerFirst4letter.equalsIgnoreCase("flac")){
							tagType = 1;
							boolean checkExit = false;
							byte[] flacArray = new byte[4];
							byte[] commentLengthBytes = new byte[4];
							// "flac"読み飛ばし
							fis.read(flacArray);
							// A reused hex buffer; each use clears it first.
							StringBuilder toHexStr = new StringBuilder();
							while(checkExit == false){
								// Each block header is 4 bytes: a type byte whose top bit flags
								// the last block, then a 3-byte big-endian length.
								if (fis.read(flacArray) != -1) {
									DebugLog2.log("ok");
									int blockSize = 0;

									toHexStr.setLength(0);
									toHexStr.append(String.format("%02x", flacArray[1]));
									toHexStr.append(String.format("%02x", flacArray[2]));
									toHexStr.append(String.format("%02x", flacArray[3]));
									DebugLog2.log(toHexStr.toString());
									// The block length excludes the 4-byte header; for example, 00
									// 00 28 gives 40.
									blockSize = Integer.parseInt(toHexStr.toString(), 16);
									checkLength(blockSize, size);
									int flacMetatype = 0;
									String toBinaryStr = "";
									// The type byte is widened to 0..255, and a binary string
									// longer than 7 digits means the top bit is set. Example: 0x84
									// gives 10000100, so this is the last block and its type is
									// 132 - 128 = 4.
									if (flacArray[0] >= 0) {
										toBinaryStr = Integer.toBinaryString(flacArray[0]);
									} else {
										toBinaryStr = Integer.toBinaryString(flacArray[0] + 256);
									}

									// 最上位ビット(最終ブロックのフラグ)を除いてブロックタイプを判断
									if (toBinaryStr.length() > 7) {
										// 最終ブロックなのでこのブロックで終了
										checkExit = true;
										if (flacArray[0] >= 0) {
											flacMetatype = flacArray[0] - 128;
										} else {
											flacMetatype = flacArray[0] + 256 - 128;
										}
									} else {
										if (flacArray[0] >= 0) {
											flacMetatype = flacArray[0];
										} else {
											flacMetatype = flacArray[0] + 256;
										}
									}

									// Only type 4 is decoded; every other block is skipped by its
									// length.
									switch (flacMetatype) {
										// VORBIS_COMMENTのときの処理
										case 4:
											DebugLog2.log("ok");
											// Vorbis comment lengths are little-endian, so each
											// 4-byte field is reversed before hex parsing.
											// Example: 20 00 00 00 gives 32.
											byte[] vendor_length = new byte[4];
											fis.read(vendor_length);
											toHexStr.setLength(0);
											toHexStr.append(String.format("%02x", vendor_length[3]));
											toHexStr.append(String.format("%02x", vendor_length[2]));
											toHexStr.append(String.format("%02x", vendor_length[1]));
											toHexStr.append(String.format("%02x", vendor_length[0]));
											// ベンダー文字列のサイズを取得
											int vender_bytes = Integer.parseInt(toHexStr.toString(), 16);
											checkLength(vender_bytes, size);
											// ベンダー文字列を読み飛ばし
											fis.read(new byte[vender_bytes]);
											// Reuses the 4-byte buffer for the comment count that
											// follows the vendor string.
											fis.read(vendor_length);
											toHexStr.setLength(0);
											toHexStr.append(String.format("%02x", vendor_length[3]));
											toHexStr.append(String.format("%02x", vendor_length[2]));
											toHexStr.append(String.format("%02x", vendor_length[1]));
											toHexStr.append(String.format("%02x", vendor_length[0]));
											// 各コメントの個数
											int commentCount = Integer.parseInt(toHexStr.toString(), 16);

											// Tracks bytes consumed in the block. Once it reaches
											// blockSize, the comment loop ends early by setting i
											// to commentCount.
											int byteCounter = vender_bytes + 8 + 4;

											for (int i = 0; i < commentCount; i++) {
												fis.read(commentLengthBytes);

												toHexStr.setLength(0);
												toHexStr.append(String.format("%02x", commentLengthBytes[3]));
												toHexStr.append(String.format("%02x", commentLengthBytes[2]));
												toHexStr.append(String.format("%02x", commentLengthBytes[1]));
												toHexStr.append(String.format("%02x", commentLengthBytes[0]));

												// それぞれのコメント部分のバイト数

												int commentLength = Integer.parseInt(toHexStr.toString(), 16);
												// Each comment length is checked against the file
												// size before its buffer is allocated.
												checkLength(commentLength, size);
												byte[] comment_string_bytes = new byte[commentLength];

												fis.read(comment_string_bytes);
												byteCounter = byteCounter + 4;
												byteCounter = byteCounter + commentLength;

												// The comment bytes are decoded with the platform
												// default charset, not an explicit UTF-8.
												String comment_string = new String(comment_string_bytes);
												// Only the part before the first = serves as the
												// key. The value is cut from the original string, so
												// an = inside it survives.
												String[] comment_string_list = comment_string.split("=");
												// いずれかのタグに該当するならば処理
												// key=valueになっているので文字列を分解
												if (comment_string_list[0].equalsIgnoreCase("TITLE")) {
													// The substring offset is the key length plus 1, so
													// TITLE=Foo gives Foo. A key in a different letter
													// case also works, because its length is the same.
													title = comment_string.substring(6);
												}
												if (comment_string_list[0].equalsIgnoreCase("ARTIST")) {
													artist = comment_string.substring(7);
												}
												if (comment_string_list[0].equalsIgnoreCase("ALBUM")) {
													album = comment_string.substring(6);
												}
												if (comment_string_list[0].equalsIgnoreCase("ALBUMARTIST")) {
													albumArtist = comment_string.substring(12);
												}
												if (comment_string_list[0].equalsIgnoreCase("GENRE")) {
													genre = comment_string.substring(6);
												}
												if (comment_string_list[0].equalsIgnoreCase("DATE")) {
													year = comment_string.substring(5);
												}
												if (comment_string_list[0].equalsIgnoreCase("TRACKNUMBER")) {
													track = comment_string.substring(12);
												}
												if (comment_string_list[0].equalsIgnoreCase("COMPOSER")) {
													composer = comment_string.substring(9);
												}
												if (comment_string_list[0].equalsIgnoreCase("LYRICIST")) {
													lyricist = comment_string.substring(9);
												}
												if(comment_string_list[0].equalsIgnoreCase("UNSYNCEDLYRICS")) {
													lyrics = comment_string.substring(15);
												}
												DebugLog2.log(comment_string_list[0]);
												// 終了判定
												if (byteCounter >= blockSize) {
													i = commentCount;
												}

											}
											break;

										// A skipped block is read into a throwaway array of
										// blockSize bytes.
										default:
											// その他のブロックは読み飛ばし
											fis.read(new byte[blockSize]);
											break;
										}

								} else {
									// The end of the file also ends the block walk.
									checkExit = true;
								}
							}
						}

						// 0 unless an ID3 header preceded the ASF, MP4 or FLAC data.
						headSize = id3TagSize;
					}
				}
				DebugLog2.log("ok");
			}finally{
				// Closes the second stream on every exit from the parsing, including runtime
				// exceptions from malformed numbers.
				fis.close();
			}
		} catch (IOException e) {
			// 呼び出し元へそのまま投げる
			throw sneakyThrow(e);
		}
		// IOExceptions are rethrown above without wrapping, so reaching this line means the parse
		// finished.
		return headSize;
	}
	/**
	 * Removes the marker strings from lyrics and stores the cleaned text back, so repeated calls
	 * return the same value. Unlike getTitle, it does not remove the single zeroByte marker.
	 */
	public static String getLyrics(){
		lyrics = lyrics.replace(zeroPair,"");
		lyrics = lyrics.replace(bomBigEndian,"");
		lyrics = lyrics.replace(bomLittleEndian,"");
		return lyrics;
	}
	/**
	 * Walks moov's children down through udta, meta and ilst, filling title, artist, album, year,
	 * track, genre, disc position, album artist, the sort orders and composer, and reads a rating
	 * from an Xtra box. Each level advances by box size and stops on a size below 1. moovSize
	 * bounds the top-level walk. The lyrics text is returned.
	 */
	public static String findMp4Lyrics(byte[] moovArray,int moovSize) throws UnsupportedEncodingException {
		int key = 0;
		// none is returned as is when no lyrics item is found, and parseFile stores it as the
		// lyrics.
		String mp4Lyrics = "none";

		// key counts matched items, but the assignment at the end of the body sets it to 15, so
		// the outer loop body runs exactly once.
		while(key < 9){
			int moovInIncrement = 0;
			// Each child needs an 8-byte header; offsets are relative to the buffer start, which
			// is the first child of moov.
			while(moovInIncrement < moovSize - 8){
				// ボックスのタイプ名を取得
				String boxTypeName = new String(Arrays.copyOfRange(moovArray,moovInIncrement + 4 , moovInIncrement + 8));

				int boxSize = Integer.parseInt(String.format("%02x",moovArray[moovInIncrement]) + String.format("%02x",moovArray[moovInIncrement + 1]) + String.format("%02x",moovArray[moovInIncrement + 2]) + String.format("%02x",moovArray[moovInIncrement + 3]),16);

				DebugLog2.log(boxTypeName);

				if(boxTypeName.equals("udta")){
					// Starts at 8 to skip udta's own header.
					int udtaIncrement = 8;
					while(udtaIncrement < boxSize - 8){
						String udtaBoxTypeName = new String(Arrays.copyOfRange(moovArray,moovInIncrement + udtaIncrement + 4,moovInIncrement + udtaIncrement + 8));
						int udtaBoxSize = Integer.parseInt(String.format("%02x",moovArray[moovInIncrement + udtaIncrement]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 1]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 2]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 3]),16);
						DebugLog2.log(String.valueOf(udtaBoxTypeName));
						DebugLog2.log(String.valueOf(udtaBoxSize));
						DebugLog2.log(String.valueOf(udtaIncrement));
						DebugLog2.log(String.format("%02x",moovArray[moovInIncrement + udtaIncrement]));
						DebugLog2.log(String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 1]));
						DebugLog2.log(String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 2]));
						DebugLog2.log(String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 3]));
						if(udtaBoxTypeName.equals("meta")){

							// 12 skips meta's 8-byte header and its 4 version and flag bytes.
							int metaInIncrement = 12;
							while(metaInIncrement < udtaBoxSize - 8){
								String metaBoxTypeName = new String(Arrays.copyOfRange(moovArray,moovInIncrement + udtaIncrement + metaInIncrement + 4,moovInIncrement + udtaIncrement + metaInIncrement + 8));
								int metaBoxSize = Integer.parseInt(String.format("%02x",moovArray[moovInIncrement + udtaIncrement + metaInIncrement]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + metaInIncrement + 1]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + metaInIncrement + 2]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + metaInIncrement + 3]),16);
								DebugLog2.log(metaBoxTypeName);
								DebugLog2.log(String.valueOf(metaBoxSize));
								if(metaBoxTypeName.equals("ilst")){
									int ilstInIncrement = 8;
									boolean exitFlag = false;
									while(ilstInIncrement < metaBoxSize - 8 && exitFlag == false){
										// The item type is split: byte 4 goes into tagPrefix as
										// hex, because it may be a non-ASCII byte, and bytes 5 to
										// 7 are taken as text.
										String ilstBoxTypeName = new String(Arrays.copyOfRange(moovArray,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 5,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 8));

										// String.format gives lowercase hex, for example a9.
										String tagPrefix = String.format("%02x",moovArray[moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 4]);
										DebugLog2.log(ilstBoxTypeName);
										int ilstBoxSize = Integer.parseInt(String.format("%02x",moovArray[moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 1]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 2]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 3]),16);
										DebugLog2.log(String.valueOf(ilstBoxSize));
										// An item size below 1, or one that runs past the buffer
										// end, stops the ilst walk before any copy.
										if(ilstBoxSize < 1 || ilstBoxSize > moovArray.length - (moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement)){
											break;
										}

										if((tagPrefix.equals("A9") || tagPrefix.equals("a9")) && (ilstBoxTypeName.equals("lyr")||ilstBoxTypeName.equals("LYR"))){
											key = key + 1;
											// The text begins 24 bytes into the item: past the
											// item's own 8-byte header and the 16 header bytes of
											// the data box that carries the value.
											mp4Lyrics = new String(Arrays.copyOfRange(moovArray,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 24,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + ilstBoxSize),"UTF-8");
										}
										if((tagPrefix.equals("A9") || tagPrefix.equals("a9")) && (ilstBoxTypeName.equals("nam")||ilstBoxTypeName.equals("NAM"))){
											key = key + 1;
											title = new String(Arrays.copyOfRange(moovArray,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 24,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + ilstBoxSize),"UTF-8");
										}
										if((tagPrefix.equals("A9") || tagPrefix.equals("a9")) && (ilstBoxTypeName.equals("art")||ilstBoxTypeName.equals("ART"))){
											key = key + 1;
											artist = new String(Arrays.copyOfRange(moovArray,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 24,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + ilstBoxSize),"UTF-8");
										}
										if((tagPrefix.equals("A9") || tagPrefix.equals("a9")) && (ilstBoxTypeName.equals("alb")||ilstBoxTypeName.equals("ALB"))){
											key = key + 1;
											album = new String(Arrays.copyOfRange(moovArray,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 24,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + ilstBoxSize),"UTF-8");
										}
										if((tagPrefix.equals("A9") || tagPrefix.equals("a9")) && (ilstBoxTypeName.equals("day")||ilstBoxTypeName.equals("DAY"))){
											key = key + 1;
											year = new String(Arrays.copyOfRange(moovArray,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 24,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + ilstBoxSize),"UTF-8");
										}

										// Track item: bytes 24 to 27 give the track number and
										// bytes 28 and 29 the total. Example: 00 00 00 05 00 0c 00
										// 00 gives 5 and 12, stored as 5/12; a zero total stores
										// just 5.
										if((tagPrefix.equals("54") || tagPrefix.equals("74")) && (ilstBoxTypeName.equals("rkn")||ilstBoxTypeName.equals("RKN"))){
											key = key + 1;
											StringBuilder trackNumberHex = new StringBuilder();
											trackNumberHex.append(String.format("%02x",moovArray[moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 24]));
											trackNumberHex.append(String.format("%02x",moovArray[moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 25]));
											trackNumberHex.append(String.format("%02x",moovArray[moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 26]));
											trackNumberHex.append(String.format("%02x",moovArray[moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 27]));

											DebugLog2.log(trackNumberHex.toString());
											int trackNumber = Integer.parseInt(trackNumberHex.toString(),16);


											StringBuilder trackTotalHex = new StringBuilder();
											trackTotalHex.append(String.format("%02x",moovArray[moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 30]));
											trackTotalHex.append(String.format("%02x",moovArray[moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 31]));
											trackTotalHex.append(String.format("%02x",moovArray[moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 28]));
											trackTotalHex.append(String.format("%02x",moovArray[moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 29]));
											DebugLog2.log(trackTotalHex.toString());
											int trackTotal = Integer.parseInt(trackTotalHex.toString(),16);
											if(trackTotal > 0){
												track = String.valueOf(trackNumber) + "/" + String.valueOf(trackTotal);

											}else{
												track = String.valueOf(trackNumber);
											}

										}

										if((tagPrefix.equals("47") || tagPrefix.equals("67")) && (ilstBoxTypeName.equals("nre")||ilstBoxTypeName.equals("NRE"))){
											key = key + 1;
											genre = new String(Arrays.copyOfRange(moovArray,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 24,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + ilstBoxSize),"UTF-8");
										}
										if((tagPrefix.equals("47") || tagPrefix.equals("67")) && (ilstBoxTypeName.equals("nre")||ilstBoxTypeName.equals("NRE"))){
											key = key + 1;
											genre = new String(Arrays.copyOfRange(moovArray,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 24,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + ilstBoxSize),"UTF-8");
										}

										if((tagPrefix.equals("54") || tagPrefix.equals("74")) && (ilstBoxTypeName.equals("pos") || ilstBoxTypeName.equals("POS"))){
											key = key + 1;
											disc_position = new String(Arrays.copyOfRange(moovArray,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 24,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + ilstBoxSize),"UTF-8");
										}
										if((tagPrefix.equals("41") || tagPrefix.equals("61")) && (ilstBoxTypeName.equals("art")||ilstBoxTypeName.equals("ART"))){
											key = key + 1;
											albumArtist = new String(Arrays.copyOfRange(moovArray,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 24,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + ilstBoxSize),"UTF-8");

										}
										if((tagPrefix.equals("73") || tagPrefix.equals("53")) && ilstBoxTypeName.equalsIgnoreCase("onm")){
											key = key + 1;
											title_sort = new String(Arrays.copyOfRange(moovArray,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 24,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + ilstBoxSize),"UTF-8");
										}
										if((tagPrefix.equals("73") || tagPrefix.equals("53")) && ilstBoxTypeName.equalsIgnoreCase("oar")){
											key = key + 1;
											artist_sort = new String(Arrays.copyOfRange(moovArray,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 24,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + ilstBoxSize),"UTF-8");
										}
										if((tagPrefix.equals("73") || tagPrefix.equals("53")) && ilstBoxTypeName.equalsIgnoreCase("oal")){
											key = key + 1;
											album_sort = new String(Arrays.copyOfRange(moovArray,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 24,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + ilstBoxSize),"UTF-8");
										}
										if((tagPrefix.equals("A9") || tagPrefix.equals("a9")) && ilstBoxTypeName.equalsIgnoreCase("wrt")){
											key = key + 1;
											composer = new String(Arrays.copyOfRange(moovArray,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + 24,moovInIncrement + udtaIncrement + metaInIncrement + ilstInIncrement + ilstBoxSize),"UTF-8");
										}

										// Advances to the next item; the loop runs while at least
										// 8 bytes of ilst remain.
										ilstInIncrement = ilstInIncrement + ilstBoxSize;
										DebugLog2.log(String.valueOf(ilstInIncrement));
										if(ilstBoxSize < 1){
											exitFlag = true;
										}
									}
								}
								// A zero or negative meta child size stops the walk, since it
								// would not advance.
								if(metaBoxSize < 1){
									break;
								}
								metaInIncrement = metaInIncrement + metaBoxSize;
								DebugLog2.log(String.valueOf(metaInIncrement));

							}
						}



						// The code reads each Xtra entry as a 4-byte size, a 4-byte name length,
						// then the name.
						if(udtaBoxTypeName.equalsIgnoreCase("Xtra")){
							// The first entry's size, at Xtra offset 8; a value of 0 skips the
							// box.
							int xtraBoxSizeInt = Integer.parseInt(String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 8]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 8 + 1]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 8 + 2]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 8 + 3]),16);
							DebugLog2.log(String.valueOf(xtraBoxSizeInt));
							// xtraInIncrement points 4 bytes into the current entry, at its
							// name-length field, counted from Xtra offset 8.
							int xtraInIncrement = 4;
							while(xtraInIncrement < udtaBoxSize - 8 && xtraBoxSizeInt > 0){
								DebugLog2.log(String.valueOf(xtraInIncrement));
								int xtraNameBoxSizeInt = Integer.parseInt(String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 8 + xtraInIncrement]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 8 + xtraInIncrement  + 1]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 8 + xtraInIncrement + 2]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 8 + xtraInIncrement + 3]),16);
								DebugLog2.log(String.valueOf(xtraNameBoxSizeInt));
								// A name length that runs past the buffer end stops the Xtra walk.
								if(xtraNameBoxSizeInt > moovArray.length - (moovInIncrement + udtaIncrement + 8 + xtraInIncrement + 4)){
									break;
								}
								String xtraBoxTypeName = new String(Arrays.copyOfRange(moovArray,moovInIncrement + udtaIncrement + 8 + xtraInIncrement + 4,moovInIncrement + udtaIncrement + 8 + xtraInIncrement + 4 + xtraNameBoxSizeInt));
								DebugLog2.log(xtraBoxTypeName);
								if(xtraBoxTypeName.equalsIgnoreCase("WM/SharedUserRating")){
									key = key + 1;

									int ratingByte = 0;
									// The rating byte sits 10 bytes past the end of the name. It
									// is widened to 0..255 and bucketed 1 to 5 like the ASF
									// rating.
									if (moovArray[moovInIncrement + udtaIncrement + 8 + xtraInIncrement + 4 + xtraNameBoxSizeInt + 10] >= 0){
										ratingByte = moovArray[moovInIncrement + udtaIncrement + 8 + xtraInIncrement + 4 + xtraNameBoxSizeInt + 10];
									}else{
										ratingByte = moovArray[moovInIncrement + udtaIncrement + 8 + xtraInIncrement + 4 + xtraNameBoxSizeInt + 10] + 256;
									}
									if(ratingByte < 13){
										rating=1;
									}
									if(ratingByte >= 13 && ratingByte < 38){
										rating=2;
									}
									if(ratingByte >= 38 && ratingByte < 63){
										rating=3;
									}
									if(ratingByte >= 63 && ratingByte < 88){
										rating=4;
									}
									if(ratingByte >= 88){
										rating=5;
									}

								}

								// 次のエントリへは今のエントリのサイズ分進む
								xtraBoxSizeInt = Integer.parseInt(String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 8 + xtraInIncrement - 4]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 8 + xtraInIncrement - 4 + 1]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 8 + xtraInIncrement - 4 + 2]) + String.format("%02x",moovArray[moovInIncrement + udtaIncrement + 8 + xtraInIncrement - 4 + 3]),16);
								// The entry size read 4 bytes back is added, landing on the next
								// entry's name-length field; a zero size ends the loop through its
								// condition.
								xtraInIncrement = xtraInIncrement + xtraBoxSizeInt;
							}
						}
						// A zero-size udta child stops the walk, as at the other levels.
						if(udtaBoxSize < 1){
							break;
						}
						udtaIncrement = udtaIncrement + udtaBoxSize;
						DebugLog2.log(String.valueOf(udtaIncrement));
					}
				}
				if(boxSize < 1){
					break;
				}
				moovInIncrement = moovInIncrement + boxSize;
			}
			// 走査は一度だけ
			key = 15;
		}

		return mp4Lyrics;
	}
	/**
	 * Returns true when the bytes decode as UTF-8 and re-encode to identical bytes. Malformed
	 * input decodes to U+FFFD, which re-encodes differently, so it fails; an empty array passes.
	 * The catch runs only for an unsupported charset name, and UTF8 is a standard alias.
	 */
	public static boolean isValidUtf8(byte[] b)
	{
		boolean isUTF = true;
		try {

			byte[] shiftBytes = new  String(b,"UTF8").getBytes("UTF8");
			DebugLog.log("ok");

			if(Arrays.equals(shiftBytes,b)) {
				isUTF = true;
			}else{
				isUTF = false;
			}

		} catch (UnsupportedEncodingException e) {
			DebugLog.log("ok");
			isUTF = false;
		}
		return isUTF;
	}
	/**
	 * Strips both zero markers and both BOM markers from title and stores the result back. The
	 * replace calls throw NullPointerException if parseFile has never run, since the markers are
	 * still null.
	 */
	public static String getTitle(){
		title = title.replace(zeroPair,"");
		title = title.replace(zeroByte,"");
		title = title.replace(bomBigEndian,"");
		title = title.replace(bomLittleEndian,"");

		DebugLog2.log(title);
		return title;
	}
	/**
	 * The same round-trip test with UTF-16LE. An odd byte count fails, because the lone last byte
	 * decodes to a replacement character; a leading mark is decoded as a character and re-encoded,
	 * so it passes.
	 */
	public static boolean isValidUtf16Le(byte[] b){
		boolean isUTF = true;
		try {

			byte[] shiftBytes = new  String(b,"UTF-16LE").getBytes("UTF-16LE");
			DebugLog.log("ok");
			if(Arrays.equals(shiftBytes,b)){
				isUTF = true;
			}
			else{
				isUTF = false;
			}
		} catch (UnsupportedEncodingException e) {
			DebugLog.log("ok");
			isUTF = false;
		}
		return isUTF;
	}
	/**
	 * The same cleaning as getTitle, applied to artist.
	 */
	public static String getArtist(){
		artist = artist.replace(zeroPair, "");
		artist = artist.replace(zeroByte,"");
		artist = artist.replace(bomBigEndian,"");
		artist = artist.replace(bomLittleEndian,"");
		DebugLog2.log(artist);
		return artist;
	}
	/**
	 * The big-endian counterpart of isValidUtf16Le, used for encoding-2 frames.
	 */
	public static boolean isValidUtf16Be(byte[] b){
		boolean isUTF = true;
		try {

			byte[] shiftBytes = new  String(b,"UTF-16BE").getBytes("UTF-16BE");
			DebugLog.log("ok");
			if(Arrays.equals(shiftBytes,b)){
				isUTF = true;
			}
			else{
				isUTF = false;
			}
		} catch (UnsupportedEncodingException e) {
			DebugLog.log("ok");
			isUTF = false;
		}
		return isUTF;
	}
	/**
	 * The same cleaning as getTitle, applied to album.
	 */
	public static String getAlbum(){
		album = album.replace(zeroPair,"");
		album = album.replace(zeroByte,"");
		album = album.replace(bomBigEndian,"");
		album = album.replace(bomLittleEndian,"");
		DebugLog2.log(album);

		return album;
	}
	/**
	 * The same cleaning as getTitle, applied to the album artist.
	 */
	public static String getAlbumArtist(){
		albumArtist = albumArtist.replace(zeroPair,"");
		albumArtist = albumArtist.replace(zeroByte,"");
		albumArtist = albumArtist.replace(bomBigEndian,"");
		albumArtist = albumArtist.replace(bomLittleEndian,"");
		DebugLog2.log(albumArtist);
		return albumArtist;
	}
	/**
	 * The same cleaning as getTitle, applied to genre.
	 */
	public static String getGenre(){
		genre = genre.replace(zeroPair,"");
		genre = genre.replace(zeroByte,"");
		genre = genre.replace(bomBigEndian,"");
		genre = genre.replace(bomLittleEndian,"");
		DebugLog2.log(genre);
		return genre;
	}
	/**
	 * The same cleaning as getTitle, applied to year.
	 */
	public static String getYear(){
		year = year.replace(zeroPair,"");
		year = year.replace(zeroByte,"");
		year = year.replace(bomBigEndian,"");
		year = year.replace(bomLittleEndian,"");
		DebugLog2.log(year);
		return year;
	}
	/**
	 * This getter and the ones for disc position, the sort orders, composer and lyricist remove
	 * the zero-pair and BOM markers but not the single zeroByte marker.
	 */
	public static String getTrack(){
		track = track.replace(zeroPair,"");
		track = track.replace(bomBigEndian,"");
		track = track.replace(bomLittleEndian,"");
		DebugLog2.log(track);
		return track;
	}
	public static String getDiscPosition(){
		disc_position = disc_position.replace(zeroPair,"");
		disc_position = disc_position.replace(bomBigEndian,"");
		disc_position = disc_position.replace(bomLittleEndian,"");
		DebugLog2.log(disc_position);
		return disc_position;
	}
	public static String getTitleSort(){
		title_sort = title_sort.replace(zeroPair,"");
		title_sort = title_sort.replace(bomBigEndian,"");
		title_sort = title_sort.replace(bomLittleEndian,"");
		DebugLog2.log(title_sort);
		return title_sort;
	}
	public static String getArtistSort(){
		artist_sort = artist_sort.replace(zeroPair,"");
		artist_sort = artist_sort.replace(bomBigEndian,"");
		artist_sort = artist_sort.replace(bomLittleEndian,"");
		DebugLog2.log(artist_sort);
		return artist_sort;
	}
	public static String getAlbumSort(){
		album_sort = album_sort.replace(zeroPair,"");
		album_sort = album_sort.replace(bomBigEndian,"");
		album_sort = album_sort.replace(bomLittleEndian,"");
		DebugLog2.log(album_sort);

		return album_sort;
	}
	public static String getComposer(){
		composer = composer.replace(zeroPair,"");
		composer = composer.replace(bomBigEndian,"");
		composer = composer.replace(bomLittleEndian,"");
		DebugLog2.log(composer);
		return composer;
	}
	public static String getLyricist(){
		lyricist = lyricist.replace(zeroPair,"");
		lyricist = lyricist.replace(bomBigEndian,"");
		lyricist = lyricist.replace(bomLittleEndian,"");
		DebugLog2.log(lyricist);
		return lyricist;
	}
	/**
	 * 0 means the last parse found no rating, 1 to 5 otherwise; the int is autoboxed.
	 */
	public static Integer getRating(){
		return rating;
	}
	/**
	 * True only if the last parse saw ftyp at bytes 4 to 7.
	 */
	public static boolean isMp4(){
		if(isMp4){
			DebugLog2.log("ok");
		}
		return isMp4;
	}
	public static int getTagCount(){
		return tagCount;
	}
	/**
	 * Reflects the last parse that set it; the field comment lists which paths do.
	 */
	public static int getTagType(){
		DebugLog2.log(String.valueOf(tagType));
		return tagType;
	}

	/**
	 * Throws when length is negative or exceeds limit, the available byte count; length 6000000
	 * with limit 5000000 throws Invalid size: 6000000, and a length equal to limit passes.
	 */
	private static void checkLength(int length, int limit) throws IOException {
		if(length < 0 || length > limit){
			throw new IOException("Invalid size: " + length);
		}
	}

	// 検査例外を宣言せずにそのまま投げ直す
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so it never fails at run time, and T is inferred as
		// RuntimeException at an unconstrained call site, letting a checked exception pass without
		// a throws clause. The declared return type lets callers write throw sneakyThrow(e), so
		// the compiler sees the branch end; the method never returns.
		throw (T) thrown;
	}
}

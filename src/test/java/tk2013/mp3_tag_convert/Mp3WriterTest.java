/*
 * Checks the MP3 and FLAC tag writers and several Mp3TagReader paths against input files built
 * byte by byte in a per-test temporary folder. Each writer call gets the input path and a header
 * length and writes raw.mp3 into an out directory. The test then parses that file back through the
 * same static reader and compares the bytes after the new header with the original audio. The
 * helpers build ID3v2.3 frames, MP4 boxes and Xtra entries, and FLAC metadata blocks and Vorbis
 * comments. Their size fields are wide enough only for the small bodies used here.
 */
package tk2013.mp3_tag_convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Mp3WriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// fake MPEG-1 layer III frames: a frame header, then filler
	private static byte[] audio(int length) {
		// The bytes follow i*7+1, so any shift or loss in the copy breaks the comparison; the
		// first two bytes are then overwritten with ff fb.
		byte[] a = new byte[length];
		for (int i = 0; i < length; i++) {
			a[i] = (byte) (i * 7 + 1);
		}
		a[0] = (byte) 0xff;
		a[1] = (byte) 0xfb;
		return a;
	}

	private static byte[] cat(byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p);
		}
		return out.toByteArray();
	}

	// an ID3v2.3 frame with a UTF-8 text body
	private static byte[] frame(String id, String text) throws Exception {
		return frame(id, cat(new byte[]{3}, text.getBytes(StandardCharsets.UTF_8)));
	}

	private static byte[] frame(String id, byte[] body) throws Exception {
		// The size is four bytes with only the lowest one set, so bodies must stay under 256
		// bytes; the two trailing zero bytes are the frame flags.
		return cat(id.getBytes(StandardCharsets.US_ASCII), new byte[]{0, 0, 0, (byte) body.length, 0, 0}, body);
	}

	private File file(String name, byte[] content) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), content);
		return f;
	}

	private static Bitmap picture() {
		return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
	}

	private static String latin(byte[] b) {
		// ISO-8859-1 maps each byte to one char, so contains() searches the raw bytes and string
		// indexes equal byte offsets.
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void taggedMp3GetsNewTagKeepsOtherFramesAndAudio() throws Exception {
		// The frames total 102 bytes: TIT2 20, TPE1 21, TCOM 23, COMM 18, plus 20 zero padding
		// bytes.
		byte[] frames = cat(frame("TIT2", "old title"), frame("TPE1", "old artist"), frame("TCOM", "old composer"),
				frame("COMM", "keep me"), new byte[20]);
		// The header is "ID3", version 3.0 and no flags, then a synchsafe size whose last two
		// bytes carry length >> 7 and length & 0x7f, here 0 and 102; this layout holds only for
		// sizes under 16384.
		byte[] tag = cat(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (frames.length >> 7), (byte) (frames.length & 0x7f)}, frames);
		byte[] audio = audio(1254);
		File in = file("in.mp3", cat(tag, audio));
		String outDir = tmp.getRoot() + "/out";

		// For a tag at the start of the file, parseFile returns the tag length, and that value is
		// handed to the writer as the header length.
		int head = Mp3TagReader.parseFile(in.getPath(), false);
		new Mp3TagWriter2().writeTaggedMp3(null, in.getPath(), head, "Title", "Artist", "Album", "Album Artist",
				"Rock", "2013-05-01", "3/12", picture(), null, "la la", false, outDir, 0, false, 0, "1/2",
				"title sort", "artist sort", "album sort", "", "Lyricist", 4);

		File out = new File(outDir, "raw.mp3");
		// The getters are static and report the last file parsed, so every assertion below reads
		// the written file.
		int newHead = Mp3TagReader.parseFile(out.getPath(), false);
		assertEquals("Title", Mp3TagReader.getTitle());
		assertEquals("Artist", Mp3TagReader.getArtist());
		assertEquals("Album", Mp3TagReader.getAlbum());
		assertEquals("Album Artist", Mp3TagReader.getAlbumArtist());
		assertEquals("Rock", Mp3TagReader.getGenre());
		// Of "2013-05-01" only the year is expected back.
		assertEquals("2013", Mp3TagReader.getYear());
		assertEquals("3/12", Mp3TagReader.getTrack());
		assertEquals("1/2", Mp3TagReader.getDiscPosition());
		assertEquals("title sort", Mp3TagReader.getTitleSort());
		assertEquals("artist sort", Mp3TagReader.getArtistSort());
		assertEquals("album sort", Mp3TagReader.getAlbumSort());
		assertEquals("", Mp3TagReader.getComposer());
		assertEquals("Lyricist", Mp3TagReader.getLyricist());
		assertEquals("la la", Mp3TagReader.getLyrics());
		assertEquals(4, (int) Mp3TagReader.getRating());

		byte[] written = Files.readAllBytes(out.toPath());
		String tagText = latin(Arrays.copyOfRange(written, 0, newHead));
		assertTrue(tagText.contains("keep me"));
		assertTrue(tagText.contains("APIC"));
		assertTrue(tagText.contains("image/jpeg"));
		// The tag must keep the COMM frame and gain an APIC picture stored as image/jpeg. It must
		// contain no "old" string, so each replaced or cleared frame is dropped rather than kept
		// beside its new value.
		assertFalse(tagText.contains("old"));
		// Everything after the new header must be the untouched 1254 audio bytes.
		assertArrayEquals(audio, Arrays.copyOfRange(written, newHead, written.length));
	}

	@Test
	public void untaggedMp3GetsTagBeforeWholeAudio() throws Exception {
		byte[] audio = audio(1254);
		File in = file("in.mp3", audio);
		String outDir = tmp.getRoot() + "/out";

		int head = Mp3TagReader.parseFile(in.getPath(), false);
		// For a file without a tag the returned header length is 1. That value goes to writeMp3 as
		// it is, and the whole audio must still follow the new tag.
		assertEquals(1, head);
		new Mp3TagWriter3().writeMp3(null, in.getPath(), head, "Title", "Artist", "Album", "", "", "", "7",
				null, null, "", false, outDir, 0, "", "", "", "", "Composer", "", 5);

		File out = new File(outDir, "raw.mp3");
		int newHead = Mp3TagReader.parseFile(out.getPath(), false);
		assertEquals("Title", Mp3TagReader.getTitle());
		assertEquals("Artist", Mp3TagReader.getArtist());
		assertEquals("Album", Mp3TagReader.getAlbum());
		assertEquals("7", Mp3TagReader.getTrack());
		assertEquals("Composer", Mp3TagReader.getComposer());
		assertEquals(5, (int) Mp3TagReader.getRating());
		byte[] written = Files.readAllBytes(out.toPath());
		assertArrayEquals(audio, Arrays.copyOfRange(written, newHead, written.length));
	}

	@Test
	public void shortLastChunkIsKeptAndId3v1TagDropped() throws Exception {
		Mp3TagWriter3 writer = new Mp3TagWriter3();
		byte[] shortAudio = audio(100);
		byte[] audio = audio(1254);
		// A 128-byte block starting "TAG" after the audio, which must not appear in the output.
		byte[] id3v1 = new byte[128];
		id3v1[0] = 'T';
		id3v1[1] = 'A';
		id3v1[2] = 'G';
		File shortFile = file("short.mp3", shortAudio);
		File withV1 = file("v1.mp3", cat(audio, id3v1));

		for (File in : new File[]{shortFile, withV1}) {
			String outDir = tmp.getRoot() + "/" + in.getName() + ".out";
			writer.writeMp3(null, in.getPath(), 1, "Title", "", "", "", "", "", "", null, null, "", false,
					outDir, 0, "", "", "", "", "", "", 0);
			File out = new File(outDir, "raw.mp3");
			int newHead = Mp3TagReader.parseFile(out.getPath(), false);
			byte[] written = Files.readAllBytes(out.toPath());
			// The 100-byte file must come out whole, and the 1254-byte one must lose exactly its
			// trailing ID3v1 block.
			assertArrayEquals(in == shortFile ? shortAudio : audio, Arrays.copyOfRange(written, newHead, written.length));
		}
	}

	@Test
	public void extendedHeaderIsSkippedAndLatin1LyricsKeepTheirFirstLetter() throws Exception {
		// The USLT body is encoding 0 (ISO-8859-1), language "eng", an empty descriptor ended by
		// 0, then the text; the reader must not drop the "H".
		byte[] lyrics = cat(new byte[]{0, 'e', 'n', 'g', 0}, "Hello world".getBytes(StandardCharsets.ISO_8859_1));
		// flags: unsynchronisation and extended header; the extended header: size 6, flags, padding size
		byte[] frames = cat(new byte[]{0, 0, 0, 6, 0, 0, 0, 0, 0, 0}, frame("TIT2", "Title"), frame("USLT", lyrics));
		// Flags 0xc0 set both bits. The size fits in the last byte because the frames total 52
		// bytes (10 of extended header, 16 of TIT2, 26 of USLT), which gives a 62-byte tag for
		// parseFile to return.
		byte[] tag = cat(new byte[]{'I', 'D', '3', 3, 0, (byte) 0xc0, 0, 0, 0, (byte) frames.length}, frames);

		// the tag's size counts the extended header: the audio starts right after the tag
		assertEquals(tag.length, Mp3TagReader.parseFile(file("v23.mp3", cat(tag, audio(200))).getPath(), false));
		assertEquals("Title", Mp3TagReader.getTitle());
		assertEquals("Hello world", Mp3TagReader.getLyrics());
		// the extended header alone, without unsynchronisation
		tag[5] = 0x40;
		Mp3TagReader.parseFile(file("ext.mp3", cat(tag, audio(200))).getPath(), false);
		assertEquals("Title", Mp3TagReader.getTitle());
		tag[5] = (byte) 0xc0;
		// the same header after leading zero bytes, after a text line, and as ID3v2.4
		Mp3TagReader.parseFile(file("zeros.mp3", cat(new byte[4], tag, audio(200))).getPath(), false);
		Mp3TagReader.parseFile(file("array.mp3", cat("array}\n".getBytes(StandardCharsets.US_ASCII), tag, audio(200))).getPath(), false);
		// Byte 3 is the major version; read as 2.4, the same bytes must still give the tag length.
		tag[3] = 4;
		assertEquals(tag.length, Mp3TagReader.parseFile(file("v24.mp3", cat(tag, audio(200))).getPath(), false));
	}

	@Test
	public void audioCutLongerThanTheShortLastBlockWritesOnlyTheAudio() throws Exception {
		byte[] audio = audio(1254);
		File in = file("in.mp3", audio);
		String outDir = tmp.getRoot() + "/out";
		// Head 0, and 2000 where the other calls pass 0. The 2000 exceeds the 1254-byte file, yet
		// the test expects the full audio after the tag.
		new Mp3TagWriter2().writeTaggedMp3(null, in.getPath(), 0, "Title", "", "", "", "", "", "", null, null, "",
				false, outDir, 2000, false, 0, "", "", "", "", "", "", 0);

		File out = new File(outDir, "raw.mp3");
		int newHead = Mp3TagReader.parseFile(out.getPath(), false);
		byte[] written = Files.readAllBytes(out.toPath());
		assertArrayEquals(audio, Arrays.copyOfRange(written, newHead, written.length));
	}

	// an MP4 box, and an Xtra entry: size, name length, name, one value (size, type, data)
	private static byte[] box(String type, byte[] content) throws Exception {
		// Only the low size byte is set, so content must stay under 248 bytes.
		return cat(new byte[]{0, 0, 0, (byte) (content.length + 8)}, type.getBytes(StandardCharsets.US_ASCII), content);
	}

	private static byte[] xtra(String name, byte[] data) throws Exception {
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		// The entry size 18 + name + data counts its own 4-byte size, the 4-byte name length, the
		// name, the value count 1, the value size 6 + data, and the 2-byte type 19. Example:
		// "WM/A" with one data byte gives 23.
		return cat(new byte[]{0, 0, 0, (byte) (18 + n.length + data.length), 0, 0, 0, (byte) n.length}, n,
				new byte[]{0, 0, 0, 1, 0, 0, 0, (byte) (6 + data.length), 0, 19}, data);
	}

	@Test
	public void mp4XtraRatingIsFoundAfterEntriesOfOtherSizes() throws Exception {
		// The entries are 23, 35 and 45 bytes long, so the reader must advance by each entry's own
		// size to reach the rating. Its data byte 50 must read as rating 3.
		byte[] entries = cat(xtra("WM/A", new byte[1]), xtra("WM/Bigger", new byte[]{1, 2, 3, 4, 5, 6, 7, 8}),
				xtra("WM/SharedUserRating", new byte[]{50, 0, 0, 0, 0, 0, 0, 0}));
		// A minimal MP4 input: an ftyp box, then moov/udta/Xtra holding the three entries.
		File in = file("in.m4a", cat(box("ftyp", "M4A ".getBytes(StandardCharsets.US_ASCII)),
				box("moov", box("udta", box("Xtra", entries)))));

		Mp3TagReader.parseFile(in.getPath(), false);
		assertEquals(3, (int) Mp3TagReader.getRating());
	}

	// a FLAC metadata block header: type (with the last-block bit), 24-bit length
	static byte[] block(int type, byte[] body) throws Exception {
		return cat(new byte[]{(byte) type, (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length}, body);
	}

	static byte[] comment(String text) throws Exception {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		// Vorbis comment lengths are little-endian; only the first byte is set, so each text must
		// stay under 256 bytes.
		return cat(new byte[]{(byte) b.length, 0, 0, 0}, b);
	}

	@Test
	public void flacGetsNewCommentsAndPictureKeepsOtherCommentsAndAudio() throws Exception {
		byte[] streamInfo = new byte[34];
		streamInfo[1] = 16;
		// The vendor string, then the comment count 3 as a little-endian word, then the three
		// comments. 0x84 below is block type 4 with the last-block bit set.
		byte[] comments = cat(comment("vendor"), new byte[]{3, 0, 0, 0}, comment("TITLE=old title"),
				comment("ARTIST=old artist"), comment("DESCRIPTION=keep me"));
		byte[] audio = audio(1254);
		audio[1] = (byte) 0xf8;
		File in = file("in.flac", cat("fLaC".getBytes(StandardCharsets.US_ASCII), block(0, streamInfo),
				block(0x84, comments), audio));
		String outDir = tmp.getRoot() + "/out";
		Bitmap bitmap = picture();

		new FlacTagWriter().writeTaggedFile(null, in.getPath(), 0, "Title", "Artist", "Album", "Album Artist",
				"Rock", "2013", "3", bitmap, null, "la la", false, outDir, 0, false, 0, "Composer", "Lyricist");

		File out = new File(outDir, "raw.mp3");
		Mp3TagReader.parseFile(out.getPath(), false);
		assertEquals("Title", Mp3TagReader.getTitle());
		assertEquals("Artist", Mp3TagReader.getArtist());
		assertEquals("Album", Mp3TagReader.getAlbum());
		assertEquals("Album Artist", Mp3TagReader.getAlbumArtist());
		assertEquals("Rock", Mp3TagReader.getGenre());
		assertEquals("2013", Mp3TagReader.getYear());
		assertEquals("3", Mp3TagReader.getTrack());
		assertEquals("Composer", Mp3TagReader.getComposer());
		assertEquals("Lyricist", Mp3TagReader.getLyricist());
		assertEquals("la la", Mp3TagReader.getLyrics());

		// The same bitmap compressed to JPEG at quality 100 must appear byte for byte in the
		// output, so the writer's encoding must match this one.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		byte[] written = Files.readAllBytes(out.toPath());
		String text = latin(written);
		assertTrue(text.contains("DESCRIPTION=keep me"));
		// DESCRIPTION must survive while the old TITLE and ARTIST comments are replaced, and the
		// audio must still end the file unchanged.
		assertFalse(text.contains("old"));
		assertTrue(text.contains(latin(jpeg.toByteArray())));
		assertArrayEquals(audio, Arrays.copyOfRange(written, written.length - audio.length, written.length));
	}

	@Test
	public void flacPictureRemovedFromLastBlockStillEndsMetadata() throws Exception {
		// One comment. The comments block below is type 4 without the last-block bit, which sits
		// instead on the picture block 0x86.
		byte[] comments = cat(comment("vendor"), new byte[]{1, 0, 0, 0}, comment("TITLE=old title"));
		byte[] mime = "image/jpeg".getBytes(StandardCharsets.US_ASCII);
		// The picture body is type 3, the MIME length and "image/jpeg", then 20 zero bytes for the
		// empty description and the four image fields, then a 4-byte "jpeg" payload.
		byte[] picture = cat(new byte[]{0, 0, 0, 3, 0, 0, 0, (byte) mime.length}, mime, new byte[20],
				new byte[]{0, 0, 0, 4, 'j', 'p', 'e', 'g'});
		byte[] audio = audio(1254);
		audio[1] = (byte) 0xf8;
		File in = file("in.flac", cat("fLaC".getBytes(StandardCharsets.US_ASCII), block(0, new byte[34]),
				block(4, comments), block(0x86, picture), audio));
		String outDir = tmp.getRoot() + "/out";

		// The true after the empty lyrics is expected to drop the picture. Since the dropped block
		// was the last one, reading the title back and finding the audio at the end show that the
		// remaining blocks still close the metadata.
		new FlacTagWriter().writeTaggedFile(null, in.getPath(), 0, "Title", "", "", "", "", "", "", null, null, "",
				true, outDir, 0, false, 0, "", "");

		File out = new File(outDir, "raw.mp3");
		Mp3TagReader.parseFile(out.getPath(), false);
		assertEquals("Title", Mp3TagReader.getTitle());
		byte[] written = Files.readAllBytes(out.toPath());
		assertFalse(latin(written).contains("image/jpeg"));
		assertArrayEquals(audio, Arrays.copyOfRange(written, written.length - audio.length, written.length));
	}
}

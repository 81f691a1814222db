/*
 * Drives the batch edit end to end under Robolectric. Files built in a temporary folder are
 * registered through Library, and their ids, joined into a slash-separated list, open
 * Set_Convert_mp3_det. After the fields are set, save clicks Save and the confirmation, then runs
 * the Now_edit_Activity intent the screen started. It waits on the main looper until a summary
 * dialog replaces the progress dialog, checks the succeeded and failed counts, presses OK and
 * expects MainActivity started with MainActivity.update set. Results are read back from the files
 * with Mp3TagReader or from the MediaStore rows.
 */
package tk2013.mp3_tag_convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tk2013.mp3_tag_convert.WmaWriterTest.concat;
import static tk2013.mp3_tag_convert.WmaWriterTest.descriptor;
import static tk2013.mp3_tag_convert.WmaWriterTest.le;
import static tk2013.mp3_tag_convert.WmaWriterTest.object;
import static tk2013.mp3_tag_convert.WmaWriterTest.utf16;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The save of the batch edit, queued rows written by Now_edit_Activity, one test a job. */
@RunWith(RobolectricTestRunner.class)
public class SaveEditTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The ids of the files under edit, starting and ending with '/', for example "/5/6/" after two
     * adds; "/" alone names none.
     */
    private final StringBuilder ids = new StringBuilder("/");

    @Before
    public void library() {
        Library.register();
    }

    private File add(File file) throws Exception {
        ids.append(Library.add(context, file)).append('/');
        return file;
    }

    private File file(String name, byte[]... parts) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), concat(parts));
        return add(file);
    }

    /** The batch edit of the added files; a picture comes back from Search_artwork (request 3). */
    private Set_Convert_mp3_det edit(File picture) throws Exception {
        ActivityController<Set_Convert_mp3_det> controller = Robolectric.buildActivity(Set_Convert_mp3_det.class,
                new Intent(context, Set_Convert_mp3_det.class).putExtra("edit_list", ids.toString())).setup();
        if (picture != null) {
            // Hands back the picture path as the result of request 3 with RESULT_OK, then pauses
            // and resumes the screen as the platform does around a returning result.
            controller.get().onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("img_url", picture.getPath()));
            controller.pause().resume();
        }
        return controller.get();
    }

    /** Saves, confirms, runs the writing screen (the removed files go after queueing), checks its summary and OK. */
    private void save(Set_Convert_mp3_det screen, int succeeded, int failed, File... removed) throws Exception {
        // button1 is Save, and its confirmation is the latest AlertDialog.
        screen.findViewById(R.id.button1).performClick();
        Dialog confirm = ShadowAlertDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent writing = null;
        // Polls up to 500 times, each a 20 ms sleep and a looper run (about 10 s in all), until
        // the screen has started the writing screen.
        for (int i = 0; writing == null && i < 500; i++) {
            idle();
            writing = shadowOf(screen).getNextStartedActivity();
        }
        // Deleting here, after queueing and before Now_edit_Activity exists, makes those rows fail
        // when written.
        for (File file : removed) {
            file.delete();
        }
        Now_edit_Activity activity = Robolectric.buildActivity(Now_edit_Activity.class, writing).setup().get();
        Dialog summary = confirm;
        // Waits, up to 1000 rounds, until the newest dialog is neither the confirmation nor a
        // progress dialog, which leaves the summary.
        for (int i = 0; (summary == confirm || summary instanceof ProgressDialog) && i < 1000; i++) {
            idle();
            summary = ShadowAlertDialog.getLatestDialog();
        }
        assertEquals("Done.\n\nSucceeded: " + succeeded + " / Failed: " + failed,
                shadowOf((AlertDialog) summary).getMessage().toString());
        // Cleared first so that the assertTrue below shows pressing OK sets it.
        MainActivity.update = false;
        ((AlertDialog) summary).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MainActivity.update);
    }

    private static void idle() throws InterruptedException {
        // The sleep gives other threads time to post their results before the main looper runs
        // what is queued.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File picture() throws Exception {
        File file = folder.newFile("picture.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 6-by-4 JPEG, so a width of 6 read back identifies this picture.
            Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The width of the first JPEG picture in the file, or 0. */
    private static int pictureWidth(File file) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 keeps one char per byte, so the index of the JPEG start marker ff d8 ff is a
        // byte offset; decoding runs from there to the end of the file.
        int at = text.indexOf("\u00ff\u00d8\u00ff");
        Bitmap bitmap = at < 0 ? null : BitmapFactory.decodeByteArray(text.getBytes(StandardCharsets.ISO_8859_1), at, text.length() - at);
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    /** Artist changed, album left blank, genre's remove box ticked, a new picture: reads back so. */
    private void changeArtistRemoveGenreNewPicture(File file, String album) throws Exception {
        // The editText2 text is expected back as the artist, and ticking checkBox6 as an empty
        // genre. The album field is not touched, so each caller passes the album its file already
        // had.
        Set_Convert_mp3_det screen = edit(picture());
        ((TextView) screen.findViewById(R.id.editText2)).setText("Zed");
        ((CheckBox) screen.findViewById(R.id.checkBox6)).setChecked(true);
        // One file, so one success and no failure.
        save(screen, 1, 0);
        Mp3TagReader.parseFile(file.getPath(), false);
        assertEquals("Zed", Mp3TagReader.getArtist());
        assertEquals(album, Mp3TagReader.getAlbum());
        assertEquals("", Mp3TagReader.getGenre());
        assertEquals(6, pictureWidth(file));
    }

    @Test
    public void taggedMp3() throws Exception {
        File file = add(Library.mp3(folder.getRoot(), "a.mp3", "TIT2", "Alpha", "TPE1", "Ann", "TALB", "One", "TCON", "Rock"));
        changeArtistRemoveGenreNewPicture(file, "One");
        assertEquals("Alpha", Mp3TagReader.getTitle());
        // Only one row exists, so the first row is this file's; its artist must be updated too.
        Cursor row = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media.ARTIST }, null, null, null);
        row.moveToFirst();
        assertEquals("Zed", row.getString(0));
    }

    @Test
    public void untaggedMp3GetsATagWithTheRating() throws Exception {
        File file = file("a.mp3", Library.audio());
        Set_Convert_mp3_det screen = edit(null);
        ((RatingBar) screen.findViewById(R.id.Rating01)).setRating(4);
        save(screen, 1, 0);
        // An untagged file parses to 1, so any larger value means a tag was written.
        assertTrue(Mp3TagReader.parseFile(file.getPath(), false) > 1);
        assertEquals(4, (int) Mp3TagReader.getRating());
    }

    @Test
    public void toAlbumGivesEachFileItsTitle() throws Exception {
        File a = add(Library.mp3(folder.getRoot(), "a.mp3", "TIT2", "Alpha", "TALB", "One"));
        File b = add(Library.mp3(folder.getRoot(), "b.mp3", "TIT2", "Beta", "TALB", "One"));
        Set_Convert_mp3_det screen = edit(null);
        // button14 fills the album from each file's own title, so two files get two different
        // albums.
        screen.findViewById(R.id.button14).performClick();
        save(screen, 2, 0);
        Mp3TagReader.parseFile(a.getPath(), false);
        assertEquals("Alpha", Mp3TagReader.getAlbum());
        Mp3TagReader.parseFile(b.getPath(), false);
        assertEquals("Beta", Mp3TagReader.getAlbum());
    }

    @Test
    public void toAlbumThenClearedLeavesTheAlbum() throws Exception {
        File a = add(Library.mp3(folder.getRoot(), "a.mp3", "TIT2", "Alpha", "TALB", "One"));
        Set_Convert_mp3_det screen = edit(null);
        // Clearing the album field after button14 must leave the album as it was, with neither the
        // title nor a blank written.
        screen.findViewById(R.id.button14).performClick();
        ((TextView) screen.findViewById(R.id.editText3)).setText("");
        save(screen, 1, 0);
        Mp3TagReader.parseFile(a.getPath(), false);
        assertEquals("One", Mp3TagReader.getAlbum());
    }

    @Test
    public void aListOfJustASlashGoesBackToTheSetList() {
        // A list naming no ids sends the screen straight to SetEditActivity.
        ActivityController<Set_Convert_mp3_det> controller = Robolectric.buildActivity(Set_Convert_mp3_det.class,
                new Intent(context, Set_Convert_mp3_det.class).putExtra("edit_list", "/")).setup();
        assertEquals(SetEditActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        controller.destroy();
    }

    @Test
    public void genrePickerOpensWhenNoSongHasAGenre() throws Exception {
        // The row is inserted directly with only its path, so no row has a genre; after the click
        // and the wait for Library's tasks, button4 must be enabled.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, Library.mp3(folder.getRoot(), "a.mp3").getPath());
        ids.append(context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values).getLastPathSegment()).append('/');
        Set_Convert_mp3_det screen = edit(null);
        screen.findViewById(R.id.button4).performClick();
        Library.waitForTasks();
        assertTrue(screen.findViewById(R.id.button4).isEnabled());
    }

    @Test
    public void flac() throws Exception {
        byte[] streamInfo = new byte[34];
        streamInfo[1] = 16;
        byte[] audio = Library.audio();
        audio[1] = (byte) 0xF8;
        // FLAC with a 34-byte STREAMINFO block and a last comments block of count 2 holding TITLE
        // and ARTIST; the audio starts ff f8.
        File file = file("a.flac", "fLaC".getBytes(StandardCharsets.US_ASCII), Mp3WriterTest.block(0, streamInfo),
                Mp3WriterTest.block(0x84, concat(Mp3WriterTest.comment("vendor"), new byte[] { 2, 0, 0, 0 },
                        Mp3WriterTest.comment("TITLE=Alpha"), Mp3WriterTest.comment("ARTIST=Ann"))), audio);
        Set_Convert_mp3_det screen = edit(null);
        ((TextView) screen.findViewById(R.id.editText2)).setText("Zed");
        save(screen, 1, 0);
        Mp3TagReader.parseFile(file.getPath(), false);
        assertEquals("Alpha", Mp3TagReader.getTitle());
        // Only the artist was edited, so the title must come back unchanged.
        assertEquals("Zed", Mp3TagReader.getArtist());
    }

    @Test
    public void aFileRemovedAfterQueueingFailsAndTheOthersRun() throws Exception {
        File gone = add(Library.mp3(folder.getRoot(), "a.mp3", "TIT2", "Alpha"));
        File kept = add(Library.mp3(folder.getRoot(), "b.mp3", "TIT2", "Beta"));
        Set_Convert_mp3_det screen = edit(null);
        ((TextView) screen.findViewById(R.id.editText2)).setText("Zed");
        // gone is deleted after queueing. The summary expects one success and one failure, and the
        // other file must still be written.
        save(screen, 1, 1, gone);
        Mp3TagReader.parseFile(kept.getPath(), false);
        assertEquals("Zed", Mp3TagReader.getArtist());
    }

    @Test
    public void m4aStaysM4a() throws Exception {
        byte[] ftyp = M4aWriterTest.box("ftyp", "M4A \0\0\0\0M4A mp42isom".getBytes(StandardCharsets.ISO_8859_1));
        // The moov's chunk offsets point at the mdat payload, counted past ftyp, moov and the
        // 8-byte mdat header.
        File file = file("a.m4a", ftyp, M4aWriterTest.moov(ftyp.length + M4aWriterTest.moov(0).length + 8),
                M4aWriterTest.box("mdat", new byte[300]));
        changeArtistRemoveGenreNewPicture(file, "Album");
        // After the save the file must still parse as MP4.
        assertTrue(Mp3TagReader.isMp4());
    }

    @Test
    public void wma() throws Exception {
        // Content description: two-byte lengths of 12 for the title and 8 for the author, zero for
        // the other three lengths, then the two strings.
        byte[] description = object(WmaWriterTest.CONTENT_DESCRIPTION,
                concat(le(12, 2), le(8, 2), le(0, 6), utf16("Title"), utf16("Ann")));
        // An extended description with two descriptors, album and genre; the helper expects the
        // genre gone and the album kept.
        byte[] extended = object(WmaWriterTest.EXTENDED_CONTENT_DESCRIPTION,
                concat(le(2, 2), descriptor("WM/AlbumTitle", "Album"), descriptor("WM/Genre", "Rock")));
        // Header object: the child count 3 as four little-endian bytes, the two bytes 1 and 2,
        // then file properties with 80 zero bytes and the two descriptions. A 50-byte data object
        // follows.
        File file = file("a.wma", object(WmaWriterTest.HEADER, concat(le(3, 4), new byte[] { 1, 2 },
                object(WmaWriterTest.FILE_PROPERTIES, new byte[80]), description, extended)),
                object(WmaWriterTest.DATA, new byte[50]));
        changeArtistRemoveGenreNewPicture(file, "Album");
    }
    @Test
    public void removeAllClearsTheTagsButTheTitle() throws Exception {
        File file = add(Library.mp3(folder.getRoot(), "a.mp3", "TIT2", "Alpha", "TPE1", "Ann", "TALB", "One", "TCON", "Rock"));
        // The first save gives the file a picture and rating 3, so the second save has something
        // to clear.
        Set_Convert_mp3_det first = edit(picture());
        ((RatingBar) first.findViewById(R.id.Rating01)).setRating(3);
        save(first, 1, 0);
        // With checkBox1 ticked, the save must empty artist, album and genre, zero the rating and
        // drop the picture, yet keep the title.
        Set_Convert_mp3_det screen = edit(null);
        ((CheckBox) screen.findViewById(R.id.checkBox1)).setChecked(true);
        save(screen, 1, 0);
        Mp3TagReader.parseFile(file.getPath(), false);
        assertEquals("Alpha", Mp3TagReader.getTitle());
        assertEquals("", Mp3TagReader.getArtist() + Mp3TagReader.getAlbum() + Mp3TagReader.getGenre());
        assertEquals(0, (int) Mp3TagReader.getRating());
        assertEquals(0, pictureWidth(file));
    }

    /** An MP4 file that the save writes as .m4a beside it (the m4a_d preference at 1). */
    private File mp4(String name) throws Exception {
        // commit() stores m4a_d synchronously, so the value is in place before the screen is
        // built.
        context.getSharedPreferences("PreferencesFile", Context.MODE_PRIVATE).edit().putInt("m4a_d", 1).commit();
        byte[] ftyp = M4aWriterTest.box("ftyp", "M4A \0\0\0\0M4A mp42isom".getBytes(StandardCharsets.ISO_8859_1));
        return file(name, ftyp, M4aWriterTest.moov(ftyp.length + M4aWriterTest.moov(0).length + 8),
                M4aWriterTest.box("mdat", new byte[300]));
    }

    @Test
    public void mp4ToM4aLeavesTheRowOfASimilarPath() throws Exception {
        // aXb.mp4 is registered but not added to ids, so it is not edited; its path differs from
        // a_b.mp4 only where SQL LIKE's '_' matches any single character.
        String other = Library.mp3(folder.getRoot(), "aXb.mp4").getPath();
        Library.add(context, new File(other));
        File file = mp4("a_b.mp4");
        File m4a = new File(folder.getRoot(), "a_b.m4a");
        save(edit(null), 1, 0);
        assertTrue(m4a.exists() && !file.exists());
        // Sorted by _data, aXb.mp4 comes first because 'X' (0x58) sorts before '_' (0x5F), so the
        // second row must be the renamed .m4a.
        Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media.DATA }, null, null, "_data");
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals(other, rows.getString(0));
        rows.moveToNext();
        assertEquals(m4a.getPath(), rows.getString(0));
        rows.close();
    }

    @Test
    public void aSaveThatCannotBeMovedKeepsTheOriginal() throws Exception {
        File file = mp4("a.mp4");
        byte[] original = Files.readAllBytes(file.toPath());
        // A directory named a.m4a that holds a file takes the target name. The save therefore
        // counts one failure, and the .mp4 must stay byte for byte as it was.
        new File(folder.newFolder("a.m4a"), "x").createNewFile();
        save(edit(null), 0, 1);
        assertArrayEquals(original, Files.readAllBytes(file.toPath()));
    }
}

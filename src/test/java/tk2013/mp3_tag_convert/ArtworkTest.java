/*
 * Robolectric tests that drive the tag editor's artwork handling end to end. Before each test, the
 * song list is built with one MP3 whose tag holds a 20 by 20 JPEG, and that song is opened on the
 * edit screen. The tests then feed the edit screen pictures from the gallery, from a local HTTP
 * server through Search_image, or from the Pictures folder through Search_artwork. Every result
 * goes back to the edit screen through answer, and Library.waitForTasks lets background loading
 * and writing finish before anything is checked. The fields song, list, controller and screen are
 * set up fresh before each test and shared by the helpers.
 */
package tk2013.mp3_tag_convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ArtworkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File song;
    private MainActivity list;
    private ActivityController<Set_Convert_mp3_det> controller;
    private Set_Convert_mp3_det screen;

    /** Opens the edit screen from the song list for one ticked song that has a picture. */
    @Before
    public void edit() throws Exception {
        Library.register();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Decoding the JPEG through ISO-8859-1 maps each byte to exactly one char, so the picture
        // bytes reach the tag unchanged when Library.mp3 encodes the frame text back with the same
        // charset.
        song = Library.mp3(folder.getRoot(), "a.mp3", "TIT2", "Alpha",
                "APIC", "image/jpeg\0\3\0" + new String(jpeg(20, 20), StandardCharsets.ISO_8859_1));
        Library.add(RuntimeEnvironment.getApplication(), song);
        // Clicking row 0 ticks the only song, and button1 then starts the edit screen; the intent
        // it started is replayed to build that screen with the same extras.
        list = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        ((ListView) list.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        ((Button) list.findViewById(R.id.button1)).performClick();
        controller = Robolectric.buildActivity(Set_Convert_mp3_det.class, shadowOf(list).getNextStartedActivity()).setup();
        screen = controller.get();
    }

    /**
     * A blank ARGB bitmap compressed at quality 90 still decodes to the given width and height,
     * which is all the size checks rely on.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The parent folders are created first because the public Pictures directory may not exist yet
     * in the test environment.
     */
    private static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Idling the main looper after the click runs whatever the dialog's handler posted, so results
     * are in place when the next assertion reads them.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The request code is checked here so that each caller also confirms which picker the button
     * opens.
     */
    private Intent pressFor(int button, int request) {
        ((Button) screen.findViewById(button)).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        return started.intent;
    }

    /** The edit screen gets a result as it comes back to the front. */
    private void answer(Intent request, Intent data) {
        // The screen is paused and stopped before the result arrives and brought back afterwards,
        // matching the order in which the platform hands a result to an activity before it
        // resumes.
        controller.pause().stop();
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, data);
        controller.restart().start().resume();
    }

    /**
     * The size button reads height, then width: a 40 by 30 picture shows as "30*40".
     */
    private String size() {
        return ((Button) screen.findViewById(R.id.button19)).getText().toString();
    }

    private Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imageView5)).getDrawable()).getBitmap();
    }

    @Test
    public void theSongsPictureShowsInItsRowAndStartsTheEdit() throws Exception {
        // The rows load their pictures in the background, so the tasks must finish before the
        // cover in the list is read.
        Library.waitForTasks();
        ImageView cover = list.findViewById(R.id.ImageView1);
        assertEquals(20, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        assertEquals("20*20", size());
        assertEquals(20, shown().getWidth());
    }

    @Test
    public void galleryPictureIsShownWithItsSize() throws Exception {
        File picture = write(folder.newFile("g.jpg"), jpeg(40, 30));
        Intent pick = pressFor(R.id.button9, 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        answer(pick, new Intent().setData(Uri.fromFile(picture)));
        assertEquals("30*40", size());
        assertEquals(40, shown().getWidth());
    }

    /** Search_image as long-pressing the image at url leaves it: the download's dialog shown. */
    private static Search_image longPress(Intent request, String url) throws Exception {
        Search_image search = Robolectric.buildActivity(Search_image.class, request).setup().get();
        WebView web = search.findViewById(R.id.webView1);
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        Library.waitForTasks();
        return search;
    }

    @Test
    public void webImageLongPressedIsDownloadedAndShownAndSaveAsWritesItToPictures() throws Exception {
        byte[] image = jpeg(64, 48);
        // Port 0 lets the system pick a free port, which is then read back to build the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.jpg", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            // The search dialog is filled with an artist and an exact size of 300 by 200, and
            // confirming it must start Search_image with request code 2.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.jpg";
            ((Button) screen.findViewById(R.id.button10)).performClick();
            ((TextView) dialog().findViewById(R.id.editText2)).setText("Ann");
            ((CheckBox) dialog().findViewById(R.id.checkBox1)).setChecked(true);
            ((TextView) dialog().findViewById(R.id.editText10)).setText("300");
            ((TextView) dialog().findViewById(R.id.editText11)).setText("200");
            press(AlertDialog.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(2, started.requestCode);

            Search_image search = longPress(started.intent, url);
            // The exact size entered in the dialog must appear at the end of the loaded search URL
            // as the isz:ex, iszw and iszh parameters.
            assertTrue(shadowOf((WebView) search.findViewById(R.id.webView1)).getLastLoadedUrl().endsWith("&tbs=isz:ex,iszw:300,iszh:200"));
            // The positive button returns the url itself as img_url; the edit screen then
            // downloads it, which the wait below lets finish.
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
            assertEquals(url, shadowOf(search).getResultIntent().getStringExtra("img_url"));
            answer(started.intent, shadowOf(search).getResultIntent());
            Library.waitForTasks();
            assertEquals("48*64", size());
            assertEquals(64, shown().getWidth());

            // The negative button saves the download into the public Pictures folder and returns
            // the saved path as img_uri.
            Search_image saving = longPress(started.intent, url);
            press(AlertDialog.BUTTON_NEGATIVE);
            File saved = new File(shadowOf(saving).getResultIntent().getStringExtra("img_uri"));
            assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
            assertEquals(64, BitmapFactory.decodeFile(saved.getPath()).getWidth());

            // No handler is registered for the none path, so the download fails; the url is still
            // returned, but there is no img_uri.
            Search_image failed = longPress(started.intent, url.replace("cover", "none"));
            press(AlertDialog.BUTTON_NEGATIVE);
            assertEquals(url.replace("cover", "none"), shadowOf(failed).getResultIntent().getStringExtra("img_url"));
            assertEquals(null, shadowOf(failed).getResultIntent().getStringExtra("img_uri"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFailedWebDownloadSavesAndKeepsTheSongsPicture() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // no image: 404
        server.start();
        try {
            // Delivering request 2 straight to onActivityResult, then pausing and resuming, makes
            // the screen attempt the download, which gets a 404.
            screen.onActivityResult(2, Activity.RESULT_OK,
                    new Intent().putExtra("img_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.jpg"));
            controller.pause().resume();
            Library.waitForTasks();
        } finally {
            server.stop(0);
        }
        ((TextView) screen.findViewById(R.id.editText2)).setText("Zed");
        ((Button) screen.findViewById(R.id.button1)).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        Library.waitForTasks();
        // Now_edit_Activity, started by the confirmed write, is what rewrites the file, so it is
        // built from that intent and its tasks are awaited.
        Robolectric.buildActivity(Now_edit_Activity.class, shadowOf(screen).getNextStartedActivity()).setup();
        Library.waitForTasks();
        Mp3TagReader.parseFile(song.getPath(), false);
        assertEquals("Zed", Mp3TagReader.getArtist());
        assertTrue(new String(Files.readAllBytes(song.toPath()), StandardCharsets.ISO_8859_1).contains("APIC"));
    }

    @Test
    public void filesScreenListsThePicturesAndATapSetsOne() throws Exception {
        write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "cover.jpg"), jpeg(40, 30));
        Intent request = pressFor(R.id.button12, 3);
        Search_artwork files = Robolectric.buildActivity(Search_artwork.class, request).setup().get();
        // Search_artwork's list is the first child of the content view, not a view with an id.
        ListView list = (ListView) ((ViewGroup) files.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("cover.jpg", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        // Tapping the only row, cover.jpg, must finish the screen with OK, and the picture it
        // returns is 40 by 30, so the size shows "30*40".
        list.performItemClick(row, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
        answer(request, shadowOf(files).getResultIntent());
        assertEquals("30*40", size());

        // Leaving with Back must finish the screen as cancelled, so the edit screen keeps its
        // picture.
        Search_artwork back = Robolectric.buildActivity(Search_artwork.class, request).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void largePictureShrinksByTheComputedPercentAndResizeKeepsTenPercent() throws Exception {
        // A 1500 by 900 picture prompts a shrink dialog; accepting it halves the picture to 750 by
        // 450, and the percent bar then starts at 50.
        File picture = write(folder.newFile("big.jpg"), jpeg(1500, 900));
        answer(pressFor(R.id.button9, 1), new Intent().setData(Uri.fromFile(picture)));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("450*750", size());

        ((Button) screen.findViewById(R.id.button19)).performClick();
        SeekBar percent = dialog().findViewById(R.id.seekBar1);
        assertEquals(50, percent.getProgress());
        // A progress of 5 still gives 150 by 90, one tenth of the original 1500 by 900, which is
        // the ten percent the test name refers to.
        percent.setProgress(5);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("90*150", size());
        assertEquals(150, shown().getWidth());
    }

    @Test
    public void deletedArtworkIsGoneFromTheWrittenSong() throws Exception {
        ((CheckBox) screen.findViewById(R.id.checkBox3)).performClick();
        ((Button) screen.findViewById(R.id.button1)).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        Library.waitForTasks();
        Robolectric.buildActivity(Now_edit_Activity.class, shadowOf(screen).getNextStartedActivity()).setup();
        Library.waitForTasks();
        String tag = new String(Files.readAllBytes(song.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(tag.startsWith("ID3") && tag.contains("TIT2"));
        assertFalse(tag.contains("APIC"));
    }
}

/*
 * Runs as a single JUnit test under native graphics, so drawing the window produces real pixels
 * for the saved image. Only names ending in .mp3, .m4a, .flac or .wma, in any letter case, are
 * added. Each list row is printed as its textView1, textView3 and textView2 texts in that order.
 */
package tk2013.mp3_tag_convert;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * The start: runs the app in Robolectric, its host, on the audio files of the folder named by
 * -Dmusic (see README). Adds them to the media stand-in as the device's scanner would, launches
 * MainActivity, prints the rows of the song list and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Library.register();
        // Without -Dmusic, the working directory is scanned. listFiles gives null when the path is
        // not a readable folder, and the list then opens empty.
        File[] files = new File(System.getProperty("music", ".")).listFiles();
        if (files != null) {
            for (File file : files) {
                // Lower-casing with Locale.US keeps the extension check independent of the
                // machine's locale, so SONG.MP3 is taken as well.
                String name = file.getName().toLowerCase(Locale.US);
                if (name.endsWith(".mp3") || name.endsWith(".m4a") || name.endsWith(".flac") || name.endsWith(".wma")) {
                    Library.add(RuntimeEnvironment.getApplication(), file);
                }
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built straight from the adapter with no recycled view, so rows
            // beyond the visible screen are printed too.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.textView1)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textView3)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textView2)).getText());
        }
        // Background work is awaited before the window is drawn, so whatever it changes on screen
        // is captured.
        Library.waitForTasks();
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so drawing into it through a Canvas
        // captures the whole window.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }
}

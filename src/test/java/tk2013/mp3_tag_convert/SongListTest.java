/*
 * Drives the song list end to end under Robolectric. Each test starts from three tagged MP3 files
 * in a temporary folder, all passed to Library.add. It then ticks rows of MainActivity's list and
 * follows the intents it starts into the edit screen, the delete confirmation and the edit
 * screen's web-search tab. Robolectric records started intents instead of launching them, so each
 * test reads the next started intent and builds the target activity from it by hand. Work that
 * runs in the background is awaited with Library.waitForTasks before any dialog it opens is read.
 */
package tk2013.mp3_tag_convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SongListTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File first, second;

    @Before
    public void library() throws Exception {
        Library.register();
        // Gives the secure settings a fixed ANDROID_ID, so any code that reads it gets the same
        // value in every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The pairs after the file name are ID3v2 frame ids and their text: TIT2 is the title,
        // TPE1 the artist and TALB the album.
        first = Library.mp3(folder.getRoot(), "a.mp3", "TIT2", "Alpha", "TPE1", "Ann", "TALB", "One");
        second = Library.mp3(folder.getRoot(), "b.mp3", "TIT2", "Beta", "TPE1", "Bob", "TALB", "Two");
        Library.add(RuntimeEnvironment.getApplication(), first);
        Library.add(RuntimeEnvironment.getApplication(), second);
        // Gamma has no album frame and shares the artist Ann with Alpha, so the library holds
        // three songs but only two distinct artists.
        Library.add(RuntimeEnvironment.getApplication(), Library.mp3(folder.getRoot(), "c.mp3", "TIT2", "Gamma", "TPE1", "Ann"));
    }

    private MainActivity list(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Clicks each given row as a user would, with no row view; the row number is passed as both
     * the position and the id.
     */
    private void tick(MainActivity activity, int... rows) {
        ListView listView = activity.findViewById(R.id.listView1);
        for (int row : rows) {
            listView.performItemClick(null, row, row);
        }
    }

    @Test
    public void editOpensTheTickedSongsAndTheArtistPickerListsTheLibrary() throws Exception {
        MainActivity activity = list(new Intent());
        tick(activity, 0, 1);
        ((Button) activity.findViewById(R.id.button1)).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // The ticked songs travel as a slash-wrapped list: rows 0 and 1 give /1/2/, and ticking
        // row 1 alone in the next test gives /2/.
        assertEquals("/1/2/", edit.getStringExtra("edit_list"));
        // Ann and Bob each appear once, and each follows the separator --//--, although two songs
        // carry Ann.
        assertEquals("--//--Ann--//--Bob", edit.getStringExtra("set_artist"));
        // The defaults given to the boolean getters below are the opposite of the expected values,
        // so a missing extra fails the test instead of passing by default.
        assertEquals(null, edit.getStringExtra("b_artwork"));
        assertTrue(edit.getBooleanExtra("f_mp3", false));
        assertFalse(edit.getBooleanExtra("f_flac", true));

        Set_Convert_mp3_det screen = Robolectric.buildActivity(Set_Convert_mp3_det.class, edit).setup().get();
        assertEquals(screen.getString(R.string.img_some), ((Button) screen.findViewById(R.id.button19)).getText().toString());
        ((Button) screen.findViewById(R.id.button2)).performClick();
        // The artist picker is read only after the background work that button2 starts has
        // finished, so getLatestDialog returns that picker.
        Library.waitForTasks();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2, picker.getListView().getAdapter().getCount());
        assertEquals("Ann", picker.getListView().getAdapter().getItem(0));
        assertEquals("Bob", picker.getListView().getAdapter().getItem(1));
    }

    @Test
    public void backFromTheEditKeepsTheTicksAndAnEmptyListComesBack() throws Exception {
        MainActivity activity = list(new Intent());
        tick(activity, 1);
        ((Button) activity.findViewById(R.id.button1)).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        Set_Convert_mp3_det screen = Robolectric.buildActivity(Set_Convert_mp3_det.class, edit).setup().get();
        // Back on the edit screen starts SelectedActivity with the ticks; that intent is checked
        // next.
        screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelectedActivity.class.getName(), back.getComponent().getClassName());
        // The built SelectedActivity is assigned to a MainActivity variable, so it must be a
        // subclass of MainActivity. Its edit button passes on the kept tick, row 1, as /2/.
        MainActivity again = Robolectric.buildActivity(SelectedActivity.class, back).setup().get();
        ((Button) again.findViewById(R.id.button1)).performClick();
        assertEquals("/2/", shadowOf(again).getNextStartedActivity().getStringExtra("edit_list"));

        // A fresh list has nothing ticked. The edit screen opened from that list starts
        // SetEditActivity at once and finishes itself.
        MainActivity empty = list(new Intent());
        ((Button) empty.findViewById(R.id.button1)).performClick();
        Set_Convert_mp3_det nothing = Robolectric.buildActivity(Set_Convert_mp3_det.class,
                shadowOf(empty).getNextStartedActivity()).setup().get();
        assertEquals(SetEditActivity.class.getName(), shadowOf(nothing).getNextStartedActivity().getComponent().getClassName());
        assertTrue(nothing.isFinishing());
    }

    @Test
    public void deleteRemovesTheTickedFiles() throws Exception {
        MainActivity activity = list(new Intent());
        ((Button) activity.findViewById(R.id.button2)).performClick();
        // With nothing ticked, the delete button starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Built with no intent at all, the confirmation deletes nothing, and its summary reports
        // zero successes and zero failures.
        DeleteConfirmActivity none = Robolectric.buildActivity(DeleteConfirmActivity.class).setup().get();
        ((Button) none.findViewById(R.id.button1)).performClick();
        Library.waitForTasks();
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("Succeeded: 0 / Failed: 0"));
        // This file sits in the same folder but was never added to the library, so it must survive
        // the delete of the ticked songs.
        File own = folder.newFile("test");
        tick(activity, 0, 1);
        ((Button) activity.findViewById(R.id.button2)).performClick();
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        DeleteConfirmActivity screen = Robolectric.buildActivity(DeleteConfirmActivity.class, confirm).setup().get();
        ((Button) screen.findViewById(R.id.button1)).performClick();
        Library.waitForTasks();
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertTrue(own.exists());
        AlertDialog summary = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String message = shadowOf(summary).getMessage().toString();
        assertTrue(message, message.contains("Succeeded: 2 / Failed: 0"));
        summary.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work queued by the OK click run before the check; after
        // it, the screen has started MainActivity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webTabSearchesTheTypedWordsWithTheChosenEngine() throws Exception {
        MainActivity activity = list(new Intent());
        tick(activity, 0);
        ((Button) activity.findViewById(R.id.button1)).performClick();
        Set_Convert_mp3_det screen = Robolectric.buildActivity(Set_Convert_mp3_det.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((TabHost) screen.findViewById(R.id.tabhost)).setCurrentTab(1);
        AlertDialog search = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((Spinner) search.findViewById(R.id.spinner1)).setSelection(1);
        // Idling lets the spinner's selection take effect before the words are typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) search.findViewById(R.id.editText2)).setText("Ann");
        ((TextView) search.findViewById(R.id.editText3)).setText("One");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = screen.findViewById(R.id.webView1);
        // With engine 1 chosen, the typed artist and album and the word wiki are joined with
        // encoded spaces into the p parameter: Ann and One give Ann%20One%20wiki.
        assertEquals("https://search.yahoo.co.jp/search?ei=UTF-8&p=Ann%20One%20wiki", shadowOf(web).getLastLoadedUrl());
    }
}

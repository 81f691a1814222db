/*
 * Tests Search_image, which is built from an intent carrying a key and a search_for choice. With
 * key "a b" and choice 0, its web view loads a Google image search with the space encoded as %20.
 * A volume-up key leaves the activity open, and the back key finishes it.
 */
package tk2013.mp3_tag_convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchImageTest {
    @Test
    public void opensTheImageSearchForTheKey() {
        Intent intent = new Intent().putExtra("key", "a b").putExtra("search_for", 0);
        // setup() runs create, start and resume, so the page load has already happened by the time
        // the web view's shadow is asked for its last URL.
        Search_image activity = Robolectric.buildActivity(Search_image.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webView1);
        assertEquals("http://www.google.com/search?q=a%20b&tbm=isch&prmd=vni&source=lnms&sa=X",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void onlyBackClosesTheSearch() {
        Intent intent = new Intent().putExtra("key", "a b").putExtra("search_for", 0);
        Search_image activity = Robolectric.buildActivity(Search_image.class, intent).setup().get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}

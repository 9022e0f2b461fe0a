/*
 * Builds a Tutorial on the application context and walks through its tabs. For tabs 0 to 2, setTab
 * returns false, the text starts with that tab's sentence and the video plays the matching raw
 * clip through an android.resource URI. Tab 3 returns true, shows the rules text and hides the
 * video.
 */
package garrilin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.selvitor.sevens.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void eachTabShowsItsTextAndClip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Tutorial tutorial = new Tutorial(context);
        // The text view and the video view are the first two children of the layout's first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) tutorial.getLayout()).getChildAt(0);
        TextView text = (TextView) root.getChildAt(0);
        VideoView video = (VideoView) root.getChildAt(1);
        int[] clips = {R.raw.tutorial1, R.raw.tutorial2, R.raw.tutorial3};
        String[] starts = {"Para pescar", "Para recolher", "Para bater"};
        for (int tab = 0; tab < 3; tab++) {
            assertFalse(tutorial.setTab(tab));
            assertTrue(text.getText().toString().startsWith(starts[tab]));
            String path = shadowOf(video).getVideoPath();
            assertEquals("android.resource://com.selvitor.sevens/" + clips[tab], path);
            // The URI's last segment is the resource id; resolving its entry name shows that it is
            // the tutorialN clip itself and not only an equal number.
            int id = Integer.parseInt(Uri.parse(path).getLastPathSegment());
            assertEquals("tutorial" + (tab + 1), context.getResources().getResourceEntryName(id));
        }
        assertTrue(tutorial.setTab(3));
        assertTrue(text.getText().toString().startsWith("As regras da cacheta"));
        assertEquals(android.view.View.GONE, video.getVisibility());
    }
}

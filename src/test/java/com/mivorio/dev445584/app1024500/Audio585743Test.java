package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

/**
 * Audio585743's own track-info helpers, $16..$19, on their error paths, on AudioScreensTest's
 * harness: a bundled file that cannot be opened shows the item alone ($18), and a status page that
 * does not parse shows the stream without status ($16) and is not asked for again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio585743Test {
    private final AudioScreensTest harness = new AudioScreensTest(Audio585743.class);
    private Audio585743 screen;

    @Before
    public void open() throws IOException {
        harness.serveAndBind();
        screen = (Audio585743) harness.open();
    }

    @After
    public void close() {
        harness.closeAndRestoreProxy();
    }

    private static String dialogText(int id) {
        final TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** Track info from the row's context menu, until its dialog shows; Robolectric prepares a managed dialog only when it creates it. */
    private void trackInfo(int position) {
        screen.removeDialog(2);
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        harness.row(position).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        harness.settle(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    @Test
    public void unreadableTrackShowsTheItemAndABadStatusPageIsNotAskedForAgain() {
        harness.item(1).uri = "missing.mp3";
        trackInfo(1);
        assertEquals("Evening Bells", dialogText(R.id.title_text));
        assertEquals("A short peal of bells", dialogText(R.id.description_text));
        assertEquals("", dialogText(R.id.artist_text));

        final String stream = harness.item(2).uri;
        trackInfo(2);
        assertEquals(stream, screen.lastBadHtml);
        assertEquals("One", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        harness.statusPage = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
        trackInfo(2);
        assertEquals("One", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
    }
}

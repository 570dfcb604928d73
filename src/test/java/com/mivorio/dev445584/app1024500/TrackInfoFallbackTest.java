package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The track-info paths of Audio585744's and Audio585749's own callback classes that the shared
 * jobs do not take: a bundled file that cannot be opened (TrackInfoFallbackRunnable,
 * ShowTrackInfoRunnable) and a stream without a status page (the onError of
 * TrackInfoLoadCallback, TrackInfoDownloadListener), in AudioScreensTest's harness.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoFallbackTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio585732.class}, {Audio585738.class}, {Audio585743.class}, {Audio585744.class}, {Audio585749.class}});
    }

    private final AudioScreensTest screens;

    public TrackInfoFallbackTest(Class<? extends MivorioActivity> screen) {
        screens = new AudioScreensTest(screen);
    }

    @Before
    public void serveAndBind() throws IOException {
        screens.serveAndBind();
    }

    @After
    public void close() {
        screens.closeAndRestoreProxy();
    }

    /** The track-info dialog of the row, closed again once read. */
    private Dialog trackInfo(int position) {
        screens.contextItem(position, R.string.audio_context_menu_track_info);
        screens.settle(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null && ShadowDialog.getLatestDialog().isShowing());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void anUnreadableFileOrStatusPageLeavesTheTitleAndDescription() {
        screens.open();
        final AudioItem bundled = screens.item(0);
        bundled.uri = "missing.mp3";
        Dialog dialog = trackInfo(0);
        assertEquals(bundled.title, text(dialog, R.id.title_text));
        assertEquals(bundled.description, text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

        final AudioItem stream = screens.item(screens.streamRow());
        dialog = trackInfo(screens.streamRow());
        assertEquals(stream.title, text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // a stream whose page did not parse is not asked again
        screens.statusPage = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
        assertEquals(stream.title, text(trackInfo(screens.streamRow()), R.id.title_text));
    }
}

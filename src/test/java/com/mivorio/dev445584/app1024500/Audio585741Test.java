/*
 * Robolectric tests of the Audio585741 screen on the shared AudioScreensTest harness, which
 * serves, binds and opens the screen before each test. The tests cover playlist expansion and its
 * saved status, tap-to-play with pause and next, and the track info dialog for a tagged track, an
 * unreadable one and a menu item the screen did not add. Context menu items are passed straight to
 * onContextItemSelected rather than picked from a shown menu.
 */
package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * Audio585741's jobs, on AudioScreensTest's harness: it has no options menu, and its track info
 * goes through its own helper files.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio585741Test {
    private final AudioScreensTest harness = new AudioScreensTest(Audio585741.class);
    private Audio585741 screen;

    @Before
    public void open() throws IOException {
        harness.serveAndBind();
        screen = (Audio585741) harness.open();
    }

    @After
    public void restoreProxy() {
        harness.closeAndRestoreProxy();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Track info from the row's context menu, until its dialog or toast shows. */
    private void trackInfo(int position) {
        // A ContextMenuBuilder is filled by the row's own createContextMenu, so item 0 is the
        // first entry the screen itself adds.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        harness.row(position).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        // The wait ends when the latest dialog is an AppCompat AlertDialog, so the track info
        // dialog is up before any text is read.
        harness.settle(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    @Test
    public void openingExpandsThePlaylistThroughItsManagerAndThenLoadsIt() {
        assertEquals(4, harness.recycler().getAdapter().getItemCount());
        assertEquals("Two", harness.item(3).title);
        // Right after the first expansion the status is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio585741_PlaylistManager.getStatus(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.indicator_shuffle).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.indicator_repeat).getVisibility());
        // Opening again finds the list that was just saved, so the status turns FRESH.
        harness.open();
        assertEquals(PlaylistStatus.FRESH, Audio585741_PlaylistManager.getStatus(screen));
    }

    @Test
    public void tappedTrackPlaysWithTheControlsFollowing() {
        // The harness's shared play check runs before this test's own taps.
        harness.playStartsTheFirstTrackAndAFailedOneLeavesItsMessage();
        harness.row(1).performClick();
        harness.settle(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("Evening Bells", harness.text(R.id.track_title));
        assertEquals("1:00", harness.text(R.id.time_total));
        screen.findViewById(R.id.pause).performClick();
        harness.settle(() -> screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.next).performClick();
        // Next moves from row 1 on to the following track, whose title is One.
        harness.settle(() -> harness.text(R.id.track_title).equals("One"));
    }

    @Test
    public void trackInfoShowsTheTagsTheFallbackOrTheToast() {
        trackInfo(0);
        assertEquals("Mivorio Ensemble", dialogText(R.id.artist_text));
        assertEquals("2011", dialogText(R.id.year_text));

        // A bundled track that cannot be opened
        harness.item(1).uri = "missing.mp3";
        // With item 1 pointing at an absent asset the tag read fails, so the dialog falls back to
        // the item's title and description and hides the artist row.
        trackInfo(1);
        assertEquals("Evening Bells", dialogText(R.id.title_text));
        assertEquals("A short peal of bells", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // A menu item that the screen did not create leads to the unable-to-get-track-info toast
        // instead of a dialog.
        RoboMenuItem gone = new RoboMenuItem(9);
        gone.setGroupId(6);
        screen.onContextItemSelected(gone);
        harness.settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Robolectric tests of the Audio585725 screen, all run through a shared AudioScreensTest harness
 * whose serveAndBind and closeAndRestoreProxy calls bracket each test. One test opens the screen
 * and checks the expanded playlist, the hidden shuffle and repeat indicators and tap-to-play with
 * pause. Another checks the track info dialog for a tagged track, an untagged one and the failure
 * toast. The last recreates the activity, as a rotation does, and checks that the dialog, a fetch
 * still running and the paused state carry over to the new screen.
 */
package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.Dialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * Audio585725 on the jobs it offers (it has no options menu, no stream and no sound or share
 * entries), through AudioScreensTest's harness: its playlist, playback and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio585725Test {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own harness and
     * nothing carries over between tests.
     */
    private final AudioScreensTest screens = new AudioScreensTest(Audio585725.class);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serveAndBind() throws IOException {
        screens.serveAndBind();
    }

    @After
    public void closeAndRestoreProxy() {
        screens.closeAndRestoreProxy();
    }

    /** Long-presses the row, picks Track info, the context menu's only entry, and waits for a dialog. */
    private void trackInfo(int position) {
        screens.row(position).performLongClick();
        // Robolectric shows the context menu as an alert dialog, so the first row of that dialog's
        // list is clicked directly, with a null view and position and id 0.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        // The wait ends only once the latest dialog holds a title_text view, so the read or fetch
        // has finished before the asserts read the dialog.
        screens.settle(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    @Test
    public void openingExpandsThePlaylistAndTappingATrackPlaysIt() {
        final MivorioActivity page = screens.open();
        // Four rows, with item 2 titled One, show that the playlist was expanded, and the status
        // right after that first expansion is SAVED.
        assertEquals(4, screens.recycler().getAdapter().getItemCount());
        assertEquals("One", screens.item(2).title);
        assertEquals(PlaylistStatus.SAVED, Audio585725_PlaylistManager.getStatus(app));
        // This screen offers no shuffle or repeat, so both indicators stay GONE.
        assertEquals(View.GONE, page.findViewById(R.id.indicator_shuffle).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.indicator_repeat).getVisibility());
        // The harness's own check of the play button and of a failed track runs first, and the
        // taps below start from the state it leaves.
        screens.playStartsTheFirstTrackAndAFailedOneLeavesItsMessage();

        screens.row(1).performClick();
        screens.settle(() -> page.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("Evening Bells", screens.text(R.id.track_title));
        assertEquals("1:00", screens.text(R.id.time_total));
        // Waiting for "0:02" shows that the current-time label advances while the track plays.
        screens.settle(() -> screens.text(R.id.time_current).equals("0:02"));
        page.findViewById(R.id.pause).performClick();
        screens.settle(() -> page.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        // Once paused, the current-time label blinks, so the test waits for its INVISIBLE phase
        // rather than asserting a fixed visibility.
        screens.settle(() -> page.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void trackInfoShowsTheTagsTheFallbackOrTheToast() throws IOException {
        // A fresh saved list, loaded as it is, whose second track is not in the assets
        final Playlist saved = new Playlist.PlaylistExpander(Audio585725.class.getName(), "").expand(new String[] {"chimes.mp3", "missing.mp3", "bells.mp3"},
                new String[] {"Morning Chimes", "Missing", "Evening Bells"}, new String[] {"", "", ""}, new String[] {"audio", "audio", "audio"}).build();
        saved.folder = "Audio585725/playlist_1024500_445584_585725";
        // The saved list names this screen's asset folder and carries the current time, which the
        // assert below shows makes it count as FRESH, so opening loads it as saved instead of
        // expanding it again.
        saved.timestamp = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(app, "Audio585725_playlist.json");
        final MivorioActivity page = screens.open();
        assertEquals(PlaylistStatus.FRESH, Audio585725_PlaylistManager.getStatus(app));

        trackInfo(0);
        // The first track carries tags, so its title, artist and year all appear in the dialog.
        assertEquals("Morning Chimes", AudioScreensTest.dialogText(R.id.title_text));
        assertEquals("Mivorio Ensemble", AudioScreensTest.dialogText(R.id.artist_text));
        assertEquals("2011", AudioScreensTest.dialogText(R.id.year_text));
        ShadowDialog.getLatestDialog().cancel();

        trackInfo(1);
        assertEquals("Missing", AudioScreensTest.dialogText(R.id.title_text));
        // missing.mp3 is absent from the assets, so no tags can be read: the title still comes
        // from the item, while the artist row is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // the progress dialog with no track to read gives the toast
        page.showDialog(3);
        // The toast can follow a background step, so its text is waited for instead of being read
        // at once.
        screens.settle(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogARunningFetchAndThePausedBlink() {
        screens.open();
        screens.row(0).performClick();
        screens.settle(() -> screens.controller.get().findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        // Pausing before the recreate lets the test check that playback stays paused on the new
        // activity.
        screens.controller.get().findViewById(R.id.pause).performClick();
        trackInfo(1);

        // recreate destroys and rebuilds the activity, as a rotation does, so the next wait needs
        // the rebuilt list to have rows and the blink to be in its INVISIBLE phase.
        screens.controller.recreate();
        final MivorioActivity page = screens.controller.get();
        screens.settle(() -> screens.recycler().getChildCount() > 2 && page.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE);
        // The VISIBLE phase that follows shows the blink running on the new activity.
        screens.settle(() -> page.findViewById(R.id.time_current).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's owner is the new activity, so the dialog was re-created for it instead of
        // staying on the old one.
        assertSame(page, dialog.getOwnerActivity());
        assertEquals("Evening Bells", AudioScreensTest.dialogText(R.id.title_text));
        assertEquals("2012", AudioScreensTest.dialogText(R.id.year_text));
        dialog.cancel();

        // rotated while the remote track's info is being fetched: the new screen fetches it again
        screens.row(2).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        // The recreate comes while the remote track's info is still being fetched, so the dialog
        // that follows has to come from the new screen.
        screens.controller.recreate();
        screens.settle(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertSame(screens.controller.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("One", AudioScreensTest.dialogText(R.id.title_text));
        // No toast at all means the fetch that was cut off by the recreate did not report a
        // failure.
        assertNull(ShadowToast.getTextOfLatestToast());

        // and while a bundled track's is read, before the playlist is back: its title shows
        ShadowDialog.getLatestDialog().cancel();
        // The rows are rebuilt after a recreate, so the test waits for them before the next long
        // press.
        screens.settle(() -> screens.recycler().getChildCount() > 2);
        screens.row(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        screens.controller.recreate();
        // The owner check is needed because a dialog still held by the old activity could
        // otherwise satisfy the title_text condition.
        screens.settle(() -> ShadowDialog.getLatestDialog().getOwnerActivity() == screens.controller.get()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Morning Chimes", AudioScreensTest.dialogText(R.id.title_text));
    }
}

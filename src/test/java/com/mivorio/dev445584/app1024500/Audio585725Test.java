package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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
 * Audio585725, which has no options menu, on the jobs it offers, through AudioScreensTest's
 * harness: its playlist, playback and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio585725Test {
    private final AudioScreensTest screens = new AudioScreensTest(Audio585725.class);

    @Before
    public void serveAndBind() throws IOException {
        screens.serveAndBind();
    }

    @After
    public void restoreProxy() {
        screens.restoreProxy();
    }

    private View row(int position) {
        return ((RecyclerView) screens.controller.get().findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses the row, picks Track info, the context menu's only entry, and waits for a dialog. */
    private Dialog trackInfo(int position) {
        row(position).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        screens.settle(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void openingExpandsThePlaylistAndTappingATrackPlaysIt() {
        final View screen = screens.open().getWindow().getDecorView();
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(1, screens.listRequests.get());
        assertEquals(PlaylistStatus.SAVED, Audio585725_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        row(1).performClick();
        screens.settle(() -> screens.audioService.isPlaying());
        assertEquals("Evening Bells", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        screen.findViewById(R.id.pause).performClick();
        screens.settle(() -> screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsTheTagsTheFallbackOrTheToast() throws IOException {
        // A fresh saved list, loaded as it is, whose second track is not in the assets
        final Playlist saved = new Playlist.PlaylistExpander(Audio585725.class.getName(), "").expand(new String[] {"chimes.mp3", "missing.mp3", "bells.mp3"},
                new String[] {"Morning Chimes", "Missing", "Evening Bells"}, new String[] {"", "", ""}, new String[] {"audio", "audio", "audio"}).build();
        saved.folder = "Audio585725/playlist_1024500_445584_585725";
        saved.timestamp = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Audio585725_playlist.json");
        screens.open();
        assertEquals(0, screens.listRequests.get());

        final Dialog tags = trackInfo(0);
        assertEquals("Morning Chimes", text(tags.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Mivorio Ensemble", text(tags.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("2011", text(tags.getWindow().getDecorView(), R.id.year_text));
        tags.cancel();
        // Robolectric's showDialog prepares a dialog only when it creates it
        screens.controller.get().removeDialog(2);

        final Dialog fallback = trackInfo(1);
        assertEquals("Missing", text(fallback.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, fallback.findViewById(R.id.artist_text).getVisibility());

        // After a recreation the framework shows dialog 3 again, which Robolectric leaves to the test;
        // the new screen has no track to ask about.
        screens.controller.recreate();
        screens.controller.get().showDialog(3);
        screens.settle(() -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}

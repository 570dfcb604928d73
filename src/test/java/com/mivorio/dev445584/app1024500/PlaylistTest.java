/*
 * Exercises Playlist's moves and JSON round trip, and PlaylistAdapter inside a RecyclerView, under
 * Robolectric with the application as context. Each test builds fresh playlists from the bundled
 * resource arrays, so a second call gives an unshuffled copy to compare orders with. The
 * navigation tests change repeatMode and shuffleMode between calls to next and previous, so the
 * order of steps is part of what is checked.
 */
package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * The four resource arrays are read in step, one entry per track (file, title, description,
     * type), and the later tests count three tracks.
     */
    private Playlist threeTracks() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio585732/playlist_1024500_445584_585732";
        return builder.addTracks(context, R.array.Audio585732_track_files, R.array.Audio585732_track_titles,
                R.array.Audio585732_track_descriptions, R.array.Audio585732_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        final Playlist p = threeTracks();
        // The first manual next on a fresh playlist is expected to land on index 0, the first
        // track.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        p.next(Playlist.AdvanceReason.MANUAL);
        // With repeat off, an automatic advance past the last track (index 2) returns false and
        // leaves the index unchanged.
        assertFalse(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an automatic advance replay the current track: it returns true and the
        // index stays 2, while a manual next at the end still returns false, so here the mode
        // changes only automatic advances.
        assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffledPlayVisitsEveryTrackOnceAndWalksBackTheSameWay() {
        final Playlist p = threeTracks();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        final List<Integer> played = new ArrayList<Integer>();
        // next returns false once no unplayed track is left, which ends the loop; with three
        // tracks it should run three times, each on a different index.
        while (p.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), new HashSet<Integer>(played));
        assertEquals(3, played.size());
        // previous retraces the shuffled order rather than index order: from the third played
        // track it goes to the second, then to the first.
        p.previous();
        assertEquals(played.get(1).intValue(), p.getCurrentIndex());
        p.previous();
        assertEquals(played.get(0).intValue(), p.getCurrentIndex());
        // A freshly built playlist keeps the resource order, and the test expects it to differ
        // from the shuffled one.
        assertFalse(p.hasSameOrder(threeTracks()));
    }

    @Test
    public void storedPlaylistComesBackWhole() throws IOException {
        final Playlist p = threeTracks();
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.timestamp = 1234L;
        p.header = "#EXTM3U";
        p.looping = true;
        p.defaultTrackType = AudioItem.TrackType.STREAM;
        p.getItem(1).artist = "Mivorio Ensemble";
        p.getItem(1).year = "2012";
        // save and load use the same file name through the context, and the loader's timestamp is
        // read before getPlaylist rebuilds the playlist.
        new Playlist.PlaylistLoader(p).save(context, "Audio585732_playlist.json");
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio585732_playlist.json");
        assertEquals(1234L, loader.timestamp);
        final Playlist q = loader.getPlaylist(context);
        // Together these checks show that the rebuilt playlist keeps the content, the shuffled
        // order, the modes and the per-track artist and year.
        assertTrue(q.matches(p));
        assertEquals(p.folder, q.folder);
        assertEquals(1, q.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertTrue(q.hasSameOrder(p));
        assertEquals("#EXTM3U", q.header);
        assertTrue(q.looping);
        assertEquals(AudioItem.TrackType.STREAM, q.defaultTrackType);
        assertArrayEquals(p.files, q.files);
        assertEquals(3, q.size());
        assertTrue(q.getItem(2).matches(p.getItem(2)));
        assertEquals("2012", q.getItem(1).year);
        assertEquals("Mivorio Ensemble", q.getItem(1).artist);
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistLoader().load(context, "missing.json"));
    }

    @Test
    public void adapterShowsOneRowATrackAndCallsItsListeners() {
        final Activity000 activity = Robolectric.setupActivity(Activity000.class);
        final List<Integer> clicked = new ArrayList<Integer>();
        final List<Integer> menus = new ArrayList<Integer>();
        final class Listener implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
            @Override
            public void onItemClick(int position) {
                clicked.add(position);
            }

            @Override
            public void populateContextMenu(ContextMenu menu, int position) {
                menus.add(position);
            }
        }
        final Playlist p = threeTracks();
        p.setCurrentIndex(1);
        final RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        final Listener listener = new Listener();
        recycler.setAdapter(new PlaylistAdapter(activity, listener, listener, p, R.layout.audio_list_row_audio585732));
        activity.setContentView(recycler);
        // Running the main looper's pending work lets the RecyclerView lay out its rows; until
        // then it has no children to count.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, recycler.getChildCount());
        assertEquals("Evening Bells", ((TextView) recycler.getChildAt(1).findViewById(R.id.track_title)).getText().toString());
        assertTrue(recycler.getChildAt(1).isActivated());
        assertFalse(recycler.getChildAt(0).isActivated());
        // A click on row 2 should reach only onItemClick, and a long click on row 0 only
        // populateContextMenu, each with that row's position.
        recycler.getChildAt(2).performClick();
        recycler.getChildAt(0).performLongClick();
        assertEquals(Arrays.asList(2), clicked);
        assertEquals(Arrays.asList(0), menus);
    }
}

/*
 * Checks three rules that playback rests on: how Playlist moves between tracks under each playlist
 * and repeat mode, which actions MediaPlayerWrapper allows in each player state, and how AudioItem
 * equality and parcelling behave. The tests run under Robolectric, so MediaPlayer, Looper and
 * Parcel are shadows and no audio is played. Each test builds its own objects. Two static helpers
 * encode the wrapper's allowed actions as a letter string and move the main looper's clock
 * forward, and the shadow player's prepared and completion callbacks arrive only when that clock
 * is advanced.
 */
package org.Lanrenix.AbdulrhmanMosad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The rules playback rests on: playlist order and modes, the player state table, AudioItem identity. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    /**
     * Builds n asset tracks whose files are "0.wav", "1.wav" and so on, so each track index
     * matches its file name; both playlist tests rely on this.
     */
    static Playlist playlist(int n) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            items.add(new AudioItem.Builder().setFile(i + ".wav").setTrackType(AudioItem.TrackType.ASSET).build());
        }
        return new Playlist("p", "p", "A", items);
    }

    @Test
    public void sequentialAdvanceRewindAndRepeatModes() {
        // A fresh playlist has no current track.
        Playlist p = playlist(3);
        assertEquals(0, p.advanceToNextTrack(Playlist.AdvanceType.MANUAL)); // none yet: the first
        p.setCurrentTrack(2);
        assertEquals(0, p.advanceToNextTrack(Playlist.AdvanceType.MANUAL)); // a skip wraps
        assertEquals(0, p.goToPreviousTrack()); // repeat OFF: stays on the first
        p.setCurrentTrack(1);
        // onTrackFinished returns true and moves to the next index while one follows.
        assertTrue(p.onTrackFinished());
        assertEquals(2, p.getCurrentTrack());
        // With repeat OFF, finishing the last track returns false and leaves the current index at
        // -1, so there is no current item.
        assertFalse(p.onTrackFinished()); // the end
        assertEquals(-1, p.getCurrentTrack());
        assertNull(p.getCurrentItem());
        assertEquals(2, p.goToPreviousTrack()); // from no track: the last
        // ONE_TRACK replays the same index, here 2 again.
        p.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertTrue(p.onTrackFinished());
        assertEquals(2, p.getCurrentTrack());
        // ALL_TRACKS wraps from the last index to the first, here 2 to 0.
        p.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(p.onTrackFinished());
        assertEquals(0, p.getCurrentTrack());
        // With ALL_TRACKS, going back from 0 wraps to the last track, here 2; the same step under
        // repeat OFF stayed on 0.
        assertEquals(2, p.goToPreviousTrack());
        p.setCurrentTrack(-2); // a URL outside the playlist
        assertNull(p.getCurrentItem());
        // An out-of-range index yields no item, and the next skip starts again at 0.
        assertEquals(0, p.advanceToNextTrack(Playlist.AdvanceType.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOncePerRound() {
        // The test starts on track 1, and three finishes must visit the other three tracks; a set
        // of size 4 proves that none repeated.
        Playlist p = playlist(4);
        p.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE);
        p.setCurrentTrack(1);
        List<Integer> order = new ArrayList<>();
        order.add(1);
        for (int i = 0; i < 3; i++) {
            assertTrue(p.onTrackFinished());
            order.add(p.getCurrentTrack());
        }
        assertEquals(4, new HashSet<>(order).size());
        // order.get(3) is current, so one step back gives order.get(2) and a second gives
        // order.get(1); the played order is remembered rather than drawn again.
        assertEquals((int) order.get(2), p.goToPreviousTrack()); // back along the played order
        assertEquals((int) order.get(1), p.goToPreviousTrack());
        // From order.get(1), the first finish returns to order.get(2) and the second to
        // order.get(3), so moving forward reuses the same shuffled order.
        p.onTrackFinished();
        assertTrue(p.onTrackFinished()); // forward again along the same order
        assertEquals((int) order.get(3), p.getCurrentTrack());
        assertFalse(p.onTrackFinished()); // round over, repeat OFF
        assertEquals(-1, p.getCurrentTrack());
        // Twelve finishes are three rounds of four tracks; each step must change track, even where
        // one round ends and the next begins, and all four tracks must appear.
        p.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentTrack(0);
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            int before = p.getCurrentTrack();
            assertTrue(p.onTrackFinished());
            assertNotEquals(before, p.getCurrentTrack());
            seen.add(p.getCurrentTrack());
        }
        assertEquals(4, seen.size());
    }

    /**
     * Each letter stands for the Action constant at the same ordinal, so the expected strings list
     * the allowed actions in declaration order; adding or reordering constants shifts the letters,
     * and more than nine constants would overrun the string.
     */
    static String allowed(MediaPlayerWrapper w) {
        StringBuilder s = new StringBuilder();
        for (MediaPlayerWrapper.Action a : MediaPlayerWrapper.Action.values()) {
            if (w.canPerform(a)) s.append("GPARSLVTO".charAt(a.ordinal()));
        }
        return s.toString();
    }

    /**
     * Advances the shadow main looper by ms and runs the callbacks that fall due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void wrapperTracksStatesAndFollowsValidStateTable() throws Exception {
        // Every data source reports a duration of 4000 ms and no preparation delay, so idle(0)
        // completes preparation and idle(4100) runs past the end of the track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        List<String> calls = new ArrayList<>();
        MediaPlayerWrapper w = new MediaPlayerWrapper();
        w.setOnPreparedListener(mp -> calls.add("prepared"));
        w.setOnCompletionListener(mp -> calls.add("completed"));
        w.setOnErrorListener((mp, what, extra) -> calls.add("error"));
        // A fresh wrapper allows four actions.
        assertEquals("GRLV", allowed(w));
        w.setDataSource("http://127.0.0.1:9/a.mp3");
        // Setting a source adds one allowed action, and the http scheme marks the source as
        // remote.
        assertEquals("GARLV", allowed(w));
        assertTrue(w.isRemoteDataSource());
        w.prepareAsync();
        assertEquals(MediaPlayerWrapper.Action.PREPARE_ASYNC, w.getLastAction());
        assertEquals("", allowed(w)); // preparing: not even reset
        // With zero preparation delay, running the due callbacks without advancing the clock
        // delivers onPrepared.
        idle(0);
        assertEquals(MediaPlayerWrapper.State.PREPARED, w.getState());
        assertEquals("GRSLVTO", allowed(w));
        w.start();
        assertTrue(w.isPlaying());
        assertEquals("GPRSLVTO", allowed(w));
        w.pause();
        assertTrue(w.isPaused());
        assertEquals("GPRSLVTO", allowed(w));
        w.start();
        // 4100 ms passes the 4000 ms duration, so the completion callback fires.
        idle(4100);
        assertEquals(MediaPlayerWrapper.State.PLAYBACK_COMPLETED, w.getState());
        assertEquals("GPRSLVTO", allowed(w));
        w.stop();
        assertEquals("GARLVO", allowed(w));
        // An error is injected on the underlying player obtained through unprotected(); after it,
        // the only action allowed is the one at ordinal four.
        shadowOf(w.unprotected()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(MediaPlayerWrapper.State.ERROR, w.getState());
        assertEquals("R", allowed(w));
        MediaPlayer old = w.unprotected();
        // Replacing the player returns the wrapper to IDLE.
        w.getNewMediaPlayer();
        assertNotSame(old, w.unprotected());
        assertEquals(MediaPlayerWrapper.State.IDLE, w.getState());
        String external = Environment.getExternalStorageDirectory().getAbsolutePath();
        w.setDataSource(external + "/cache/a.mp3");
        // A plain string prefix is not enough: "/cach" is a prefix of the path yet fails, while
        // the whole folder ending in a slash matches.
        assertTrue(w.isExternalDataSource() && w.isDataSourceFromPath(external + "/cache/"));
        assertFalse(w.isRemoteDataSource() || w.isDataSourceFromPath(external + "/cach"));
        w.prepareAsync();
        // A prepared callback fired on the discarded player must not reach the listeners; the
        // expected list has exactly one "prepared" after the swap.
        shadowOf(old).invokePreparedListener(); // the old player is no longer heard
        idle(0);
        // Listeners set once stay attached across the player swap.
        assertEquals(List.of("prepared", "completed", "error", "prepared"), calls); // listeners kept
        w.release();
        assertEquals("", allowed(w));
    }

    @Test
    public void audioItemEqualityAndParcelling() {
        AudioItem a = new AudioItem.Builder().setFile("x/y/").setTitle("T").setDescription("D")
                .setTrackType(AudioItem.TrackType.SHOUTCAST).build();
        AudioItem copy = new AudioItem.Builder(a).build();
        assertEquals(a, copy);
        assertEquals(a.hashCode(), copy.hashCode());
        // A different title makes the items unequal, while haveSameFile still matches "x/y/" with
        // "x/y".
        AudioItem renamed = new AudioItem.Builder(a).setFile("x/y").setTitle("U").build();
        assertNotEquals(a, renamed);
        assertTrue(AudioItem.haveSameFile(a, renamed));
        // A null item never has the same file, and neither do two empty items.
        assertFalse(AudioItem.haveSameFile(a, null) || AudioItem.haveSameFile(AudioItem.emptyItem(), AudioItem.emptyItem()));
        // Track type is part of equality.
        assertNotEquals(a, new AudioItem.Builder(a).setTrackType(AudioItem.TrackType.URI).build());
        assertTrue(!a.isStreaming() && a.getTrackType().isShoutcast());
        // An HTTPS scheme in capitals still counts as streaming, while a SHOUTCAST item whose file
        // is "x/y/" does not.
        assertTrue(new AudioItem.Builder().setFile("HTTPS://h/s").build().isStreaming());
        Parcel parcel = Parcel.obtain();
        a.writeToParcel(parcel, 0);
        // The position is rewound to 0 so that the reader starts at the first written byte.
        parcel.setDataPosition(0);
        assertEquals(a, AudioItem.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}

/*
 * Tests AudioService and SoundboardService by calling onStartCommand directly, with Robolectric's
 * ShadowMediaPlayer giving every source a 4000 ms duration and immediate preparation unless a test
 * replaces the provider. A local receiver records state, track, error, now-playing text and
 * position broadcasts in sent, and last returns the newest one of an action. idle stands in for
 * time passing: it advances the main looper's clock, then creates and starts a PlaylistManager for
 * each queued start of that class, then runs the tasks left. playing builds a fresh service and
 * plays a track of the "soundboard" playlist, and tests reach the real MediaPlayer through
 * mPlayer.unprotected().
 */
package org.Lanrenix.AbdulrhmanMosad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.*;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService, from intents through onStartCommand, the playlist coming from PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Application app;
    /**
     * Every received broadcast in arrival order;
     * prepareErrorRetriesOnceWithFreshPlayerOtherErrorsStop clears it midway.
     */
    private final List<Intent> sent = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo takes the duration (4000 ms) and the preparation delay (0), so prepared
        // callbacks fire on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(4000, 0));
        IntentFilter f = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        for (String a : Arrays.asList(AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_POSITION_CHANGED)) {
            f.addAction(a);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, f);
    }

    /** Lets time pass; the host delivers services started meanwhile (PlaylistManager's load). */
    void idle(long ms) {
        // idleFor runs the tasks due within ms of advanced clock; the loop then consumes every
        // queued start, running only PlaylistManager ones and dropping the rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(PlaylistManager.class.getName())) {
                Robolectric.buildService(PlaylistManager.class, i).create().startCommand(0, 1);
            }
        }
        // Runs whatever the started PlaylistManager posted, so its load completes before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Start id is always 1; returning s lets a call build the service and send the first command
     * in one expression.
     */
    static <T extends AudioService> T send(T s, Intent i) {
        s.onStartCommand(i, 0, 1);
        return s;
    }

    /** A play request as SoundboardActivity builds it. */
    Intent play(String action, int track) {
        // This PendingIntent starts PlaylistManager's load of "soundboard"; when it is sent, idle
        // picks up the resulting start.
        PendingIntent load = PendingIntent.getService(app, 0,
                new Intent(PlaylistManager.ACTION_LOAD, null, app, PlaylistManager.class)
                        .putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, "soundboard"), PendingIntent.FLAG_UPDATE_CURRENT);
        return new Intent(action).putExtra(AudioService.PLAYLIST_ID, "soundboard")
                .putExtra(AudioService.TRACK_INDEX, track)
                .putExtra(AudioService.PLAYLIST_MANAGER_PREFIX, PlaylistManager.PREFIX)
                .putExtra(AudioService.PLAYLIST_LOAD_INTENT, load);
    }

    /**
     * idle(0) is enough because the preparation delay is 0: the load, preparation and start all
     * run in that one pass.
     */
    AudioService playing(int track) {
        AudioService s = send(Robolectric.buildService(AudioService.class).create().get(), play(AudioService.ACTION_PLAY, track));
        idle(0);
        return s;
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent i : sent) {
            if (i.getAction().equals(action)) found = i;
        }
        return found;
    }

    static int position(AudioService s) {
        // mPlayer wraps the MediaPlayer; unprotected exposes the real player so the shadow can be
        // queried.
        return s.mPlayer.unprotected().getCurrentPosition();
    }

    @Test
    public void playLoadsPlaylistPlaysAssetAndTellsListeners() {
        AudioService s = playing(1);
        assertEquals(AudioService.State.Playing, s.getState());
        // Track 1 of the "soundboard" playlist is expected to be drum.wav.
        assertEquals("drum.wav", s.getCurrentItem().getFile());
        assertTrue(s.mPlayer.unprotected().isPlaying());
        Intent state = last(AudioService.BROADCAST_STATE_CHANGED);
        assertEquals("Playing", state.getStringExtra(AudioService.STATE));
        assertEquals(s.getCurrentItem(), state.getParcelableExtra(AudioService.CURRENT_ITEM));
        assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.TRACK_INDEX, -9));
        assertEquals("drum", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra(AudioService.NOW_PLAYING_TEXT));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted with id 1 must open SoundboardActivity as the last intent of its
        // content PendingIntent.
        PendingIntent content = shadowOf(nm).getNotification(1).contentIntent;
        Intent[] opens = shadowOf(content).getSavedIntents();
        assertEquals(SoundboardActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }

    @Test
    public void pauseResumeAndPauseIfPlaying() {
        AudioService s = playing(0);
        AudioItem item = s.getCurrentItem();
        send(s, new Intent(AudioService.ACTION_PAUSE));
        assertEquals(AudioService.State.Paused, s.getState());
        assertFalse(s.mPlayer.unprotected().isPlaying());
        // An item differing only in title is not the paused one, so the service stays paused; the
        // identical item below resumes it.
        send(s, new Intent(AudioService.ACTION_PLAY_IF_PAUSED)
                .putExtra(AudioService.AUDIO_ITEM, new AudioItem.Builder(item).setTitle("other").build()));
        assertEquals(AudioService.State.Paused, s.getState());
        send(s, new Intent(AudioService.ACTION_PLAY_IF_PAUSED).putExtra(AudioService.AUDIO_ITEM, item));
        assertEquals(AudioService.State.Playing, s.getState());
        assertTrue(s.mPlayer.unprotected().isPlaying());
        send(s, new Intent(AudioService.ACTION_PAUSE_IF_PLAYING));
        assertEquals(AudioService.State.Paused, s.getState());
        send(s, new Intent(AudioService.ACTION_STOP));
        // After STOP there is no player, so PAUSE_IF_PLAYING does nothing and mPlayer stays null.
        send(s, new Intent(AudioService.ACTION_PAUSE_IF_PLAYING));
        assertNull(s.mPlayer);
        // PAUSE while stopped prepares the current track and leaves it paused
        send(s, new Intent(AudioService.ACTION_PAUSE));
        idle(0);
        assertEquals(AudioService.State.Paused, s.getState());
        assertEquals(MediaPlayerWrapper.State.PREPARED, s.mPlayer.getState());
    }

    @Test
    public void skipRewindAndStop() {
        AudioService s = playing(1);
        send(s, new Intent(AudioService.ACTION_SKIP));
        // One second of playback on the new track sets up the rewind-to-previous case on the next
        // line.
        idle(1000);
        assertEquals("whistle.wav", s.getCurrentItem().getFile());
        send(s, new Intent(AudioService.ACTION_REWIND)); // at 1 s: previous track
        idle(3000);
        assertEquals(1, s.getCurrentTrack());
        assertEquals(AudioService.State.Playing, s.getState());
        send(s, new Intent(AudioService.ACTION_REWIND)); // at 3 s: restart
        idle(0);
        assertEquals(1, s.getCurrentTrack());
        // The restart is expected to broadcast position 0, and the real position to be under 100
        // ms.
        assertEquals(0, last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.SEEK_POSITION, -1));
        assertTrue(position(s) < 100);
        send(s, new Intent(AudioService.ACTION_STOP));
        assertEquals(AudioService.State.Stopped, s.getState());
        assertNull(s.mPlayer);
    }

    @Test
    public void playUriTrackOfAnotherPlaylistAtSeekPosition() {
        // Registers "radio" directly, so no PlaylistManager has to load it; the shadow player only
        // records the data source, so nothing listens on port 9.
        AudioService.putLoadedPlaylist(new Playlist("radio", null, SoundboardActivity.class.getName(), Arrays.asList(
                new AudioItem.Builder().setFile("http://127.0.0.1:9/a.mp3").setTitle("A").build(),
                new AudioItem.Builder().setFile("http://127.0.0.1:9/b.mp3").setTitle("B").build())));
        // The play request is rebuilt for "radio", track 1, starting at 1500 ms.
        Intent i = play(AudioService.ACTION_PLAY, 1).putExtra(AudioService.PLAYLIST_ID, "radio")
                .putExtra(AudioService.SEEK_TO, 1500);
        AudioService s = send(Robolectric.buildService(AudioService.class).create().get(), i);
        // the manager holding "radio" answers the load request
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PlaylistManager.BROADCAST_PLAYLIST_LOADED).putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, "radio"));
        // Dropping the queued starts keeps idle from starting any PlaylistManager, so "radio"
        // stays exactly as registered.
        shadowOf(app).clearStartedServices();
        idle(0);
        assertEquals(AudioService.State.Playing, s.getState());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:9/b.mp3"), shadowOf(s.mPlayer.unprotected()).getDataSource());
        assertEquals(1500, position(s));
    }

    @Test
    public void urlPlaysOutsidePlaylist() {
        AudioService s = Robolectric.buildService(AudioService.class).create().get();
        send(s, new Intent(AudioService.ACTION_URL, Uri.parse("http://127.0.0.1:9/live"))
                .putExtra(AudioService.TITLE, "Live").putExtra(AudioService.DESCRIPTION, "Test"));
        idle(0);
        assertEquals(AudioService.State.Playing, s.getState());
        // A URL played outside any playlist is expected to report track -2, and the text is
        // expected as "title (description)".
        assertEquals(-2, s.getCurrentTrack());
        assertEquals("Live (Test)", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra(AudioService.NOW_PLAYING_TEXT));
        assertEquals(DataSource.toDataSource("http://127.0.0.1:9/live"), shadowOf(s.mPlayer.unprotected()).getDataSource());
    }

    @Test
    public void startWithPlayerType2BindsAudioCache() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding to AudioCacheService returns the real binder of the instance built above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        AudioService s = send(Robolectric.buildService(AudioService.class).create().get(),
                new Intent(AudioService.ACTION_START).putExtra(AudioService.PLAYER_TYPE, 2));
        // Player type 2 is expected to start AudioCacheService, not just bind to it.
        assertEquals(AudioCacheService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        idle(0);
        assertTrue(s.isUsingAudioCache());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Switching to player type 1 is expected to unbind the one connection made above.
        send(s, new Intent(AudioService.ACTION_START).putExtra(AudioService.PLAYER_TYPE, 1));
        assertFalse(s.isUsingAudioCache());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        AudioService s = playing(1);
        @SuppressWarnings("unchecked")
        AudioService bound = ((LocalBinder<AudioService>) s.onBind(new Intent())).getService();
        // 4100 ms passes the 4000 ms duration, so track 1 ends and track 2 starts.
        idle(4100);
        assertEquals(2, s.getCurrentTrack()); // repeat OFF goes on to the next track
        assertEquals(AudioService.State.Playing, s.getState());
        bound.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK is expected to set looping on the player, so track 2 repeats instead of
        // ending.
        assertTrue(s.mPlayer.unprotected().isLooping());
        idle(4100);
        assertEquals(2, s.getCurrentTrack());
        assertEquals(AudioService.State.Playing, s.getState());
        bound.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(4100);
        assertEquals(AudioService.State.Stopped, s.getState()); // after the last track
        assertSame(AudioItem.emptyItem(), s.getCurrentItem());
        bound.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        bound.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE);
        // With ALL_TRACKS and SHUFFLE, the track that follows 0 is expected to be another one, and
        // playback continues.
        send(s, play(AudioService.ACTION_PLAY, 0));
        idle(4100);
        assertNotEquals(0, s.getCurrentTrack());
        assertEquals(AudioService.State.Playing, s.getState());
    }

    @Test
    public void focusLossDuckGainAndNoisyOutput() {
        AudioService s = playing(0);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(am).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        MediaPlayer mp = s.mPlayer.unprotected();
        // Ducking is expected to drop the volume to 0.1, and regaining focus to restore it to 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(mp).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(mp).getLeftVolume(), 0.001f);
        // A transient loss pauses the player but keeps the state Playing, so the next gain resumes
        // it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(mp.isPlaying());
        assertEquals(AudioService.State.Playing, s.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mp.isPlaying());
        // The noisy broadcast goes through the application, not the local manager; idle delivers
        // it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(AudioService.State.Paused, s.getState());
        assertFalse(mp.isPlaying());
    }

    @Test
    public void prepareErrorRetriesOnceWithFreshPlayerOtherErrorsStop() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(4000, -1)); // never prepares
        AudioService s = playing(0);
        MediaPlayer first = s.mPlayer.unprotected();
        // An error while preparing is expected to be retried once with a new MediaPlayer, without
        // an error broadcast.
        shadowOf(first).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(100);
        MediaPlayer second = s.mPlayer.unprotected();
        assertNotSame(first, second);
        assertEquals(MediaPlayerWrapper.State.PREPARING, s.mPlayer.getState());
        assertNull(last(AudioService.BROADCAST_ERROR));
        // The second preparation error is expected to stop the service and broadcast the
        // error_accessing_audio_file string.
        shadowOf(second).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(100);
        assertEquals(AudioService.State.Stopped, s.getState());
        String message = app.getString(R.string.error_accessing_audio_file);
        assertEquals(message, last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.ERROR_MESSAGE));
        // an error while playing is not retried
        sent.clear();
        // With preparation back to immediate, the replay reaches playing before the error is
        // injected.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(4000, 0));
        send(s, play(AudioService.ACTION_PLAY, 0));
        idle(0);
        shadowOf(s.mPlayer.unprotected()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(100);
        assertEquals(AudioService.State.Stopped, s.getState());
        assertEquals(message, last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.ERROR_MESSAGE));
    }

    @Test
    public void soundboardServiceTakesItsOwnActions() {
        // SoundboardService is driven by its own action constants, with a play request built
        // otherwise the same as for AudioService.
        SoundboardService s = send(Robolectric.buildService(SoundboardService.class).create().get(),
                play(SoundboardService.ACTION_PLAY, 0));
        idle(0);
        // The first idle prepares and starts track 0; the second lets 1000 ms of playback pass.
        idle(1000);
        assertEquals("bell.wav", s.getCurrentItem().getFile());
        assertTrue(position(s) >= 1000);
        send(s, play(SoundboardService.ACTION_PLAY, 0)); // a second tap restarts the sound
        idle(0);
        assertEquals(AudioService.State.Playing, s.getState());
        assertTrue(position(s) < 100);
        send(s, new Intent(SoundboardService.ACTION_PAUSE));
        assertEquals(AudioService.State.Paused, s.getState());
        send(s, new Intent(SoundboardService.ACTION_PLAY_IF_PAUSED).putExtra(AudioService.AUDIO_ITEM, s.getCurrentItem()));
        assertTrue(s.mPlayer.unprotected().isPlaying());
        // Skipping from track 0 is expected to move to drum.wav and keep playing.
        send(s, new Intent(SoundboardService.ACTION_SKIP));
        idle(0);
        assertEquals("drum.wav", s.getCurrentItem().getFile());
        assertEquals(AudioService.State.Playing, s.getState());
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(AudioService.State.Paused, s.getState());
        send(s, new Intent(SoundboardService.ACTION_STOP));
        send(s, new Intent(SoundboardService.ACTION_PAUSE)); // a stopped player stays stopped
        assertEquals(AudioService.State.Stopped, s.getState());
        assertNull(s.mPlayer);
    }
}

/*
 * Robolectric tests that drive a created AudioService directly through onStartCommand, over a
 * two-track playlist of 10-second fake media. setUp registers the media, records STATE_CHANGED,
 * TRACK_CHANGED and ERROR broadcasts, and builds the playlist and the service. play installs the
 * playlist before each PLAY, and states reduces the recorded broadcasts to their STATE strings in
 * order. finishTrack advances the main looper just past one track's length so the fake player
 * completes, which exercises the repeat rules. The last two tests send a PLAY for a playlist the
 * player does not hold, then supply it through onPlaylistLoaded or through the manager's EXPAND.
 */
package com.mivorio.dev94720.app323790;

import static com.mivorio.dev94720.app323790.TestSupport.idle;
import static com.mivorio.dev94720.app323790.TestSupport.recordBroadcasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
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
import org.robolectric.shadows.util.DataSource;

/** AudioService's own rules: state changes, the end of a track, the cache and the error path. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private static final String EXTRA = "com.mivorio.dev94720.app323790.extra.";
    /**
     * These URIs serve only as keys for the fake MediaPlayer's media info.
     */
    private static final String[] URIS = { "https://media.example.com/a.mp3", "https://media.example.com/b.mp3" };
    private Application app;
    private AudioService player;
    private Playlist playlist;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String uri : URIS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        recordBroadcasts(app, "com.mivorio.dev94720.app323790.broadcast.", new String[] { "STATE_CHANGED", "TRACK_CHANGED", "ERROR" }, broadcasts);
        playlist = new Playlist.PlaylistExpander("list", "List").withTracks(URIS, URIS, URIS, new String[0]).build();
        player = Robolectric.buildService(AudioService.class).create().get();
        idle();
    }

    private void play(int index) {
        player.setPlaylist(playlist);
        // TRACK_INDEX selects the zero-based track to start.
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", index), 0, 0);
        idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("STATE_CHANGED"))
                states.add(intent.getStringExtra(EXTRA + "STATE"));
        return states;
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        // 10001 ms is one past the 10000 ms track length, so the track's end is reached within
        // this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10001));
    }

    @Test
    public void statesAreBroadcastAndKeptInTheCache() {
        play(0);
        player.seekTo(4000);
        idle();
        player.onStartCommand(new Intent(player.getPauseAction()), 0, 0);
        // The cache is read right after Pause: its state must be PAUSED and its progress the 4000
        // ms seek position.
        CacheApi cacheApi = TestSupport.boundService(app, AudioCacheService.class);
        assertEquals(CacheItem.Status.PAUSED, cacheApi.getState(URIS[0]));
        assertEquals(4000, cacheApi.getProgress(URIS[0]));
        player.onStartCommand(new Intent(player.getStopAction()), 0, 0);
        idle();
        assertEquals(CacheItem.Status.STOPPED, cacheApi.getState(URIS[0]));
        // After Stop the player reports -1 as its position.
        assertEquals(-1, player.getCurrentPosition());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), states());
    }

    @Test
    public void repeatOneTrackPlaysTheSameTrackAgain() {
        // With ONE_TRACK, track 1 restarts at its end, so Preparing and Playing each appear twice.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(1);
        finishTrack();
        assertEquals(1, player.currentTrackIndex);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
    }

    @Test
    public void repeatAllTracksGoesFromTheLastToTheFirst() {
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(1);
        finishTrack();
        assertEquals(0, player.currentTrackIndex);
        assertEquals(AudioService.State.Playing, player.getState());
        // The third-last broadcast is taken as the TRACK_CHANGED for the wrap to track 0, with the
        // two state broadcasts after it.
        assertEquals(0, broadcasts.get(broadcasts.size() - 3).getIntExtra(EXTRA + "TRACK_INDEX", -1));
    }

    @Test
    public void repeatOffStopsAfterTheLastTrack() {
        play(0);
        finishTrack();
        // With repeat off, the first end moves on to track 1; the second end stops there and
        // clears now-playing.
        assertEquals(1, player.currentTrackIndex);
        finishTrack();
        assertEquals(1, player.currentTrackIndex);
        assertEquals(AudioService.State.Stopped, player.getState());
        assertTrue(!player.hasNowPlaying());
    }

    @Test
    public void sourceThatFailsBroadcastsErrorAndStaysStopped() {
        // The exception is tied to track 1's URI, so play(1) fails while preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("unreachable"));
        play(1);
        // The error comes after Stopped, so a screen that shows both ends on the error.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertTrue(error.getAction().endsWith("ERROR"));
        // The message is the unable_to_play_track string formatted with the failing URI.
        assertEquals(app.getString(R.string.unable_to_play_track, URIS[1]), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    /** A PLAY of track 1 of a playlist the player does not hold: it asks the manager to load it. */
    private void playWaitingForTheManager(String playlistId) {
        // The LOAD intent is wrapped in a PendingIntent for the player to send; Robolectric
        // records the sent intent as a started service.
        Intent load = Podcast7606_PlaylistManager.createLoadIntent(app, "list.json");
        Intent playIntent = new Intent(player.getPlayAction())
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", playlistId)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        player.onStartCommand(playIntent, 0, 0);
        Intent sent;
        do {
            sent = shadowOf(app).getNextStartedService();
            assertNotNull(sent);
        } while (!load.getAction().equals(sent.getAction()));
        // Without the playlist the player stays Stopped.
        assertEquals(AudioService.State.Stopped, player.getState());
    }

    @Test
    public void playForAnUnloadedPlaylistWaitsForTheManager() {
        playWaitingForTheManager("list");
        // Handing over the playlist is enough to resume the waiting PLAY at track 1.
        AudioService.onPlaylistLoaded(playlist);
        idle();
        assertEquals(playlist, player.getPlaylist());
        assertEquals(1, player.currentTrackIndex);
        assertEquals(AudioService.State.Playing, player.getState());
    }

    /** The saved file was not there, so the list screen had the manager expand the playlist instead. */
    @Test
    public void aWaitingPlayIsCarriedOnByTheExpandedPlaylist() {
        // The id is the list screen's class name, and the waiting PLAY asks for that playlist.
        String id = Podcast7606.class.getName();
        String[] files = app.getResources().getStringArray(R.array.Podcast7606_track_files);
        // files[1] is the track the waiting PLAY will start, so it needs fake media of its own.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[1]), new ShadowMediaPlayer.MediaInfo(10000, 0));
        playWaitingForTheManager(id);
        // An empty current playlist with the waiting id is installed before EXPAND runs.
        Podcast7606_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(id, "Podcast").build());
        String extra = "com.mivorio.dev94720.app323790.PlaylistManager.extra.";
        // EXPAND names the four resource arrays by id, the same arrays setUp's list screen draws
        // from.
        Intent expand = new Intent("com.mivorio.dev94720.app323790.Podcast7606.PlaylistManager.action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.Podcast7606_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Podcast7606_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Podcast7606_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Podcast7606_track_types);
        Robolectric.buildIntentService(Podcast7606_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        idle();
        // Cleared afterwards so the shared current playlist does not carry into other tests.
        Podcast7606_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(files.length, player.getPlaylist().size());
        // The player must be on files[1], the track asked for by the waiting PLAY.
        assertEquals(files[1], player.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, player.getState());
    }
}

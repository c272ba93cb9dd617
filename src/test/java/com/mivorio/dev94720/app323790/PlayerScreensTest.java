/*
 * Robolectric tests that drive the episode list screen and the single-episode screen through
 * clicks, menu items and intents, with AudioService fed by hand. Robolectric only records started
 * services, so every step that sends a command is followed by deliver. deliver passes each
 * recorded AudioService intent to the bound player's onStartCommand, then runs the main looper.
 * setUp clears the manager's current playlist and the shared cache, registers 60-second fake media
 * for every track URI, and records the player's broadcasts for the tests to inspect. The helpers
 * either start the list screen, which runs the playlist manager twice, or install a three-track
 * playlist and open the episode screen on one track.
 */
package com.mivorio.dev94720.app323790;

import static com.mivorio.dev94720.app323790.TestSupport.idle;
import static com.mivorio.dev94720.app323790.TestSupport.recordBroadcasts;
import static com.mivorio.dev94720.app323790.TestSupport.rowItem;
import static com.mivorio.dev94720.app323790.TestSupport.rowStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playback from the episode list and from the episode screen, as a user meets it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    /**
     * Prefix shared by the player's broadcast actions; the four suffixes passed in setUp complete
     * it.
     */
    private static final String BROADCAST = "com.mivorio.dev94720.app323790.broadcast.";
    private Application app;
    private String[] uris;
    private String[] titles;
    /**
     * Filled by recordBroadcasts; tests read the last element as the most recent broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the shared current playlist keeps one test's playlist from carrying into the
        // next.
        Podcast7606_PlaylistManager.setCurrentPlaylist(null);
        // Cache maps are kept process-wide: start each test with an empty one.
        AudioCacheService.registerCache("Podcast7606_cache.dat", null);
        uris = app.getResources().getStringArray(R.array.Podcast7606_track_files);
        titles = app.getResources().getStringArray(R.array.Podcast7606_track_titles);
        // Without registered media info, the shadow MediaPlayer cannot prepare a URI; 60000 ms
        // gives each track one minute with no preparation delay.
        for (String uri : uris)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        recordBroadcasts(app, BROADCAST, new String[] { "STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR" }, broadcasts);
    }

    /** Hands the intents the app started to the player (started services are only recorded). */
    private void deliver(AudioService player) {
        Intent intent;
        // Every recorded service intent is consumed, but only those aimed at AudioService reach
        // the player; the others are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                player.onStartCommand(intent, 0, 0);
        // Runs whatever the player posted to the main looper, so state and broadcasts are settled
        // before the asserts.
        idle();
    }

    private boolean sawTrackChanged(int index) {
        // Both the action and the index must match; a missing extra reads as -1 and so never
        // matches a real track.
        for (Intent intent : broadcasts)
            if ((BROADCAST + "TRACK_CHANGED").equals(intent.getAction()) && intent.getIntExtra("com.mivorio.dev94720.app323790.extra.TRACK_INDEX", -1) == index)
                return true;
        return false;
    }

    /** First start of the list: LOAD finds no file, EXPAND builds the list. */
    private Podcast7606 startList() {
        Podcast7606 activity = Robolectric.buildActivity(Podcast7606.class).setup().get();
        idle();
        // The first pass is LOAD and the second EXPAND. Each pass skips non-manager services until
        // the next manager intent, runs it, then idles so the result reaches the screen.
        for (int run = 0; run < 2; run++) {
            Intent intent;
            do {
                intent = shadowOf(app).getNextStartedService();
            } while (!intent.getComponent().getClassName().endsWith("Podcast7606_PlaylistManager"));
            // onHandleIntent is called directly on a created IntentService, so the work runs on
            // the test thread.
            Podcast7606_PlaylistManager manager = Robolectric.buildIntentService(Podcast7606_PlaylistManager.class, intent).create().get();
            manager.onHandleIntent(intent);
            idle();
        }
        return activity;
    }

    @Test
    public void listPlaysFromRowMenuAndControlButtons() {
        Podcast7606 activity = startList();
        AudioService player = TestSupport.boundService(app, AudioService.class);

        // With nothing played yet, going to the current track only shows a toast.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // rowItem builds a context item for list row 1; the asserts below show that item 15 starts
        // that row playing.
        activity.onContextItemSelected(rowItem(15, 1));
        deliver(player);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(1, player.currentTrackIndex);
        assertEquals(uris[1], player.getCurrentItem().uri);
        // STATE_CHANGED must be the very last broadcast, so any later TRACK_CHANGED or
        // POSITION_CHANGED would fail this check.
        assertEquals(BROADCAST + "STATE_CHANGED", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(app.getString(R.string.status_streaming), rowStatus(activity, 1));

        activity.findViewById(R.id.pause).performClick();
        deliver(player);
        assertEquals(AudioService.State.Paused, player.getState());
        activity.findViewById(R.id.play).performClick();
        deliver(player);
        assertEquals(AudioService.State.Playing, player.getState());

        // Next from track 1 goes to 2 and announces index 2; prev then returns to 1 and keeps
        // playing.
        activity.findViewById(R.id.next).performClick();
        deliver(player);
        assertEquals(2, player.currentTrackIndex);
        assertTrue(sawTrackChanged(2));
        activity.findViewById(R.id.prev).performClick();
        deliver(player);
        assertEquals(1, player.currentTrackIndex);
        assertEquals(AudioService.State.Playing, player.getState());

        // Rewind puts the player and the cache back at 0.
        player.seekTo(20000);
        idle();
        // The player's position only has to be under 1000 ms, while the cache's stored progress
        // for that URI must be exactly 0.
        activity.onContextItemSelected(rowItem(18, 1));
        idle();
        assertTrue(player.getCurrentPosition() < 1000);
        assertEquals(0, AudioCacheService.findCache("Podcast7606_cache.dat").getProgress(uris[1]));

        // A track is now current, so the same menu item starts the episode screen with TRACK_INDEX
        // 1 instead of showing a toast.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        Intent episode = shadowOf(app).getNextStartedActivity();
        assertEquals(Podcast7606_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        activity.findViewById(R.id.stop).performClick();
        deliver(player);
        assertEquals(AudioService.State.Stopped, player.getState());
        // Row 0 is played and then stopped from the options menu, so both the button's and the
        // menu's stop paths are checked, along with the row's status text.
        activity.onContextItemSelected(rowItem(15, 0));
        deliver(player);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        deliver(player);
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals(app.getString(R.string.status_stopped), rowStatus(activity, 0));
    }

    private Playlist playlist() {
        // Three tracks built straight from the resource arrays, with the titles also used as
        // descriptions and every type set to DOWNLOAD.
        Playlist playlist = new Playlist.PlaylistExpander(Podcast7606.class.getName(), "Podcast")
                .withTracks(uris, titles, titles, new String[] { "DOWNLOAD", "DOWNLOAD", "DOWNLOAD" }).build();
        // A duration of 60 is what the screen shows as 1:00 before playback; the player separately
        // gets 60000 ms from the media info.
        for (AudioItem item : playlist.items)
            item.duration = 60;
        // Installing the playlist as the manager's current one lets the episode screen start
        // without running the manager.
        Podcast7606_PlaylistManager.setCurrentPlaylist(playlist);
        return playlist;
    }

    private Podcast7606_Episode startEpisode(int track) {
        // TRACK_INDEX is zero-based: track 1 is shown as "2 of 3".
        Intent intent = new Intent(app, Podcast7606_Episode.class).putExtra("TRACK_INDEX", track);
        Podcast7606_Episode activity = Robolectric.buildActivity(Podcast7606_Episode.class, intent).setup().get();
        idle();
        return activity;
    }

    private String text(Podcast7606_Episode activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void episodeScreenStreamsSeeksBlinksAndFollowsTrack() {
        playlist();
        Podcast7606_Episode activity = startEpisode(1);
        AudioService player = TestSupport.boundService(app, AudioService.class);
        assertEquals(titles[1], text(activity, R.id.title_text));
        assertEquals(app.getString(R.string.x_of_y, 2, 3), text(activity, R.id.track_text));
        assertEquals("1:00", text(activity, R.id.time_total));

        activity.findViewById(R.id.play).performClick();
        deliver(player);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(1, player.currentTrackIndex);
        assertTrue(player.isStreaming());
        assertEquals(app.getString(R.string.status_streaming), text(activity, R.id.status_text));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The seek bar's max equals the 60000 ms duration, so progress maps one to one onto
        // milliseconds.
        assertEquals(60000, seekBar.getMax());

        // Only the listener is called, with fromUser true as a drag would pass; the player then
        // reports 30000 ms, which the screen shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(activity, R.id.time_current));

        activity.findViewById(R.id.pause).performClick();
        deliver(player);
        assertEquals(AudioService.State.Paused, player.getState());
        View time = activity.findViewById(R.id.time_current);
        // While paused the current time blinks: hidden after 500 ms, shown again after another 500
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        activity.findViewById(R.id.play).performClick();
        deliver(player);
        assertEquals(app.getString(R.string.status_streaming), text(activity, R.id.status_text));

        // The player moves on (the list's next button): the screen follows.
        player.onStartCommand(new Intent(player.getNextAction()), 0, 0);
        idle();
        // Title index 2 and "3 of 3" show that the screen moved to the same track as the player.
        assertEquals(titles[2], text(activity, R.id.title_text));
        assertEquals(app.getString(R.string.x_of_y, 3, 3), text(activity, R.id.track_text));
    }

    @Test
    public void episodeStaysOnItsTrackWhenAnotherPlaylistChangesTrack() {
        playlist();
        Podcast7606_Episode activity = startEpisode(0);
        AudioService player = TestSupport.boundService(app, AudioService.class);
        // This playlist has a different id and uses URIs as its titles, so if the screen wrongly
        // followed it, a URI would appear as the title.
        player.setPlaylist(new Playlist.PlaylistExpander("other", "Other").withTracks(uris, uris, uris, new String[0]).build());
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.mivorio.dev94720.app323790.extra.TRACK_INDEX", 2), 0, 0);
        idle();
        // The player did announce track 2, yet the screen stays on track 0 because the change
        // belongs to the other playlist.
        assertTrue(sawTrackChanged(2));
        assertEquals(titles[0], text(activity, R.id.title_text));
    }

    @Test
    public void episodeShowsThePlayersError() {
        // Registered before the screen starts, so the first prepare of track 0 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uris[0]), new IOException("404 Not Found"));
        playlist();
        Podcast7606_Episode activity = startEpisode(0);
        AudioService player = TestSupport.boundService(app, AudioService.class);
        activity.findViewById(R.id.play).performClick();
        deliver(player);
        assertEquals(AudioService.State.Stopped, player.getState());
        // The status line shows the error text rather than the stopped text, although the player's
        // state is Stopped.
        assertEquals(app.getString(R.string.status_error), text(activity, R.id.status_text));
    }

    @Test
    public void episodeMenusStopRewindAndGoToCurrentTrack() {
        playlist();
        Podcast7606_Episode activity = startEpisode(0);
        AudioService player = TestSupport.boundService(app, AudioService.class);
        // Context item ids are plain numbers here; the assert after each one fixes the state it
        // leads to.
        activity.onContextItemSelected(new RoboMenuItem(14));
        deliver(player);
        assertEquals(AudioService.State.Playing, player.getState());

        player.seekTo(15000);
        activity.onContextItemSelected(new RoboMenuItem(18));
        idle();
        assertEquals(0, player.getCurrentPosition());

        activity.onContextItemSelected(new RoboMenuItem(16));
        deliver(player);
        assertEquals(AudioService.State.Paused, player.getState());
        activity.onContextItemSelected(new RoboMenuItem(15));
        deliver(player);
        assertEquals(AudioService.State.Playing, player.getState());

        // Another episode shown, the playing one is a menu item away.
        player.onStartCommand(new Intent(player.getNextAction()), 0, 0);
        idle();
        // onNewIntent moves the screen to track 0 while the player stays on track 1; the options
        // item then brings the screen back to the playing track.
        activity.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
        assertEquals(titles[0], text(activity, R.id.title_text));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(titles[1], text(activity, R.id.title_text));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        deliver(player);
        assertEquals(AudioService.State.Stopped, player.getState());
        // After Stop, the play button is visible again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void episodeDownloadModeDownloadsInsteadOfPlaying() {
        // commit writes synchronously, so the preference is in place before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // External storage is reported as mounted, so the test does not depend on the shadow's
        // default storage state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        playlist();
        Podcast7606_Episode activity = startEpisode(2);
        AudioService player = TestSupport.boundService(app, AudioService.class);
        // Streamed once: the cache keeps its position and status, but has no file for it.
        activity.onContextItemSelected(new RoboMenuItem(14));
        deliver(player);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        deliver(player);
        // A fresh context menu is filled for the play button; item 19 must be absent and item 12
        // present after the earlier stream.
        ContextMenu menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.findViewById(R.id.play), null);
        assertNull(menu.findItem(19));
        assertNotNull(menu.findItem(12));

        // With DOWNLOAD as the default, a plain Play must start FileDownloader for this URI and
        // send no PLAY to the player; every started service is drained and checked.
        activity.findViewById(R.id.play).performClick();
        Intent download = null;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            assertTrue(!AudioService.ACTION_PLAY.equals(intent.getAction()));
            if (name.equals(FileDownloader.class.getName()))
                download = intent;
        }
        assertNotNull(download);
        assertEquals(uris[2], download.getStringExtra("com.mivorio.dev94720.app323790.extra.FROM_URI"));
        // This path shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}

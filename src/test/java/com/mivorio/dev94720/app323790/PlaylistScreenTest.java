/*
 * Drives the episode list screen under Robolectric together with its playlist manager service.
 * Each test starts the activity and then runs, one at a time through runManager, the intents the
 * screen queued for the manager, so the order LOAD, EXPAND, SAVE can be checked step by step.
 * Local broadcasts from the manager collect in a list that setUp registers, and resetSharedState
 * clears the broadcast singleton and the static current playlist both before and after each test.
 * Whether a start loads or expands depends on the saved file in getFilesDir, which the tests age
 * or damage to steer that choice. The laid-out list, menu items and repeat indicator are then
 * exercised as a user would.
 */
package com.mivorio.dev94720.app323790;

import static com.mivorio.dev94720.app323790.TestSupport.idle;
import static com.mivorio.dev94720.app323790.TestSupport.recordBroadcasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The episode list as a user meets it: load, expand, save, refresh, share, repeat, row tap. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * The file the screen loads from and saves to in getFilesDir; writeSavedPlaylist and the
     * first-start check only work while this matches that name.
     */
    private static final String FILE = "Podcast7606_playlist.json";
    /**
     * Broadcast actions are built by appending "broadcast." and a name, e.g. PREFIX +
     * "broadcast.PLAYLIST_LOADED".
     */
    private static final String PREFIX = "com.mivorio.dev94720.app323790.Podcast7606.PlaylistManager.";
    private Application app;
    /**
     * Filled in arrival order by the receiver from recordBroadcasts; tests read index 0 or the
     * last entry, so it is cleared before a second start.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs here as well as after each test, so state left by another test class cannot reach
        // the first test of this one.
        resetSharedState();
        app = RuntimeEnvironment.getApplication();
        // Registering after the reset puts this receiver on the fresh LocalBroadcastManager
        // instance that the screen and manager will also obtain.
        recordBroadcasts(app, PREFIX + "broadcast.", new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }, broadcasts);
    }

    /**
     * LocalBroadcastManager is a process-wide singleton and the manager's playlist is static: screens
     * of other tests must neither hear nor be heard.
     */
    @After
    public void resetSharedState() throws Exception {
        TestSupport.resetLocalBroadcasts();
        Podcast7606_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs the next intent the app sent to the playlist manager, skipping other services; returns its action. */
    private String runManager() {
        // Robolectric only records started services; this loop takes them in order, skips any
        // whose class is not the manager and fails once the queue is empty.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no playlist manager request", intent);
        } while (!intent.getComponent().getClassName().endsWith("Podcast7606_PlaylistManager"));
        // Creates a real service from the intent and calls onHandleIntent on the test thread, so
        // its work is done on return; idle then delivers the broadcasts it posted to the main
        // looper.
        Podcast7606_PlaylistManager manager = Robolectric.buildIntentService(Podcast7606_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        idle();
        // Keeps the text after the last dot, so an action ending in ".LOAD" returns "LOAD".
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    private ActivityController<Podcast7606> start() {
        // setup drives the activity to resumed and visible; idle runs the main-thread work posted
        // meanwhile, such as queuing the manager request.
        ActivityController<Podcast7606> controller = Robolectric.buildActivity(Podcast7606.class).setup();
        idle();
        return controller;
    }

    /** First start: LOAD finds no file, EXPAND builds the list and saves it. */
    private Podcast7606 firstStart() {
        Podcast7606 activity = start().get();
        assertEquals("LOAD", runManager());
        assertEquals("EXPAND", runManager());
        return activity;
    }

    private RecyclerView list(Podcast7606 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out in a 1000 by 2000 box creates the row views; without it
        // getChildAt finds no rows.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return recycler;
    }

    private String rowTitle(RecyclerView recycler, int index) {
        // A child index equals the adapter position only while the list is unscrolled and starts
        // at the top.
        return ((TextView) recycler.getChildAt(index).findViewById(R.id.item_title)).getText().toString();
    }

    private MenuItem menuItem(Podcast7606 activity, int id) {
        // Looked up afresh on every call because the screen rebuilds its menu, leaving earlier
        // MenuItem objects stale.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void firstStartExpandsAndSavesThenSecondStartLoadsTheFile() {
        Podcast7606 activity = firstStart();
        // Expected titles come from the same resources EXPAND builds the list from, so count and
        // order must match row by row.
        String[] titles = app.getResources().getStringArray(R.array.Podcast7606_track_titles);
        RecyclerView recycler = list(activity);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], rowTitle(recycler, i));
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // Cleared so index 0 below is the first broadcast of the second start.
        broadcasts.clear();
        Podcast7606 second = start().get();
        assertEquals("LOAD", runManager());
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
        RecyclerView secondList = list(second);
        assertEquals(titles.length, secondList.getAdapter().getItemCount());
        assertEquals(titles[1], rowTitle(secondList, 1));
        // The loaded list is saved again, never expanded.
        assertEquals("SAVE", runManager());
    }

    /** Writes a saved playlist of one episode, as an earlier start would have. */
    private File writeSavedPlaylist() throws Exception {
        // Builds a one-episode playlist under the screen's class name and saves it with
        // PlaylistStore under FILE, where the next start's LOAD will find it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Podcast7606.class.getName(), "Old");
        expander.withTracks(new String[] { "https://media.example.com/old.mp3" }, new String[] { "Old" }, new String[0], new String[0]);
        new Playlist.PlaylistStore(expander.build()).save(app, FILE);
        return new File(app.getFilesDir(), FILE);
    }

    /** The screen's load is answered with NOT_LOADED and the status given, and the screen expands instead. */
    private void assertStartExpandsAfter(String status) {
        start();
        assertEquals("LOAD", runManager());
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        // The STATUS extra key drops "Podcast7606." from PREFIX, giving
        // "...app323790.PlaylistManager.extra.STATUS", the same key the refresh test spells out.
        assertEquals(status, broadcasts.get(0).getStringExtra(PREFIX.replace("Podcast7606.", "") + "extra.STATUS"));
        assertEquals("EXPAND", runManager());
        // After expanding, the playlist holds one item per resource track file rather than the
        // single episode the saved file had.
        assertEquals(app.getResources().getStringArray(R.array.Podcast7606_track_files).length,
                Podcast7606_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void aFileOlderThanADayIsExpandedAfresh() throws Exception {
        File file = writeSavedPlaylist();
        // Backdating by twice DEFAULT_MAX_AGE_MILLISECS puts the file well past the age limit,
        // e.g. two days old if the limit is one day.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * Podcast7606_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS));
        assertStartExpandsAfter("STALE");
    }

    @Test
    public void aDamagedFileIsExpandedAfresh() throws Exception {
        // Overwrites the valid file with JSON whose array is never closed, so the file exists but
        // cannot be parsed.
        java.nio.file.Files.write(writeSavedPlaylist().toPath(), "{\"items\": [".getBytes("UTF-8"));
        assertStartExpandsAfter("ERROR_LOADING");
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrAnExpandError() {
        Podcast7606 activity = firstStart();
        MenuItem refresh = menuItem(activity, R.id.refresh);
        // An action view on the refresh item is the progress indicator; none is shown before the
        // user refreshes.
        assertNull(refresh.getActionView());

        assertTrue(activity.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        assertEquals("EXPAND", runManager());
        assertNull(refresh.getActionView());

        // EXPANDED rebuilt the menu.
        refresh = menuItem(activity, R.id.refresh);
        // Selecting the rebuilt item queues another EXPAND and shows progress on the item
        // currently in the menu.
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        // Without a playlist to expand the manager reports ERROR_EXPANDING.
        Podcast7606_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("EXPAND", runManager());
        assertEquals("ERROR_EXPANDING", broadcasts.get(broadcasts.size() - 1).getStringExtra(
                "com.mivorio.dev94720.app323790.PlaylistManager.extra.STATUS"));
        // The error answer also removes the progress view, just as EXPANDED did above.
        assertNull(refresh.getActionView());
    }

    private String sharedText(Podcast7606 activity) {
        // The share intent is started as sent, with no chooser around it, so its action, type and
        // text are read directly.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromTheMenuAndFromARowDescribesTheEpisode() {
        Podcast7606 activity = firstStart();
        Playlist playlist = Podcast7606_PlaylistManager.getCurrentPlaylist();
        AudioItem item = playlist.getItem(1);
        item.artist = "The Hosts";
        item.date = "2026-01-05";
        // The expected date is parsed and formatted the same way the screen is expected to do it,
        // with abbreviated date flags in the activity's locale.
        String date = android.text.format.DateUtils.formatDateTime(activity, DateParser.parse(item.date).getTime(),
                android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
        // Expected text: title, then album, artist and date in parentheses, then the URI, all
        // inserted into the listening_to string.
        String expected = activity.getString(R.string.listening_to,
                item.title + " (" + item.album + ", The Hosts, " + date + ") " + item.uri);

        // The menu share describes the current item, so index 1 is made current to match the item
        // edited above.
        playlist.setCurrentIndex(1);
        activity.onOptionsItemSelected(menuItem(activity, R.id.share));
        assertEquals(expected, sharedText(activity));

        // Long press on the row, then Share in its context menu.
        RecyclerView recycler = list(activity);
        // The long press opens the row's context menu as an AlertDialog list; the loop finds the
        // Share row by its title and leaves position at -1 if none matches.
        assertTrue(recycler.getChildAt(1).performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListView rows = menu.getListView();
        String shareTitle = activity.getString(R.string.audio_context_menu_share);
        int position = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (shareTitle.equals(((MenuItem) rows.getAdapter().getItem(i)).getTitle().toString()))
                position = i;
        // Clicking by position without a view selects that row; idle lets the resulting share
        // activity start.
        rows.performItemClick(null, position, 0);
        idle();
        assertEquals(expected, sharedText(activity));
    }

    @Test
    public void repeatModesFromTheMenuAndTheIndicator() {
        Podcast7606 activity = firstStart();
        // The repeat mode is persisted in this preferences file under REPEAT_MODE, stored as the
        // enum name.
        android.content.SharedPreferences settings = app.getSharedPreferences("com.mivorio.dev94720.app323790.SoundBoardActivity", 0);
        int[] ids = { R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF };
        for (int i = 0; i < ids.length; i++) {
            // Each menu choice must both change the playlist's mode and persist it; the loop ends
            // on OFF, which is where the indicator steps below start.
            assertTrue(activity.onOptionsItemSelected(menuItem(activity, ids[i])));
            assertEquals(modes[i], Podcast7606_PlaylistManager.getCurrentPlaylist().repeatMode);
            assertEquals(modes[i].name(), settings.getString("REPEAT_MODE", null));
        }

        // The indicator steps on from the current mode: off, one, all, off.
        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        Playlist.RepeatMode[] steps = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        for (int i = 0; i < steps.length; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            // Each click shows a toast naming the mode just entered, e.g. the first click from OFF
            // shows repeating_current_song.
            assertEquals(activity.getString(toasts[i]), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertEquals(steps[i], Podcast7606_PlaylistManager.getCurrentPlaylist().repeatMode);
            assertEquals(steps[i].name(), settings.getString("REPEAT_MODE", null));
        }
    }

    @Test
    public void tappingTheSecondRowOpensItsEpisode() {
        Podcast7606 activity = firstStart();
        // Clicking the laid-out row opens the episode screen; TRACK_INDEX carries the adapter
        // position, and -1 would mean the extra is missing.
        list(activity).getChildAt(1).performClick();
        idle();
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast7606_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }
}

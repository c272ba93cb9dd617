/*
 * Robolectric tests of the playlist model apart from the player. They cover saving and loading
 * through PlaylistStore, the expander's cancel and asset-folder paths, the manager's cancel, next
 * and previous under each repeat mode, feed date parsing, and the DEFAULT_PLAY_MODE preference
 * screen. Shared state is reset after each test by reusing PlaylistScreenTest's reset. twoTracks
 * builds a playlist whose second item is a stream and whose description array is one entry short.
 */
package com.mivorio.dev94720.app323790;

import static com.mivorio.dev94720.app323790.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist store, expander, manager cancel, advance rules, dates and the play mode preference. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetSharedState() throws Exception {
        // Reuses the other test class's reset so both classes start each test from the same state.
        new PlaylistScreenTest().resetSharedState();
    }

    private static Playlist twoTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.example.Screen", "Show");
        // Only one description for two tracks; item 1 is later read back with a null description.
        expander.withTracks(new String[] { "https://example.com/a.mp3", "https://example.com/live" },
                new String[] { "A", "Live" }, new String[] { "First" }, new String[] { "DOWNLOAD", "STREAM" });
        return expander.build();
    }

    @Test
    public void storeSavesAndLoadsThePlaylistAndItsItems() throws Exception {
        Playlist saved = twoTracks();
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Date and duration are set after building, so the round trip must carry fields the
        // expander did not fill.
        saved.items.get(0).date = "2026-01-05";
        saved.items.get(0).duration = 61;
        // Saved under the app's files directory, where load reads it back by the same name.
        new Playlist.PlaylistStore(saved).save(app, "p.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "p.json");
        assertEquals(Playlist.PlaylistStore.LoadState.READY, store.state);
        File file = new File(app.getFilesDir(), "p.json");
        // lastModified must be the file's own timestamp.
        assertEquals(file.lastModified(), store.lastModified);
        Playlist loaded = new Playlist(store, app);
        assertTrue(loaded.isSameAs(saved));
        assertEquals("Show", loaded.title);
        // activityBaseName is the part of the id "com.example.Screen" after the last dot.
        assertEquals("Screen", loaded.activityBaseName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(file.getAbsolutePath(), loaded.path);
        // The item lists are compared with equals, so every saved field has to survive the round
        // trip.
        assertEquals(saved.items, loaded.items);
        assertTrue(loaded.getItem(1).kind.isStream());
        assertNull(loaded.getItem(1).description);
    }

    @Test(expected = java.io.FileNotFoundException.class)
    public void loadingAMissingFileThrowsFileNotFound() throws Exception {
        // A missing file surfaces as FileNotFoundException rather than as a load state.
        new Playlist.PlaylistStore().load(app, "missing.json");
    }

    @Test
    public void cancelStopsTheManagersLoadAndExpand() throws Exception {
        new PlaylistScreenTest().resetSharedState();
        final List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Podcast7606_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        // The category is added so that an error broadcast carrying CATEGORY_DEFAULT still matches
        // the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.mivorio.dev94720.app323790.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        Playlist current = twoTracks();
        Podcast7606_PlaylistManager.setCurrentPlaylist(current);

        Intent cancel = new Intent(Podcast7606_PlaylistManager.ACTION_CANCEL, null, app, Podcast7606_PlaylistManager.class);
        Podcast7606_PlaylistManager manager = Robolectric.buildIntentService(Podcast7606_PlaylistManager.class, cancel).create().get();
        // The cancel arrives through onStartCommand before either job is handled, so both the LOAD
        // and the EXPAND that follow see it.
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(Podcast7606_PlaylistManager.createLoadIntent(app, "p.json"));
        Intent expand = new Intent(Podcast7606_PlaylistManager.getActionPrefix() + "action.EXPAND");
        manager.onHandleIntent(expand);
        idle();

        // Each cancelled job reports its own status, in the order the jobs ran.
        assertEquals("[CANCELLED_LOADING, CANCELLED_EXPANDING]", errors.toString());
        // An identity check: the cancelled jobs leave the same current playlist object in place.
        assertTrue(Podcast7606_PlaylistManager.getCurrentPlaylist() == current);
    }

    @Test
    public void aCancelledExpanderAddsNoTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "t");
        // Cancelling before withTracks means the given arrays add nothing.
        expander.cancel();
        expander.withTracks(new String[] { "https://example.com/a.mp3" }, new String[0], new String[0], new String[0]);
        assertTrue(expander.isCancelled());
        assertEquals(0, expander.build().size());
    }

    @Test
    public void theNonExpandableBranchReadsTheAssetFolder() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "t");
        // With no track arrays given, loadTracks reads this asset folder and records it as the
        // playlist's folder.
        expander.assetPath = "Podcast7606/podcast_playlist_2";
        Playlist playlist = expander.loadTracks(app).build();
        assertEquals(Playlist.PlaylistExpander.ExpandState.FINISHED, expander.state);
        assertEquals("01 Welcome", playlist.getItem(0).title);
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Podcast7606/podcast_playlist_2", playlist.folder);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = twoTracks();
        playlist.setCurrentIndex(1);
        // With repeat off at the last of two tracks, -1 means there is no next, and the current
        // index stays 1.
        assertEquals(-1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats on an automatic advance, but a manual next past the end still gives
        // -1.
        assertEquals(1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(-1, playlist.next(Playlist.AdvanceType.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 1 to 0 on next, and from 0 back to 1 on previous.
        assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat off, previous at index 0 stays at 0.
        assertEquals(0, playlist.previous());
    }

    @Test
    public void datesOfFeedsParseAndOthersGiveNull() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The calendar is in UTC so the hour matches the GMT time in the string.
        calendar.setTime(DateParser.parse("Mon, 05 Jan 2026 10:30:00 GMT"));
        assertEquals(10, calendar.get(Calendar.HOUR_OF_DAY));
        // Both forms give the same instant: 11:30 at +01:00 is 10:30 UTC.
        assertEquals(DateParser.parse("2026-01-05T10:30:00Z"), DateParser.parse("2026-01-05T11:30:00+01:00"));
        // Text that is not a date gives null rather than throwing.
        assertNull(DateParser.parse("next Tuesday"));
    }

    @Test
    public void choosingDownloadShowsItAndBecomesTheDefaultPlayMode() {
        // Before any choice is made, the default play mode is STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        // setValue stores the choice, so both the summary and the value read back through
        // PodcastPreferences change.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));
    }
}

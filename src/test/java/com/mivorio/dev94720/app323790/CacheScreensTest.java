/*
 * Drives the podcast list screen and the episode screen against a local HTTP server, with a
 * two-track playlist saved before each test. The runStarted helper runs the PlaylistManager and
 * cache services the screens start, and only records any other start, such as AudioService. Tests
 * pick row and menu items, run the started services, then check files on disk, status texts,
 * toasts, menu visibility and the starts recorded in otherStarts. Deletes finish on background
 * tasks, so those tests poll, calling idle() on each pass.
 */
package com.mivorio.dev94720.app323790;

import static com.mivorio.dev94720.app323790.TestSupport.idle;
import static com.mivorio.dev94720.app323790.TestSupport.rowItem;
import static com.mivorio.dev94720.app323790.TestSupport.rowStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/** Downloads from the episode list and the episode screen, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CacheScreensTest {
    private HttpServer server;
    private String[] uris;
    private Application app;
    private final List<Intent> otherStarts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is process-wide; receivers of earlier tests must not hear this one.
        TestSupport.resetLocalBroadcasts();
        // The cache registration and the current playlist are cleared, so no earlier test's state
        // leaks into the screens.
        AudioCacheService.registerCache("Podcast7606_cache.dat", null);
        Podcast7606_PlaylistManager.setCurrentPlaylist(null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 30000 zero bytes are served as audio; /page.mp3 answers HTML, so its download ends in an
        // error.
        server.createContext("/ep.mp3", ex -> reply(ex, "audio/mpeg", new byte[30000]));
        server.createContext("/page.mp3", ex -> reply(ex, "text/html", "<html></html>".getBytes()));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        uris = new String[] {base + "/ep.mp3", base + "/page.mp3"};
        app = RuntimeEnvironment.getApplication();
        // Two tracks, ep and page, saved as the JSON file the list screen reads when it starts.
        Playlist saved = new Playlist.PlaylistExpander(Podcast7606.class.getName(), "Podcast")
                .withTracks(uris, new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"DOWNLOAD", "DOWNLOAD"}).build();
        new Playlist.PlaylistStore(saved).save(app, "Podcast7606_playlist.json");
    }

    @After
    public void tearDown() {
        server.stop(0);
        AudioCacheService.registerCache("Podcast7606_cache.dat", null);
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the services the screens started (only recorded here) as the system would. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Unlike the helper in CacheDownloadTest, this one expects every started intent to
            // have a component.
            String name = intent.getComponent().getClassName();
            if (name.endsWith("PlaylistManager") || name.matches(".*\\.(FileDownloader|AudioCacheLoader|AudioCacheSaver|AudioCacheUpdater)"))
                Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent).create().handleIntent();
            else
                otherStarts.add(intent);
            idle();
        }
    }

    /** The list after its saved playlist is loaded and the cache service bound. */
    private Podcast7606 startList() throws Exception {
        Podcast7606 activity = Robolectric.buildActivity(Podcast7606.class).setup().get();
        idle();
        runStarted();
        return activity;
    }

    @Test
    public void listDownloadThenDeleteFromRowMenu() throws Exception {
        Podcast7606 activity = startList();
        activity.onContextItemSelected(rowItem(12, 0));
        runStarted();
        File file = new File(AudioCacheService.findCache("Podcast7606_cache.dat").getFilePath(uris[0]));
        assertTrue(file.exists());
        assertEquals(app.getString(R.string.status_downloaded), rowStatus(activity, 0));

        // Deleting a file on the device needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.onContextItemSelected(rowItem(19, 0));
        // Polls up to about 5 seconds for the toast, because the delete finishes in the
        // background.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(!file.exists());
        assertEquals(app.getString(R.string.status_ready), rowStatus(activity, 0));
    }

    @Test
    public void listDownloadAndPlayStartsThePlayerOnThatTrack() throws Exception {
        Podcast7606 activity = startList();
        activity.onContextItemSelected(rowItem(11, 0));
        // Cleared just before running the services, so only starts caused by this download are
        // counted.
        otherStarts.clear();
        runStarted();

        assertEquals(1, otherStarts.size());
        assertEquals(AudioService.class.getName(), otherStarts.get(0).getComponent().getClassName());
        // Row 0 maps to track index 0 in the play intent.
        assertEquals(0, otherStarts.get(0).getIntExtra("com.mivorio.dev94720.app323790.extra.TRACK_INDEX", -1));
    }

    /** The episode screen of a row, bound to the services. */
    private Podcast7606_Episode startEpisode(int index) throws Exception {
        Podcast7606_Episode episode = Robolectric.buildActivity(Podcast7606_Episode.class,
                new Intent(app, Podcast7606_Episode.class).putExtra("TRACK_INDEX", index)).setup().get();
        idle();
        runStarted();
        return episode;
    }

    /**
     * A fresh menu is built and prepared on each call, so item visibility reflects the episode's
     * current state.
     */
    private static Menu optionsMenu(Podcast7606_Episode episode) {
        Menu menu = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static ContextMenu playMenu(Podcast7606_Episode episode) {
        ContextMenu menu = new ContextMenuBuilder(episode);
        // The context menu of the play button, as opened on that view.
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        return menu;
    }

    @Test
    public void episodeMenusOfferCancelWhileDownloadingAndDeleteOnceDownloaded() throws Exception {
        startList();
        Podcast7606_Episode episode = startEpisode(0);
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        assertTrue(optionsMenu(episode).findItem(R.id.cancel_download).isVisible());
        assertFalse(optionsMenu(episode).findItem(R.id.delete).isVisible());
        ContextMenu menu = playMenu(episode);
        // Items 15 and 19 are absent while the download is in progress.
        assertNull(menu.findItem(15));
        assertNull(menu.findItem(19));

        // The system hands CANCEL to the downloader at once, before the queued download runs.
        episode.onContextItemSelected(menu.findItem(13));
        List<Intent> queued = new ArrayList<>();
        // The whole queue is drained first, so CANCEL can be delivered before the download it
        // cancels is handled.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            queued.add(intent);
        for (Intent intent : queued)
            if (FileDownloader.ACTION_CANCEL.equals(intent.getAction()))
                Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onStartCommand(intent, 0, 1);
        for (Intent intent : queued)
            Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        idle();
        assertEquals(app.getString(R.string.status_cancelled), ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
        File file = new File(AudioCacheService.findCache("Podcast7606_cache.dat").getFilePath(uris[0]));
        assertFalse(file.exists());

        // A second download runs to the end, so the delete options can be checked.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        runStarted();
        assertTrue(file.exists());
        assertTrue(optionsMenu(episode).findItem(R.id.delete).isVisible());
        assertNotNull(playMenu(episode).findItem(19));
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        // Deleting finishes in the background, so the test polls up to about 5 seconds for the
        // file to go.
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(file.exists());
    }

    @Test
    public void episodeDownloadKeepsItsOwnPositionWhileAnotherTrackPlays() throws Exception {
        startList();
        // The shadow media player needs media info for track 1: a duration of 60000 ms and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[1]), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService player = TestSupport.boundService(app, AudioService.class);
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.mivorio.dev94720.app323790.extra.TRACK_INDEX", 1), 0, 0);
        idle();
        // The player sits at 30000 ms on track 1 while track 0 is downloaded.
        player.seekTo(30000);
        idle();
        Podcast7606_Episode episode = startEpisode(0);
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        runStarted();
        AudioCacheMap cache = AudioCacheService.findCache("Podcast7606_cache.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getState(uris[0]));
        // Track 0 keeps progress -1, so the other track's position was not written to it.
        assertEquals(-1, cache.getProgress(uris[0]));
    }

    @Test
    public void stoppingTheListCancelsEverySyncTask() throws Exception {
        // A saved cache file: its LOADED broadcast starts a second sync in place of the first.
        AudioCacheSaver.save(app.getFileStreamPath("Podcast7606_cache.dat"), new AudioCacheMap(AudioCacheService.defaultCacheSize(), null));
        List<Runnable> queued = new ArrayList<>();
        // AsyncTask runnables are collected rather than run, so they stay pending and their
        // cancellation can be seen.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ActivityController<Podcast7606> list = Robolectric.buildActivity(Podcast7606.class).setup();
        idle();
        runStarted();
        // More than one sync task shows that the LOADED broadcast started another.
        assertTrue(queued.size() > 1);
        list.stop();
        // Each queued runnable is a Future, and stopping the list must have cancelled each one.
        for (Runnable task : queued)
            assertTrue(((Future<?>) task).isCancelled());
    }

    @Test
    public void episodeShowsDownloadedStatusAndErrorMessage() throws Exception {
        startList();
        Podcast7606_Episode episode = startEpisode(0);
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        runStarted();
        TextView status = (TextView) episode.findViewById(R.id.status_text);
        assertEquals(app.getString(R.string.status_downloaded), status.getText().toString());

        // Track 1 is /page.mp3, whose HTML answer makes the download fail; the status text shows
        // the error message.
        Podcast7606_Episode page = startEpisode(1);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        runStarted();
        String shown = ((TextView) page.findViewById(R.id.status_text)).getText().toString();
        assertTrue(shown, shown.contains("text/html"));
    }
}

/*
 * Checks how stream statistics and episode details reach the track info dialog. A local HttpServer
 * stands in for the stream server's statistics page, records each request's User-Agent and can
 * hold its reply on a latch. ShoutcastMetadata.parse is tested on its own, ShoutcastMetadataTask
 * through fetch, and the whole path through startList, which saves a two-item playlist, starts the
 * screen and lets the manager load it; askTrackInfo then picks the row menu entry and
 * awaitTrackInfo waits on the activity's pendingTask. Each test starts with the broadcast
 * singleton and static playlist reset, and any running server is stopped afterwards.
 */
package com.mivorio.dev94720.app323790;

import static com.mivorio.dev94720.app323790.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Set by serve and stopped in stopServer; null means no server is running.
     */
    private HttpServer server;
    /**
     * Gets one entry per request that reaches /7.html, so its size counts the fetches made.
     */
    private final List<String> userAgents = new ArrayList<>();
    /** When set, the server holds its answer until this opens. */
    private java.util.concurrent.CountDownLatch hold;

    /** A server on 127.0.0.1 answering /7.html with the given status and body; returns the stream URL. */
    private String serve(final int status, final String body) throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html has a handler while the returned URL ends in /stream, so a successful fetch
        // shows the task requests /7.html on the stream's host and port.
        server.createContext("/7.html", exchange -> {
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            try {
                // Waiting here blocks only the server's handler thread, not the test; on interrupt
                // the flag is restored and the reply is sent anyway.
                if (hold != null)
                    hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count of the body.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Before
    public void resetBroadcasts() throws Exception {
        // LocalBroadcastManager is a process-wide singleton; screens of earlier tests must not hear this one.
        TestSupport.resetLocalBroadcasts();
        Podcast7606_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /** Runs the task to its end and returns what the listener got (null for onError). */
    private ShoutcastMetadata fetch(String url) throws Exception {
        // Starts as an empty metadata object, so a listener that was never called differs from
        // onError's null.
        final ShoutcastMetadata[] got = { ShoutcastMetadata.empty() };
        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(ShoutcastMetadata trackInfo) {
                got[0] = trackInfo;
            }

            @Override
            public void onError() {
                got[0] = null;
            }
        });
        task.execute(url);
        // get blocks until the background work ends; idle then runs the main-thread completion
        // that calls the listener.
        task.get();
        idle();
        return got[0];
    }

    @Test
    public void parsesStatisticsLineWithCommasInSongTitle() {
        // Fields in order: current listeners, status, peak, max, unique, bitrate, then the song
        // title, which takes the rest of the line, commas included.
        ShoutcastMetadata info = ShoutcastMetadata.parse(
                "<html><body>12,1,40,500,9,128,Artist - Song, Part 2</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void shortOrMalformedLinesAreRejected() {
        // Six fields with no title, a non-number field and an empty page each give null.
        assertNull(ShoutcastMetadata.parse("<html><body>12,1,40,500,9,128</body></html>"));
        assertNull(ShoutcastMetadata.parse("<html><body>12,up,40,500,9,128,Song</body></html>"));
        assertNull(ShoutcastMetadata.parse(""));
    }

    @Test
    public void taskReadsSevenHtmlFromStreamServerAsBrowser() throws Exception {
        ShoutcastMetadata got = fetch(serve(200, "<html><body>3,1,7,100,2,64,News</body></html>"));
        assertEquals("News", got.getSongTitle());
        assertEquals(64, got.bitrate);
        // The request carries a browser-style User-Agent.
        assertTrue(userAgents.get(0).startsWith("Mozilla"));
    }

    @Test
    public void taskReportsErrorForFailedOrUnreadableAnswer() throws Exception {
        // A 404, a 200 whose body lacks the fields, and a refused connection each end in onError.
        assertNull(fetch(serve(404, "not here")));
        stopServer();
        String url = serve(200, "<html><body>Stream down</body></html>");
        assertNull(fetch(url));
        // The server is gone: the connection is refused.
        stopServer();
        // Nulling the field keeps stopServer after the test from stopping it a second time.
        server = null;
        assertNull(fetch(url));
    }

    /** The episode list loaded from a saved playlist: 0 is the given stream, 1 a downloadable episode. */
    private Podcast7606 startList(String streamUrl) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Podcast7606.class.getName(), "Shows");
        // Four parallel arrays: URIs, titles, descriptions and kinds, so row 0 is a STREAM with an
        // empty description and row 1 a DOWNLOAD.
        expander.withTracks(new String[] { streamUrl, "https://media.example.com/ep1.mp3" }, new String[] { "Radio", "Episode one" },
                new String[] { "", "All about one" }, new String[] { "STREAM", "DOWNLOAD" });
        // Saved just now, so the LOAD finds a fresh, valid file and the screen shows these two
        // rows rather than expanding.
        new Playlist.PlaylistStore(expander.build()).save(app, "Podcast7606_playlist.json");
        Podcast7606 activity = Robolectric.buildActivity(Podcast7606.class).setup().get();
        idle();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().endsWith("Podcast7606_PlaylistManager"));
        // Only the first manager request, the load, is run; any later requests stay queued.
        Robolectric.buildIntentService(Podcast7606_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        idle();
        return activity;
    }

    /** Picks the row menu's track info item, as a long press on the row offers it. */
    private void askTrackInfo(Podcast7606 activity, int row) {
        // ContextMenuBuilder is a concrete ContextMenu that onCreateItemContextMenu fills for the
        // row, as a long press would.
        ContextMenu menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, row);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == 6)
                trackInfo = menu.getItem(i);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), trackInfo.getTitle().toString());
        activity.onContextItemSelected(trackInfo);
    }

    /** Waits for the pending fetch and returns the track info dialog it leads to. */
    private Dialog awaitTrackInfo(Podcast7606 activity) throws Exception {
        // A progress dialog is shown while the fetch runs; get waits for the task and idle
        // delivers its result, which leaves the info dialog as the latest.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.pendingTask.get();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int visibility(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void rowMenuShowsStreamStatisticsFromServer() throws Exception {
        Podcast7606 activity = startList(serve(200, "<html><body>12,1,40,500,9,128,Song, live</body></html>"));
        askTrackInfo(activity, 0);
        Dialog dialog = awaitTrackInfo(activity);
        // The title text joins the playlist title and the song title with a blank line made of the
        // platform line separator.
        String newLine = System.getProperty("line.separator");
        assertEquals("Radio" + newLine + newLine + "Song, live", text(dialog, R.id.title_text));
        String stats = text(dialog, R.id.shoutcast_text);
        assertTrue(stats.startsWith(activity.getString(R.string.metadata_status_online)));
        // The current listeners string takes both the current count, 12, and the unique count, 9.
        assertTrue(stats.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(stats.contains(activity.getString(R.string.metadata_peak_listeners, 40)));
        assertTrue(stats.contains(activity.getString(R.string.metadata_max_listeners, 500)));
        assertTrue(stats.contains(activity.getString(R.string.metadata_bitrate, 128)));
        // The stream's empty description keeps the description field hidden.
        assertEquals(View.GONE, visibility(dialog, R.id.description_text));
    }

    @Test
    public void failedStreamShowsBasicInfoAndIsNotFetchedAgain() throws Exception {
        Podcast7606 activity = startList(serve(500, ""));
        askTrackInfo(activity, 0);
        Dialog dialog = awaitTrackInfo(activity);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, visibility(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        // Asking again for the failed row shows the basic dialog with no new request, so
        // userAgents still holds one entry.
        askTrackInfo(activity, 0);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(1, userAgents.size());
    }

    @Test
    public void episodeShowsTitleAndDescriptionOnly() throws Exception {
        Podcast7606 activity = startList(serve(200, ""));
        askTrackInfo(activity, 1);
        Dialog dialog = awaitTrackInfo(activity);
        assertEquals("Episode one", text(dialog, R.id.title_text));
        assertEquals("All about one", text(dialog, R.id.description_text));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.description_heading));
        // Artist, album, year and stream statistics stay hidden for an untagged download.
        for (int id : new int[] { R.id.artist_heading, R.id.album_text, R.id.year_line, R.id.shoutcast_heading })
            assertEquals(View.GONE, visibility(dialog, id));
    }

    @Test
    public void taggedEpisodeShowsItsTagTitleAndNoStreamStatistics() throws Exception {
        // Registers tags for the episode's URI in Robolectric's retriever shadow, so reading row
        // 1's metadata returns title Pilot and artist Host.
        DataSource source = DataSource.toDataSource("https://media.example.com/ep1.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Pilot");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        Podcast7606 activity = startList(serve(200, ""));
        askTrackInfo(activity, 1);
        Dialog dialog = awaitTrackInfo(activity);
        String newLine = System.getProperty("line.separator");
        // The tag line "artist - title" follows the playlist title after a blank line.
        assertEquals("Episode one" + newLine + newLine + "Host - Pilot", text(dialog, R.id.title_text));
        assertEquals("All about one", text(dialog, R.id.description_text));
        assertEquals(View.GONE, visibility(dialog, R.id.shoutcast_heading));
        assertEquals(View.GONE, visibility(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingProgressCancelsFetch() throws Exception {
        // The latch holds the server's reply, so the task is still running when the progress
        // dialog is cancelled.
        hold = new java.util.concurrent.CountDownLatch(1);
        Podcast7606 activity = startList(serve(200, "<html><body>1,1,1,1,1,64,Song</body></html>"));
        askTrackInfo(activity, 0);
        TrackInfoTask task = activity.pendingTask;
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(task.isCancelled());
        // Releasing the latch lets the background request end; the loop polls for up to 10
        // seconds, idling so the task can reach FINISHED.
        hold.countDown();
        long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        // A cancelled fetch leads to no track info dialog, and the cancelled progress dialog is no
        // longer showing.
        assertFalse(activity.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

/*
 * Runs AudioCacheService and the IntentServices it starts on the test thread, as the system would,
 * against a local HTTP server that serves good, HTML, failing and stalled audio. A recording
 * receiver notes every cache and downloader broadcast, along with the download notification's
 * progress at each PROGRESS broadcast. The runStarted helper drains Robolectric's queue of started
 * services: it runs the cache services in order and only records any other start. Each test asks
 * the service for a download, delete or save, runs the started services, and then checks the file
 * system, the service state, the broadcasts and the notification.
 */
package com.mivorio.dev94720.app323790;

import static com.mivorio.dev94720.app323790.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService with its downloader, loader, saver and updater run as the system would run
 * them, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheDownloadTest {
    /**
     * Prefix of the app's action and extra names, joined to the short names below.
     */
    static final String X = "com.mivorio.dev94720.app323790.";
    static final String CACHE_FILE = "Podcast7606_cache.dat";

    /**
     * The audio bytes are filled with (byte) i, so the pattern wraps every 256 bytes; index 300
     * holds 44. A wrong offset in the saved file therefore fails assertArrayEquals.
     */
    private final byte[] audio = new byte[40000];
    /**
     * Holds /slow.mp3 after its first half until a test releases it; tearDown releases it too, so
     * no server thread stays blocked.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final List<Intent> received = new ArrayList<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * -1 means no PROGRESS broadcast has been seen while the notification existed.
     */
    private int notifiedProgress = -1;
    private BroadcastReceiver recorder;
    /**
     * Every controller made by start(), so tearDown can destroy each one.
     */
    private final List<ServiceController<AudioCacheService>> running = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is process-wide; receivers of earlier test classes must not hear this one.
        TestSupport.resetLocalBroadcasts();
        for (int i = 0; i < audio.length; i++)
            audio[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets other requests be served while the /slow.mp3 handler is blocked on
        // the gate.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/ep.mp3", ex -> reply(ex, 200, "audio/mpeg", audio));
        server.createContext("/page.mp3", ex -> reply(ex, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/fail.mp3", ex -> reply(ex, 500, "text/plain", "no".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full 40000 bytes are declared up front, so the client sees an unfinished body
            // while the gate is closed.
            ex.sendResponseHeaders(200, audio.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(audio, 0, 20000);
                out.flush();
                // Waits at most 10 seconds, so an unreleased gate cannot hang the server forever.
                slowGate.await(10, TimeUnit.SECONDS);
                out.write(audio, 20000, 20000);
            } catch (InterruptedException | IOException e) {
                // client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // Called with null both here and in tearDown, so every test begins from the same
        // registration for this file.
        AudioCacheService.registerCache(CACHE_FILE, null);
        controller = start();
        service = controller.get();
        service.setCurrentFile(CACHE_FILE);
        // Runs whatever services the setup above started, so each test begins with those already
        // finished.
        runStarted();
        // Registered after the service's receivers, so it sees each broadcast after them.
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "DELETED", "ERROR", "CANCELLED", "LOADED", "SAVED"})
            filter.addAction(X + "AudioCache.broadcast." + a);
        for (String a : new String[] {"PROGRESS", "ERROR", "CANCELLED", "DOWNLOADED"})
            filter.addAction(X + "FileDownloader.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                // The notification is read at the moment of each PROGRESS broadcast, so
                // notifiedProgress ends with the last progress shown; after a full download it
                // equals 40000.
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                // n is null once the notification has been cancelled, and then the earlier value
                // stays.
                if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS") && n != null)
                    notifiedProgress = n.extras.getInt(Notification.EXTRA_PROGRESS);
            }
        }, filter);
    }

    private ServiceController<AudioCacheService> start() {
        // Only create() is called; the test calls the service's methods directly instead of
        // sending it a start command.
        ServiceController<AudioCacheService> started = Robolectric.buildService(AudioCacheService.class).create();
        running.add(started);
        return started;
    }

    /** LocalBroadcastManager outlives a test, so every receiver is removed. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> started : running)
            started.destroy();
        // Releases a stalled /slow.mp3 handler before the server stops.
        slowGate.countDown();
        server.stop(0);
        AudioCacheService.registerCache(CACHE_FILE, null);
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The body length is declared in the headers before the body is written.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the started cache services in order and delivers their broadcasts. */
    @SuppressWarnings("unchecked")
    private void runStarted() {
        Intent intent;
        // Each service run here may start more services, and this same loop drains them until the
        // queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent without a component gets an empty name and is recorded in otherStarts.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.matches(".*\\.(FileDownloader|AudioCacheLoader|AudioCacheSaver|AudioCacheUpdater)")) {
                try {
                    // handleIntent runs onHandleIntent synchronously on the test thread, so the
                    // service has finished before the next step.
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            } else
                otherStarts.add(intent);
            // Delivers the broadcasts of the service just run before the next one starts, keeping
            // the order the system would give.
            idle();
        }
    }

    /**
     * Returns the first received intent with the full action, or null if none arrived.
     */
    private Intent receivedAction(String action) {
        for (Intent intent : received)
            if (intent.getAction().equals(X + action))
                return intent;
        return null;
    }

    /** Waits for an AsyncTask's result to reach the main thread. */
    private void awaitAction(String action) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about 5 seconds; on timeout it returns quietly and the
        // caller's assertion fails.
        for (int i = 0; i < 500 && receivedAction(action) == null; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void downloadLandsInCacheShowsProgressAndReleasesNotification() throws Exception {
        String url = base + "/ep.mp3";
        // True means the download was queued, which the QUEUED state confirms before any service
        // has run.
        assertTrue(service.download(url, false));
        assertEquals(CacheItem.Status.QUEUED, service.getState(url));
        runStarted();

        assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        // The download goes to a .tmp file beside the target, and that file must be gone once the
        // download is done.
        assertFalse(new File(service.getFilePath(url) + ".tmp").exists());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getState(url));
        assertTrue(service.isDownloaded(url));
        // The last PROGRESS broadcast showed the full 40000 bytes in the notification.
        assertEquals(audio.length, notifiedProgress);
        assertEquals(url, receivedAction("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
        // The service has left the foreground and its download notification has been removed.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentWhenDown() {
        String url = base + "/ep.mp3";
        // Track index 3 and request code 7 are arbitrary values; the test checks that the index
        // arrives unchanged in the intent that is finally started.
        Intent play = new Intent(X + "audio.action.PLAY", null, app, AudioService.class).putExtra(X + "extra.TRACK_INDEX", 3);
        PendingIntent pending = PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE);
        // The pending intent is expected to be sent when the download completes; runStarted
        // records the AudioService start in otherStarts instead of running it.
        assertTrue(service.downloadFile(url, false, true, pending));
        runStarted();

        // The list itself is the failure message, so any unexpected start is shown.
        assertEquals(otherStarts.toString(), 1, otherStarts.size());
        assertEquals(X + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertEquals(3, otherStarts.get(0).getIntExtra(X + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void cancelWhileRunningLeavesNoFile() throws Exception {
        String url = base + "/slow.mp3";
        service.download(url, false);
        // The downloader's intent is taken off the queue by hand, because handleIntent would block
        // the test thread on slowGate; the download runs on its own thread instead.
        final Intent start = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, start).create().get();
        Thread download = new Thread(() -> downloader.onHandleIntent(start));
        download.start();
        File temp = new File(service.getFilePath(url) + ".tmp");
        // Waits up to about 5 seconds for the first 20000 bytes to reach the .tmp file.
        for (int i = 0; i < 500 && temp.length() == 0; i++)
            Thread.sleep(10);
        // Delivers the progress broadcasts, which move the entry to DOWNLOADING.
        idle();
        assertEquals(CacheItem.Status.DOWNLOADING, service.getState(url));

        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(X + "FileDownloader.action.CANCEL", cancel.getAction());
        // CANCEL reaches a second downloader instance through onStartCommand, as the system hands
        // it over while the first download is still running; the test passes only if the running
        // download is cancelled from there.
        Robolectric.buildIntentService(FileDownloader.class, cancel).create().get().onStartCommand(cancel, 0, 1);
        // Lets the blocked server send the rest, so the download thread can return; join waits at
        // most 10 seconds.
        slowGate.countDown();
        download.join(10000);
        idle();

        assertNotNull(receivedAction("FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, service.getState(url));
        assertFalse(temp.exists());
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void deleteRemovesFileAndResetsRow() throws Exception {
        String url = base + "/ep.mp3";
        service.download(url, false);
        runStarted();
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        assertTrue(service.deleteCachedFile(url));
        // Deleting finishes in an AsyncTask, so the test polls for the DELETED broadcast.
        awaitAction("AudioCache.broadcast.DELETED");

        assertFalse(file.exists());
        // After a delete the row stays in the map as READY rather than NONE.
        assertEquals(CacheItem.Status.READY, service.getState(url));
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void htmlAnswerEndsInErrorWithMessage() {
        String url = base + "/page.mp3";
        service.download(url, false);
        runStarted();

        Intent error = receivedAction("FileDownloader.broadcast.ERROR");
        // The error message names the HTML content type the server answered with.
        assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getState(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void serverErrorEndsInErrorWithCode() {
        String url = base + "/fail.mp3";
        service.download(url, false);
        runStarted();

        // The 500 status code from /fail.mp3 must appear in the message.
        assertTrue(receivedAction("FileDownloader.broadcast.ERROR").getStringExtra(X + "extra.ERROR_MESSAGE").contains("500"));
        assertEquals(CacheItem.Status.ERROR, service.getState(url));
    }

    @Test
    public void anOfflineTryLeavesNoNotificationAndEachDownloadStartsAtZero() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, download returns false, and no broadcast or foreground
        // notification may follow.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "/slow.mp3", false));
        runStarted();
        assertTrue(received.isEmpty());
        assertNull(shadowOf(service).getLastForegroundNotification());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        String url = base + "/ep.mp3";
        assertTrue(service.download(url, false));
        runStarted();
        assertEquals(audio.length, notifiedProgress);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
        // Loads the saved cache file from disk, so the download is checked as persisted and not
        // only held in memory.
        assertTrue(AudioCacheLoader.load(app.getFileStreamPath(CACHE_FILE)).isDownloaded(url));

        assertTrue(service.download(base + "/slow.mp3", false));
        // The next download's first notification shows 0, not the 40000 left from the previous
        // download.
        assertEquals(0, shadowOf(service).getLastForegroundNotification().extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void cacheSurvivesRestartAndOldFileIsMergedAndDeleted() throws Exception {
        String url = base + "/ep.mp3";
        String oldUrl = base + "/old.mp3";
        // An older cache file holds a STOPPED entry with progress 1234, so the merge can be
        // checked after a restart.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setProgressAndState(oldUrl, 1234, CacheItem.Status.STOPPED);
        AudioCacheSaver.save(app.getFileStreamPath("audio_cache.dat"), old);
        service.download(url, false);
        runStarted();
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

        // A new service instance with nothing registered reads the files.
        running.remove(controller);
        controller.destroy();
        // Runs any services started while the first instance was being destroyed.
        runStarted();
        AudioCacheService.registerCache(CACHE_FILE, null);
        AudioCacheService restarted = start().get();
        restarted.loadFile("audio_cache.dat");
        restarted.setCurrentFile(CACHE_FILE);
        runStarted();
        awaitAction("AudioCache.broadcast.LOADED");
        // The old file is deleted asynchronously after the merge; the test polls up to about 5
        // seconds for it to go.
        for (int i = 0; i < 500 && app.getFileStreamPath("audio_cache.dat").exists(); i++) {
            Thread.sleep(10);
            idle();
        }

        assertEquals(CacheItem.Status.DOWNLOADED, restarted.getState(url));
        assertEquals(1234, restarted.getProgress(oldUrl));
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
        // Once merged, the old file is not asked for again.
        restarted.loadFile("audio_cache.dat");
        // No service start means the second loadFile asked for nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
        String url = base + "/ep.mp3";
        service.setState(url, CacheItem.Status.PAUSED);
        AudioCacheService.requestSaveCache(app, service);
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The change comes after the file is written and before its SAVED broadcast arrives.
        Thread.sleep(2);
        service.setState(url, CacheItem.Status.STOPPED);
        idle();

        AudioCacheService.requestSaveCache(app, service);
        runStarted();
        // STOPPED on disk shows the change made during the first save was not counted as already
        // saved.
        assertEquals(CacheItem.Status.STOPPED, AudioCacheLoader.load(app.getFileStreamPath(CACHE_FILE)).getState(url));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = base + "/ep.mp3";
        // A finished download is faked for another cache file, so the service receives it without
        // any download running.
        Intent done = new Intent(X + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(X + "extra.FROM_URI", url).putExtra(X + "extra.TO_PATH", "/x/ep.mp3")
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "Other_cache.dat");
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        idle();
        runStarted();

        // The current cache is unchanged; the download is recorded only in Other_cache.dat.
        assertEquals(CacheItem.Status.NONE, service.getState(url));
        AudioCacheMap other = AudioCacheLoader.load(app.getFileStreamPath("Other_cache.dat"));
        assertTrue(other.isDownloaded(url));
        assertEquals("/x/ep.mp3", receivedAction("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        // Resets the other file's registration, which tearDown does not cover.
        AudioCacheService.registerCache("Other_cache.dat", null);
    }
}

/*
 * Keeps an in-memory map of cached audio items keyed by URL (an AudioCacheMap) and coordinates
 * helper services that download files, load cache files, save them and update caches other than
 * the active one. Requests go out to those services as explicit intents, and their replies come
 * back as local broadcasts to four inner receivers registered in onCreate. Clients drive the
 * service by binding and calling its public methods, or by sending start intents that
 * onStartCommand dispatches. The receivers update the active map and the shared bookkeeping
 * fields: loadingFile, savingFile, queuedFileName, pendingDownloads and activeDownloads. Each item
 * status change stamps lastChangeTime and is rebroadcast. When the active download count drops to
 * zero, or on destroy, a save runs if anything changed since the last completed save.
 */
package com.mivorio.dev94720.app323790;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheApi; getProgress and getState are its overridden members, and the remaining
 * public methods forward to the active map after a null check.
 */
public class AudioCacheService extends Service implements CacheApi {
    /**
     * Used for every broadcast this service sends and for registering all four receivers; it is
     * assigned in onCreate, so no broadcast can be sent before that.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Static registry from cache file name to map, created on first registerCache and read by
     * findCache; a map is registered before each save starts, and the save intent carries only the
     * file name.
     */
    private static Map<String,AudioCacheMap> instances;
    /**
     * Name of the file a load is running for, or "" when none; loadCache ignores a second request
     * for the same name until the loader receiver clears this on LOADED, CANCELLED, FILE_NOT_FOUND
     * or ERROR.
     */
    private String loadingFile;
    /**
     * Name of the file being saved, or "" when idle; startSaving refuses that same name again
     * until the saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    /**
     * Set only on a successful save, to the time that save started, not the time it finished.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change and by each completed load; hasPendingChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Recorded when a save is launched, so the SAVED reply can stamp lastSaveTime with the start
     * time.
     */
    private long savingStartTime;
    /**
     * URLs whose downloads this service started or saw begin; null whenever empty, so every read
     * checks for null first, and each removal resets it to null once the set is empty.
     */
    private Set<String> pendingDownloads;
    /**
     * File name of the cache the active map belongs to, or "" when none is selected; used as the
     * default name in SAVE_CACHE and LOAD_CACHE intents and sent with each download so replies can
     * be matched to the active cache.
     */
    private String currentFileName = "";
    /**
     * When non-empty, names a load to run after the current save finishes; each saver reply
     * outcome starts that load, and loadCache or a LOADED reply clears it.
     */
    private String queuedFileName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification; each start increments it, and each
     * finish, cancel or error that holds the notification decrements it, clamped at zero, at which
     * point the notification is removed.
     */
    private int activeDownloads;
    /**
     * Optional outside listener; when non-null, cacheListener forwards each status change to it
     * after broadcasting.
     */
    private StatusListener statusListener;

    /**
     * Turns each eviction from the active map into a DELETED broadcast when the file was removed,
     * or into an error broadcast naming the path when it was not.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String fileName, String path, boolean success) {
            if (success)
                broadcastDeleted(fileName, path);
            else
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The active map; replaced by selectCache and by a merge in the loader receiver, and set to
     * null in onDestroy, which is why every public accessor checks it for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), evictionListener);

    /**
     * Capacity argument passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Stamps the change time before broadcasting, so a save started from any listener already sees
     * pending changes.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public void onStatusChanged(String cacheKey, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(cacheKey, status);
            if (statusListener != null)
                statusListener.onStatusChanged(cacheKey, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26; the id "audio_cache" must match the channel
        // id given to the builder in getNotificationBuilder, or the download notification would
        // have no channel on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        /*
            Register to receive the following broadcasts:
            FileDownloader.broadcast.DOWNLOADED     - file downloaded
            FileDownloader.broadcast.DOWNLOADING    - download in progress
            FileDownloader.broadcast.PROGRESS       - download progress
            FileDownloader.broadcast.CANCELLED      - download cancelled
            FileDownloader.broadcast.ERROR          - download error
        */

        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
        // The map created in the field initializer has no status listener, so without this line
        // status changes would not be stamped or broadcast.
        cache.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            // Replies from the downloader; the DEFAULT category is added because
            // LocalBroadcastManager requires every category on an incoming intent to be in the
            // filter, and these senders add DEFAULT.
            IntentFilter filter = new IntentFilter("com.mivorio.dev94720.app323790.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev94720.app323790.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev94720.app323790.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev94720.app323790.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev94720.app323790.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        /*
            Register to receive the following broadcasts:
            AudioCacheSaver.broadcast.SAVED
            AudioCacheSaver.broadcast.CANCELLED     - cache save cancelled
            AudioCacheSaver.broadcast.ERROR         - cache save error
         */
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev94720.app323790.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev94720.app323790.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev94720.app323790.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSaving call is not blocked by
                // its same-name check.
                savingFile = "";
            }
        }

        /*
            Register to receive the following broadcasts:
            AudioCacheLoader.broadcast.LOADED
            AudioCacheLoader.broadcast.FILE_NOT_FOUND   - specified file could not be loaded
            AudioCacheLoader.broadcast.CANCELLED        - load cancelled
            AudioCacheLoader.broadcast.ERROR            - load error
         */
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev94720.app323790.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev94720.app323790.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev94720.app323790.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev94720.app323790.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress, so the first loadCache call is not blocked by
                // its same-name check.
                loadingFile = "";
            }
        }

        /*
            Register to receive the following broadcasts:
            AudioCacheUpdater.broadcast.SAVED
            AudioCacheUpdater.broadcast.CANCELLED   - save cancelled
            AudioCacheUpdater.broadcast.ERROR       - saving download failed
         */
        if (updaterReceiver == null) {
            // Replies from AudioCacheUpdater, which records downloads made for a cache file other
            // than the current one.
            IntentFilter filter = new IntentFilter("com.mivorio.dev94720.app323790.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev94720.app323790.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev94720.app323790.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cache is still set, because startSaving registers this map under
        // currentFileName and passes it to the saver.
        saveIfChanged();
        if (cache != null) {
            // The map may still sit in the static registry after this service is gone, so its
            // listeners are detached to stop it from calling back into a destroyed service.
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String key;
        String fileName;
        if (action.equals("com.mivorio.dev94720.app323790.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.mivorio.dev94720.app323790.AudioCache.action.SAVE_CACHE")) {
            key = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FILENAME");
            // An absent or empty FILENAME extra falls back to the current cache file; if both are
            // empty, saveFile receives an empty name and startSaving does nothing.
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                key = currentFileName;
            // requestSaveCache sets this to true, so such a save runs only when lastChangeTime is
            // later than lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev94720.app323790.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges())
                saveFile(key);
        } else if (action.equals("com.mivorio.dev94720.app323790.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FILENAME");
            // The same fallback as for saving; loadCache ignores an empty name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev94720.app323790.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev94720.app323790.AudioCache.action.DOWNLOAD")) {
            // The download request carries the source URL, whether to bypass the cached-file
            // check, and optional autoplay data that the downloader echoes back in its replies.
            String from = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev94720.app323790.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev94720.app323790.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev94720.app323790.extra.AUTOPLAY_INTENT");
            downloadFile(from, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev94720.app323790.AudioCache.action.DELETE")) {
            // DELETE reads the URL from FROM_URI, the same key used for downloads.
            key = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Adds or replaces the map stored under a file name, or removes the entry when map is null; an
     * empty or null name is ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (instances == null)
            instances = new ConcurrentHashMap<>();
        if (instances == null)
            return;
        if (map != null)
            instances.put(fileName, map);
        else
            instances.remove(fileName);
    }

    /**
     * With a live instance, it saves directly; otherwise it sends a SAVE_CACHE intent with
     * ONLY_IF_CHANGED set, so the receiving instance saves only if it has pending changes.
     */
    static void requestSaveCache(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.mivorio.dev94720.app323790.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev94720.app323790.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Records in private preferences that a cache file should not be requested again; loadFile
     * reads the same "notfound_" key, and apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0)
            return;
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }

    /**
     * Returns null for a null or empty name, before any cache is registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && instances != null)
            return instances.get(fileName);
        else
            return null;
    }

    /**
     * Every call increments the count; since all calls use the same notification id,
     * startForeground replaces the shown notification rather than adding another.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Select the cache specified by fileName
     * @param fileName
     * @param mergeAndDelete
     */
    private void selectCache(String fileName, boolean mergeAndDelete) {
        // An unregistered name gets a fresh, empty map that is registered and filled by a load
        // request; the LOADED reply for the current file then calls this method again and takes
        // the registry branch. For a registered map, the listeners are moved onto it, and with
        // mergeAndDelete the old active map's items are merged into it.
        AudioCacheMap newCache = findCache(fileName);
        if (newCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
            cache.statusListener = cacheListener;
            registerCache(fileName, cache);
            // Load the new cache's contents from its file
            loadCache(fileName);
        } else {
            newCache.evictionListener = evictionListener;
            newCache.statusListener = cacheListener;
            // The identity check stops a map from being merged into itself when the same map is
            // selected again.
            if (mergeAndDelete && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set after the switch, so the LOADED reply matching on currentFileName applies to this
        // selection.
        currentFileName = fileName;
    }

    /**
     * Save cache to a file only if there are changes
     */
    private void saveIfChanged() {
        // For example, a change at 1000 after a save that started at 900 triggers a save of the
        // active map under currentFileName.
        if (hasPendingChanges()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Broadcast 'already in cache' message
     */
    private void broadcastAlreadyInCache(String fromUri, String toFileName) {
        // Reports that a requested URL already has an existing file at the given path, so no
        // download is started.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app323790.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev94720.app323790.extra.TO_PATH", toFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast 'downloaded' message
     */
    final void broadcastDownloaded(String fromUri, String toFileName) {
        // Reports a finished download together with its destination path; sent for both active and
        // non-current caches.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app323790.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev94720.app323790.extra.TO_PATH", toFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast 'deleted' message
     */
    final void broadcastDeleted(String fromUri, String toFileName) {
        // Reports a removed file, from an eviction or from deleteCachedFile.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app323790.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev94720.app323790.extra.TO_PATH", toFileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        // Reports a finished load of the named cache file, whether it was selected as active or
        // merged into it.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app323790.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast 'error' message
     */
    final void broadcastError() {
        // A generic error with an empty FILE extra, used when no specific message or file applies.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app323790.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast 'error' message with custom error message
     */
    final void broadcastErrorMessage(String fromUrl, String errorMsg) {
        // An error carrying a readable message and the URL or file it concerns.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app323790.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.mivorio.dev94720.app323790.extra.FILE", fromUrl);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        // Reports that a load or save of the named file was cancelled.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app323790.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String fromUrl, CacheItem.Status state) {
        // The status travels as the enum constant's name, so receivers can turn it back into
        // CacheItem.Status with valueOf.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app323790.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev94720.app323790.extra.FILE", fromUrl);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasPendingChanges() {
        // A save that started at 900 sets lastSaveTime to 900; a status change at 950 while it ran
        // keeps this true (950 > 900), so that change is saved later.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates and the foreground start share one builder;
        // each caller sets the content text and progress before building.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        return notificationBuilder;
    }

    private void startSaving(String fileName, AudioCacheMap cache) {
        // Skips an empty name, a missing map, or a save of the file already being saved; a
        // different file name may start while another save is still running.
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the intent is sent, because only the file name travels to
        // the saver.
        registerCache(fileName, cache);
        intent.putExtra("com.mivorio.dev94720.app323790.extra.FILENAME", fileName);
        savingFile = fileName;
        savingStartTime = System.currentTimeMillis();
        // Started as a foreground service, which lets the save start even while the app is in the
        // background on API 26 and later.
        ContextCompat.startForegroundService(this, intent);
    }

    private void saveFile(String fileName) {
        startSaving(fileName, cache);
    }

    final void loadCache(String fileName) {
        // Skips an empty name or a repeat of the load already running; the reply is handled by
        // AudioCacheLoaderReceiver.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev94720.app323790.extra.FILENAME", fileName);
        loadingFile = fileName;
        // Queued for later means waiting on a save; once this load starts, the queued entry is no
        // longer needed.
        startService(intent);
        // If loading this file had been queued then clear the queued file name
        if (fileName.equals(queuedFileName))
            queuedFileName = "";
    }

    public final void setCurrentFile(String fileName) {
        // fileName must be non-null. When switching away from a named cache, the old map is
        // registered and saved under its own name, then the new name is selected without a merge.
        // When no name was set yet, items gathered so far are merged into the named cache.
        if (fileName.length() <= 0)
            return;
        if (cache != null) {
            if (fileName.equals(currentFileName))
                return; // Nothing to do
            if (currentFileName != null && currentFileName.length() > 0) {
                registerCache(currentFileName, cache);
                saveFile(currentFileName);
            } else {
                // Returns here, so the merge selection is not followed by the plain selection at
                // the end of the method.
                selectCache(fileName, true);
                return;
            }
        }
        selectCache(fileName, false);
    }

    /**
     * Asks the loader to read another cache file and merge it into the active map, unless that
     * file was marked not found or is already the current file; the reply arrives in the merge
     * branch of AudioCacheLoaderReceiver.
     */
    public final void loadFile(String fileName) {
        if (fileName.length() <= 0)
            return;
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                notFound = settings.getBoolean("notfound_" + fileName, false);
            }
        }
        // This load does not set loadingFile, so it can run alongside a normal load and is not
        // blocked by loadCache's same-name check.
        if (!notFound && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev94720.app323790.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev94720.app323790.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Handles loader replies in two modes: merge replies (MERGE_AND_DELETE set) fold a file into
     * the active map, and plain replies select the current file's map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Receive AudioCacheLoader broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev94720.app323790.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    // nothing to do
                } else if (intent.getBooleanExtra("com.mivorio.dev94720.app323790.extra.MERGE_AND_DELETE", false)) {
                    // Merge requested
                    if (fileName.equals(currentFileName)) {
                        // nothing to do
                    } else {
                            // The loader is expected to have registered the loaded map under its
                            // file name; if it has not, the reply is ignored.
                            AudioCacheMap newCache = findCache(fileName);
                            if (newCache != null) {   // File loaded
                                if (newCache != null) {
                                    newCache.evictionListener = evictionListener;
                                    newCache.statusListener = cacheListener;
                                    // The loaded map absorbs the active items, becomes the active
                                    // map and is registered under the current name, so the
                                    // combined contents are saved there rather than under the
                                    // merged file's name.
                                    if (newCache != cache && cache != null)
                                        newCache.merge(cache);
                                    cache = newCache;
                                    registerCache(currentFileName, cache);
                                }
                                // Delete the file
                                File loadedFile = getFileStreamPath(fileName);
                                final String path = loadedFile.getAbsolutePath();
                                if (loadedFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && instances != null)
                                    instances.remove(fileName);
                                // Stamping a change makes the merged contents count as unsaved, so
                                // the next saveIfChanged writes them.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                    }
                } else if (fileName.equals(currentFileName)) {
                    // select cache, merging the previous one if necessary
                    selectCache(fileName, true);
                    if (fileName.equals(queuedFileName))
                        queuedFileName = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    // Cleared last, so a repeat loadCache for this name is refused until the
                    // selection above has finished.
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev94720.app323790.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FILENAME");
                // Only a cancel for the load being tracked is reported; cancels for other names
                // are dropped.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev94720.app323790.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FILENAME");
                // A missing file in merge mode is remembered so loadFile skips it later; in plain
                // mode, only the tracked load reports an error.
                if (intent.getBooleanExtra("com.mivorio.dev94720.app323790.extra.MERGE_AND_DELETE", false)) {
                    // Merge requested
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev94720.app323790.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FILENAME");
                // Merge-mode errors are not recorded as not found, so a later loadFile may retry
                // that file.
                if (intent.getBooleanExtra("com.mivorio.dev94720.app323790.extra.MERGE_AND_DELETE", false)) {
                    // Merge requested  - do nothing
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Every saver reply for the tracked file clears savingFile and then starts any queued load;
     * only SAVED moves lastSaveTime forward, so after a cancel or error the changes remain
     * pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Receive AudioCacheSaver broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev94720.app323790.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // The save is stamped with the time it started, so hasPendingChanges stays
                    // true for a status change made while it ran.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(fileName);
                    savingFile = "";
                    // If loading is queued then process it now
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev94720.app323790.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    // If loading is queued then process it now
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev94720.app323790.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FILENAME");
                // Replies naming a file other than savingFile are ignored, which keeps a late
                // reply from clearing the marker of a newer save.
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // If loading is queued then process it now
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app323790.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles replies from AudioCacheUpdater about downloads recorded into a non-current cache
     * file; only SAVED broadcasts completion, while all three outcomes release the foreground slot
     * if the URL was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Receive AudioCacheUpdater broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev94720.app323790.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev94720.app323790.extra.AUTOPLAY", false)) {
                        // The autoplay PendingIntent is fired before the bookkeeping; if its
                        // target has been cancelled, the exception is dropped and playback simply
                        // does not start.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev94720.app323790.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // For a pending URL, completion also removes it from the set and releases one
                    // foreground slot; otherwise only the broadcast is sent.
                    if (isPendingDownload(key)) {       // If this was a pending download, it's done
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // Clamping at zero keeps extra replies from driving the count negative;
                        // when the last download ends, a pending save runs and
                        // stopForeground(true) removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev94720.app323790.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.KEY");
                if (key == null || key.length() <= 0) {
                    // nothing to do
                } else if (isPendingDownload(key)) {        // If this was a pending download, it's done
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev94720.app323790.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.KEY");
                if (key == null || key.length() <= 0) {
                    // nothing to do
                } else if (isPendingDownload(key)) {        // If this was a pending download, it's done
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles downloader replies; fileName is the cache name sent with the download, and
     * isCurrentFile decides whether the reply belongs to the active map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Receive FileDownloader broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started while "a" was current and finished after switching
            // to "b" has fileName "a" and isCurrentFile false.
            boolean isCurrentFile = (fileName != null && fileName.equals(currentFileName));
            if ("com.mivorio.dev94720.app323790.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    // nothing to do
                } else if (!isCurrentFile && !cache.isDownloaded(fromUrl)) {
                } else {
                    String toPath = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.TO_PATH");
                    // Protection is set before the state change, so listeners reacting to
                    // DOWNLOADED find the item already protected.
                    cache.setProtected(fromUrl, true);
                    cache.setState(fromUrl, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.mivorio.dev94720.app323790.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev94720.app323790.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The decision is made before the URL is removed from pendingDownloads,
                    // because isPendingDownload would return false afterwards.
                    boolean sendDecrement = false;
                    if (isCurrentFile || isPendingDownload(fromUrl)) {  // Only these downloads hold the foreground notification
                        sendDecrement = true;
                    }
                    if (pendingDownloads != null) {           // Clean up pending downloads
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUrl, toPath);       // Broadcast download complete
                    if (sendDecrement) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // If the file is not in the current cache then add to its persistent cache
                if (!isCurrentFile) {
                    String toPath = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.TO_PATH");
                    if (fileName != null && fileName.length() > 0 && toPath != null && toPath.length() > 0 && fromUrl != null && fromUrl.length() > 0) {
                        Intent updaterIntent = new Intent("com.mivorio.dev94720.app323790.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.mivorio.dev94720.app323790.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.mivorio.dev94720.app323790.extra.KEY", fromUrl);
                        updaterIntent.putExtra("com.mivorio.dev94720.app323790.extra.PATH", toPath);
                        // The updater's reply returns through AudioCacheUpdaterReceiver, which
                        // broadcasts completion and releases the foreground slot.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.mivorio.dev94720.app323790.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    // nothing to do
                } else if (!isCurrentFile && !cache.isDownloaded(fromUrl)) {
                } else {
                    // Missing byte counts default to zero, and both are cast to int for
                    // setProgress.
                    long progress = intent.getLongExtra("com.mivorio.dev94720.app323790.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev94720.app323790.extra.TOTAL_BYTES", 0);
                    String contentText = "";
                    String savedPath = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.TO_PATH");
                    if (savedPath != null) {
                        // Shows only the file name: "/music/a/song.mp3" gives "song.mp3", a
                        // backslash is tried when no slash exists, and a path with neither is
                        // shown whole.
                        int slashIndex = savedPath.lastIndexOf('/');
                        if (slashIndex < 0)
                            slashIndex = savedPath.lastIndexOf('\\');
                        if (slashIndex >= 0)
                            contentText = savedPath.substring(slashIndex + 1);
                        else
                            contentText = savedPath;
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder().setContentText(contentText).setProgress((int) total, (int) progress, false);
                    Notification notification = builder.build();
                    // Uses the same id as startForeground, so this replaces the content of the
                    // foreground notification instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev94720.app323790.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    // nothing to do
                } else if (!isCurrentFile && !cache.isDownloaded(fromUrl)) {
                } else {
                    String toPath = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.TO_PATH");
                    // The URL is added to pendingDownloads here as well as in downloadFile, so
                    // downloads started elsewhere also get completion bookkeeping; the set ignores
                    // duplicates.
                    cache.setState(fromUrl, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUrl);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev94720.app323790.extra.FROM_URI", fromUrl);
                    downloadingIntent.putExtra("com.mivorio.dev94720.app323790.extra.TO_PATH", toPath);
                    // The downloader's DOWNLOADING event is re-sent under this service's own
                    // action, so clients listen only to AudioCache broadcasts.
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            } else if ("com.mivorio.dev94720.app323790.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    // nothing to do
                } else if (!isCurrentFile && !cache.isDownloaded(fromUrl)) {
                } else {
                    // The cancelled state is set for any matching reply, but a foreground slot is
                    // released only for the current cache or a pending URL.
                    cache.setState(fromUrl, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || isPendingDownload(fromUrl)) {
                        if (pendingDownloads != null) {       // Clean up pending downloads
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev94720.app323790.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    // nothing to do
                } else if (!isCurrentFile && !cache.isDownloaded(fromUrl)) {
                } else {
                    cache.setState(fromUrl, CacheItem.Status.ERROR);
                    String msg = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.ERROR_MESSAGE");
                    // A supplied message is forwarded with the URL under FROM_URI; without one,
                    // the generic error with an empty FILE extra is sent.
                    if (msg != null && msg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev94720.app323790.extra.ERROR_MESSAGE", msg).putExtra("com.mivorio.dev94720.app323790.extra.FROM_URI", fromUrl);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    if (isCurrentFile || isPendingDownload(fromUrl)) {
                        if (pendingDownloads != null) {       // Clean up pending downloads
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The set is created on first use; ArraySet keeps one copy of each URL, however often it is
     * added.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Downloads without overwriting and without an autoplay PendingIntent.
     */
    public final boolean download(String url, boolean autoplay) {
        return downloadFile(url, false, autoplay, null);
    }

    public final boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true when the URL is already pending, when a cached file still exists, or when a
        // download starts; returns false for no map, an empty URL, or no network.
        if (isPendingDownload(url))
            return true;
        if (cache != null && url != null && url.length() > 0) {
            // A cached entry whose file has vanished falls through and is downloaded again; with
            // overwrite set, this check is skipped entirely.
            if (!overwrite && cache.isCached(url)) {
                // If the cached file still exists there is nothing to download
                String path = cache.getFilePath(url);
                File cachedFile = new File(path);
                if (cachedFile.exists()) {
                    // Marking the item READY fires the status listener, so clients see the state
                    // even though nothing is downloaded.
                    cache.setState(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            if (NetworkChecker.isOnline()) {
                // QUEUED is set before the intent is sent, which lets cancelDownload act even
                // before the downloader reports DOWNLOADING.
                cache.setState(url, CacheItem.Status.QUEUED);
                File audioFileDirectory = new File(cache.getDirectory());
                audioFileDirectory.mkdirs();
                // The temp path is stored on the item, while the downloader is given the final
                // file path as TO_PATH.
                String tempPath = cache.createTempPath(url);
                cache.setTempPath(url, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev94720.app323790.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev94720.app323790.extra.TO_PATH", cache.getFilePath(url));
                intent.putExtra("com.mivorio.dev94720.app323790.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev94720.app323790.extra.AUTOPLAY", autoplay);
                // The current cache name travels with the download and comes back in every reply,
                // where it decides isCurrentFile.
                intent.putExtra("com.mivorio.dev94720.app323790.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev94720.app323790.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev94720.app323790.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always receives OVERWRITE false; the overwrite argument only
                // decides whether the cached-file check above runs.
                intent.putExtra("com.mivorio.dev94720.app323790.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                // Update list of non-audio MIME types here
                intent.putStringArrayListExtra("com.mivorio.dev94720.app323790.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The foreground notification starts only for a download really started, at 0.
                Notification notification = getNotificationBuilder().setContentText("").setProgress(0, 0, false).build();
                startForegroundNotification(notification);
                startService(intent);
                // Added after the service start; the DOWNLOADING reply adds the same URL again
                // harmlessly.
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    @Override
    public final int getProgress(String url) {
        if (cache != null)
            return cache.getProgress(url);
        else
            return -1;
    }

    @Override
    public final CacheItem.Status getState(String url) {
        if (cache != null)
            return cache.getState(url);
        else
            return CacheItem.Status.NONE;
    }

    public final String getCacheDirectory() {
        // Returns an empty string when no map is active.
        if (cache != null)
            return cache.getDirectory();
        else
            return "";
    }

    public final void setProgress(String url, int progress) {
        if (cache != null)
            cache.setProgress(url, progress);
    }

    public final void setProgressAndState(String url, int progress,  CacheItem.Status status) {
        if (cache != null)
            cache.setProgressAndState(url, progress, status);
    }

    public final void setState(String url, CacheItem.Status status) {
        if (cache != null)
            cache.setState(url, status);
    }

    public final void setProtected(String url, boolean protect) {
        if (cache != null)
            cache.setProtected(url, protect);
    }

    public final void setExternal(String url, boolean external) {
        if (cache != null)
            cache.setExternal(url, external);
    }

    /**
     * A null set means no downloads are pending, and a null URL is never pending.
     */
    final boolean isPendingDownload(String url) {
        if (pendingDownloads == null || url == null)
            return false;
        return pendingDownloads.contains(url);
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent a cancel request; the result comes back as a
     * CANCELLED reply in FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if (cache == null || url == null || url.length() <= 0)
            return;
        CacheItem.Status status = cache.getState(url);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev94720.app323790.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev94720.app323790.extra.FROM_URI", url);
            intent.putExtra("com.mivorio.dev94720.app323790.extra.TIMESTAMP", System.currentTimeMillis());
            // The cache name lets the CANCELLED reply be matched to the active map.
            intent.putExtra("com.mivorio.dev94720.app323790.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns false when there is no cache, the URL is empty, or the URL is not cached.
     */
    public final boolean deleteCachedFile(String url) {
        if (cache == null || url == null || url.length() <= 0)
            return false;
        if (cache.isCached(url)) {
            final String fromUrl = url;
            final String path = cache.getFilePath(url);
            // An empty path still returns true, with no change to the item.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The delete runs asynchronously; on success the item is unprotected and set
                    // READY before DELETED is broadcast, and on failure an error naming the path
                    // is sent.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                cache.setProtected(fromUrl, false);     // Allow it to be deleted
                                cache.setState(fromUrl, CacheItem.Status.READY);
                                broadcastDeleted(fromUrl, path);
                            } else {
                                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // A file that is already gone is unprotected and set READY without any
                    // broadcast.
                    cache.setProtected(fromUrl, false);     // Allow item to be deleted
                    cache.setState(fromUrl, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String url) {
        // Returns CacheItem.empty() when no map is active.
        if (cache != null)
            return cache.getItem(url);
        else
            return CacheItem.empty();
    }

    public final boolean isDownloaded(String url) {
        // Returns false when no map is active.
        if (cache != null)
            return cache.isDownloaded(url);
        else
            return false;
    }

    public final boolean isCached(String url) {
        if (cache != null)
            return cache.isCached(url);
        else
            return false;
    }

    public final boolean contains(String url) {
        // Returns false when no map is active.
        return cache != null && cache.contains(url);
    }


    public final String getFilePath(String url) {
        // Returns an empty string when no map is active.
        if (cache != null)
            return cache.getFilePath(url);
        else
            return "";
    }

    public final String getTempPath(String url) {
        // Returns an empty string when no map is active; otherwise it returns the temp path that
        // downloadFile stored for the URL.
        if (cache != null)
            return cache.getTempPath(url);
        else
            return "";
    }
}

/*
 * Plays one playlist at a time with a single MediaPlayer and keeps AudioCacheService's per-URL
 * status and position in step. Start intents go through handleCommand; play() picks a source
 * (asset, content URI, cached file, or a remote or local path) and prepares asynchronously, after
 * which the MediaPlayer callbacks drive setState, which updates the cache and broadcasts
 * STATE_CHANGED locally. A PLAY for a playlist not yet held is parked in pendingPlayIntent while
 * its load intent is sent, and the static onPlaylistLoaded and onPlaylistExpanded hand the result
 * to the live instance on the main thread.
 */
package com.mivorio.dev94720.app323790;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Plays the current playlist with a MediaPlayer. Started with the ...audio.action.* intents and
 * bound by the podcast screens; tells them about changes through local ...broadcast.* intents.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State
	{
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_PREFIX = "com.mivorio.dev94720.app323790.audio.action.";
	static final String ACTION_START = ACTION_PREFIX + "START";
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev94720.app323790.broadcast.";
	static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev94720.app323790.extra.";
	static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	static final String EXTRA_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
	static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
	static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	/** The running instance, for the playlist manager's hand-over of fresh playlists. */
	private static WeakReference<AudioService> instance = new WeakReference<AudioService>(null);

	public State state = State.Stopped;
	/**
	 * -1 means no track has been played yet.
	 */
	public int currentTrackIndex = -1;
	public int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText;
	private MediaPlayer mediaPlayer;
	/**
	 * True only between onPrepared and releasePlayer; resume, seekTo, getCurrentPosition and
	 * getDuration all require it.
	 */
	private boolean prepared;
	/**
	 * Set per play; true only for an http or https item not served from a cached file.
	 */
	private boolean streaming;
	private boolean cacheTracking = true;
	/**
	 * Milliseconds applied in onPrepared when above 0; seekTo also stores here before preparation
	 * finishes.
	 */
	private int seekOnPrepare;
	/** A PLAY request waiting for its playlist to be loaded. */
	private Intent pendingPlayIntent;
	/**
	 * handOver posts onto the main looper so takePlaylist runs on the same thread as the commands
	 * and player callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Until this runs cacheService is null, and play, updateCache and seekTo then skip the
			// cache.
			cacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = new WeakReference<AudioService>(this);
		// Bound here and unbound in onDestroy, so the cache service lives at least as long as this
		// one.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
			handleCommand(intent);
		// START_NOT_STICKY: the system doesn't restart the service after killing it, but a null
		// intent is still guarded against.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		unbindService(cacheConnection);
		if (instance.get() == this)
			instance.clear();
		super.onDestroy();
	}

	private void handleCommand(Intent intent)
	{
		final String action = intent.getAction();
		// Without the extra the previous player type is kept.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action))
		{
			// A PLAY for a playlist the player does not hold asks the playlist manager to load it
			// first; onPlaylistLoaded then carries on.
			final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_LOAD_INTENT);
			// Example: holding playlist "a" and asked for "b" parks the intent; asked for "a"
			// again, or with no id or no load intent, it plays from what is held.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				pendingPlayIntent = intent;
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					// A canceled load intent drops the request, so nothing plays.
					pendingPlayIntent = null;
				}
				return;
			}
			// Missing extra with no track yet gives max(-1, 0) = 0, the first track.
			final int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex), 0);
			// Same track paused resumes; another track, or any track while stopped, restarts; the
			// same track while Playing or Preparing is ignored.
			if (index == currentTrackIndex && state == State.Paused)
				resume();
			else if (index != currentTrackIndex || state == State.Stopped)
				play(index, intent.getIntExtra(EXTRA_SEEK_TO, 0), intent.getStringExtra(EXTRA_TITLE));
		}
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
		{
			// The position is read before stopPlayback releases the player, since afterwards it
			// would be -1; an unprepared track gives -1, which keeps the stored position.
			stopPlayback(getCurrentPosition());
			// Ends the started service only when the player is now Stopped.
			setActive(false);
		}
		else if (ACTION_NEXT.equals(action) && playlist != null)
			play(playlist.next(Playlist.AdvanceType.MANUAL), 0, null);
		else if (ACTION_PREVIOUS.equals(action) && playlist != null)
			play(playlist.previous(), 0, null);
	}

	private void play(int index, int seekTo, String title)
	{
		final AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null)
			return;
		// The track left behind keeps where it stopped.
		if (state != State.Stopped)
			updateCache(CacheItem.Status.STOPPED, getCurrentPosition());
		releasePlayer();
		currentItem = item;
		playlist.setCurrentIndex(index);
		// Replaying the current index sends no TRACK_CHANGED.
		if (index != currentTrackIndex)
		{
			currentTrackIndex = index;
			final Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
			trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
			broadcast(trackChanged);
		}
		// An explicit title overrides the item's own title for the now-playing text.
		setNowPlayingText(title != null ? title : item.title);
		seekOnPrepare = seekTo;
		streaming = false;
		try
		{
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			final String uri = item.uri;
			final String cachedPath = cacheService != null && cacheService.isCached(uri) ? cacheService.getFilePath(uri) : null;
			if (item.isAsset())
			{
				// The asset path joins the playlist folder and the item name, e.g. folder "pods"
				// and "ep1.mp3" give "pods/ep1.mp3".
				final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + uri);
				mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer keeps its own reference to the descriptor, so closing it right after
				// setDataSource is allowed.
				fd.close();
			}
			else if (item.isContentFile())
				mediaPlayer.setDataSource(this, Uri.parse(uri));
			else if (cachedPath != null && new File(cachedPath).exists())
				mediaPlayer.setDataSource(cachedPath);
			else
			{
				streaming = item.isRemote();
				// A file: URI is turned into its path; a plain "/..." path parses to itself.
				mediaPlayer.setDataSource(item.isLocalFile() ? Uri.parse(uri).getPath() : uri);
			}
			// State becomes Preparing before prepareAsync, so onPrepared always follows it.
			setState(State.Preparing);
			mediaPlayer.prepareAsync();
		}
		catch (Exception e)
		{
			// Any setup failure, such as a missing asset or unreadable path, ends as a stopped
			// player with an error broadcast.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		if (seekOnPrepare > 0)
			mp.seekTo(seekOnPrepare);
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// The finished track starts from the beginning next time.
		releasePlayer();
		// Position 0 so the finished track starts from the beginning next time.
		updateCache(CacheItem.Status.STOPPED, 0);
		// The playlist's repeat mode and order pick the next track.
		final int next = playlist.next(Playlist.AdvanceType.AUTOMATIC);
		// -1 means the repeat mode and order allow no further track.
		if (next != -1)
			play(next, 0, null);
		else
			stopPlayback(0);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	/** Reports the current track as unplayable and leaves the player stopped. */
	private void fail()
	{
		releasePlayer();
		setState(State.Stopped);
		final Intent error = new Intent(BROADCAST_ERROR);
		// The message names the failed track, or uses an empty title when there is none.
		error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, currentItem != null ? currentItem.title : ""));
		broadcast(error);
	}

	private void resume()
	{
		// A resume before preparation finishes does nothing; the track starts anyway in
		// onPrepared.
		if (mediaPlayer != null && prepared)
		{
			mediaPlayer.start();
			setState(State.Playing);
		}
	}

	private void pause()
	{
		// A pause while Preparing is ignored because the state is not yet Playing.
		if (mediaPlayer != null && state == State.Playing)
		{
			mediaPlayer.pause();
			setState(State.Paused);
		}
	}

	/** position is what the cache keeps for the track. */
	private void stopPlayback(int position)
	{
		// Stopping an already stopped player changes nothing, not even the cache.
		if (state == State.Stopped)
			return;
		releasePlayer();
		setNowPlayingText(null);
		setState(State.Stopped);
		// The position comes from the caller because the player is already released here.
		updateCache(CacheItem.Status.STOPPED, position);
	}

	private void releasePlayer()
	{
		prepared = false;
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void setState(State newState)
	{
		state = newState;
		if (playlist != null)
			playlist.state = newState;
		// Playing passes -1 so the stored position is kept; Paused stores the current one for a
		// later resume.
		if (newState == State.Playing)
			updateCache(streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING, -1);
		else if (newState == State.Paused)
			updateCache(CacheItem.Status.PAUSED, getCurrentPosition());
		final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
		broadcast(intent);
	}

	/** Keeps the current track's status, and its position unless it is -1, in the cache. */
	private void updateCache(CacheItem.Status status, int position)
	{
		// With tracking off, no cache service bound yet, or no current item, the cache is left
		// alone.
		if (!cacheTracking || cacheService == null || currentItem == null)
			return;
		if (position != -1)
			cacheService.setProgressAndState(currentItem.uri, position, status);
		else
			cacheService.setState(currentItem.uri, status);
	}

	private void setNowPlayingText(String text)
	{
		// Null-safe comparison; an unchanged text sends no broadcast.
		if (text == null ? nowPlayingText == null : text.equals(nowPlayingText))
			return;
		nowPlayingText = text;
		final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		// Every broadcast carries the default category, which the screens' filters expect.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/** Takes a fresh copy of the playlist it plays, or the one a waiting PLAY asked for. */
	private void takePlaylist(Playlist fresh)
	{
		// Example: a parked PLAY for "b" and a freshly loaded "b" match, so the PLAY runs now.
		if (pendingPlayIntent != null && fresh.id != null && fresh.id.equals(pendingPlayIntent.getStringExtra(EXTRA_PLAYLIST_ID)))
		{
			final Intent playIntent = pendingPlayIntent;
			pendingPlayIntent = null;
			playlist = fresh;
			// The held playlist now has the requested id, so handleCommand goes past the load
			// branch and plays.
			handleCommand(playIntent);
		}
		else if (playlist != null && playlist != fresh && playlist.isSameAs(fresh))
		{
			if (fresh.isValidIndex(currentTrackIndex))
				fresh.setCurrentIndex(currentTrackIndex);
			fresh.state = state;
			playlist = fresh;
		}
	}

	private static void handOver(final Playlist fresh)
	{
		final AudioService service = instance.get();
		if (service != null && fresh != null)
		{
			// Posted rather than called, because the load may finish on another thread.
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.takePlaylist(fresh);
				}
			});
		}
	}

	public static void onPlaylistLoaded(Playlist playlist)
	{
		handOver(playlist);
	}

	public static void onPlaylistExpanded(Playlist playlist)
	{
		handOver(playlist);
	}

	public void seekTo(int position)
	{
		// Before preparation the position waits in seekOnPrepare.
		if (mediaPlayer != null && prepared)
			mediaPlayer.seekTo(position);
		else
			seekOnPrepare = position;
		// The cache gets the new position at once, whether or not the player has prepared.
		if (cacheTracking && cacheService != null && currentItem != null)
			cacheService.setProgress(currentItem.uri, position);
		final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.uri : "");
		broadcast(intent);
	}

	/** Milliseconds into the track, or -1 without a prepared track. */
	public int getCurrentPosition()
	{
		// A stopped or preparing player gives -1.
		return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		// 0 until the track is prepared.
		return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
	}

	/** Stopping an inactive player also ends the started service; bound screens keep it alive. */
	public void setActive(boolean active)
	{
		// setActive(true) has no effect here.
		if (!active && state == State.Stopped)
			stopSelf();
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.Order getOrder()
	{
		return playlist != null ? playlist.order : Playlist.Order.SEQUENTIAL;
	}

	public void setCacheTracking(boolean cacheTracking)
	{
		this.cacheTracking = cacheTracking;
	}

	public State getState()
	{
		return state;
	}

	public int getPlayerType()
	{
		return playerType;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	public boolean isStreaming()
	{
		// False once stopped, even if the last track was remote.
		return state != State.Stopped && streaming;
	}

	public boolean isPlayingLocalFile()
	{
		// Also true for assets, content URIs and cached files, as none of them sets streaming.
		return state != State.Stopped && !streaming;
	}

	public boolean hasNowPlaying()
	{
		return nowPlayingText != null && nowPlayingText.length() > 0;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}
}

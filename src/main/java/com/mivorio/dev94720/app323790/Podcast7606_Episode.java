/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching.
 * The Activity binds to the audio playback service and the audio cache service in onStart,
 * registers three local broadcast receivers there, and releases all of them in onStop, so service
 * fields are null outside that window and every use checks them. trackIndex selects the shown
 * item, and getCurrentFile() turns it into the uri that receivers, menus and cache calls match
 * against; broadcasts about other uris are ignored. Playback goes through PLAY, PAUSE and STOP
 * intents to the audio service with player type 2. The seek bar, play/pause buttons, status text
 * and menu items are refreshed from service callbacks, broadcasts and a one-second position poll.
 */
package com.mivorio.dev94720.app323790;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode; the playlist comes from Podcast7606_PlaylistManager or from
 * the bound audio service, never from this class's own intent data beyond the track index.
 */
public class Podcast7606_Episode extends MivorioActivity
{
	/**
	 * Attached to the pause button in onCreate and to the buttons container while playing;
	 * pausePlayback itself checks that the service is on this playlist and track, so a click in
	 * any other state does nothing.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}
	
	/**
	 * Uses playbackSource, which onStart reloads from the podcast preferences, so a plain click
	 * follows the user's default play mode rather than always streaming.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			startPlayback(playbackSource);
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Reacts to cache service broadcasts; each action branch returns after handling, and every
	 * per-file branch first compares the broadcast uri with getCurrentFile(), so events for other
	 * episodes leave the screen untouched.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// LOADED names a cache data file rather than an episode uri.
			if ("com.mivorio.dev94720.app323790.AudioCache.broadcast.LOADED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FILENAME");
				if (fileName != null)
				{
					// Only the two cache files this Activity asks the service to load (in
					// cacheConnection and onStart) trigger a menu refresh.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast7606_cache.dat"))
						updateDownloadMenuItems();
				}
				return;
			}
			
			// DOWNLOADING only refreshes the menu so the download item hides and cancel shows; the
			// byte progress itself arrives through FileDownloaderReceiver.
			if ("com.mivorio.dev94720.app323790.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
						updateDownloadMenuItems();
				}
				return;
			}
			
			// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the file is now local, so the
			// progress bar is hidden and the stored status becomes DOWNLOADED.
			if ("com.mivorio.dev94720.app323790.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev94720.app323790.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						hideDownloadProgress();
						updateDownloadMenuItems();

						showCacheStatus(CacheItem.Status.DOWNLOADED);
						
						// Both services must be present; without the cache service there is
						// nowhere to store the status, and without a playlist getCurrentFile()
						// could not have matched.
						if (cacheService != null && playlist != null)
						{
							// -1 stands for "no live position". Unless the audio service is on this
							// track, only the status is stored, not a progress value.
							final int progress = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
							if (progress != -1)
								cacheService.setProgressAndState(fromUri, progress, CacheItem.Status.DOWNLOADED);
							else
								cacheService.setState(fromUri, CacheItem.Status.DOWNLOADED);
						}
					}
				}
				return;
			}
			
			if ("com.mivorio.dev94720.app323790.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						// The "deleted" message is temporary: the runnable below replaces it after
						// 4.5 seconds with the live playback state, or with the cache state when
						// the player is idle or unbound.
						setStatusText(context.getString(R.string.status_deleted));
						
						if (handler != null)
						{
							// The handler was created with the Activity on the main thread, so the
							// runnable runs there; it re-reads getCurrentFile() when it fires, so
							// if the user switched episodes in the meantime it shows the new
							// episode's state.
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// Playing and paused take priority over whatever the cache
									// reports, because the service knows the live state.
									if (audioService != null)
									{
										if (audioService.isPlaying())
											showCacheStatus(CacheItem.Status.PLAYING);
										else if (audioService.isPaused())
											showCacheStatus(CacheItem.Status.PAUSED);
										else
										{
											if (cacheService != null)
												showCacheStatus(cacheService.getState(getCurrentFile()));
										}
									}
									else if (cacheService != null)
										showCacheStatus(cacheService.getState(getCurrentFile()));
									updateDownloadMenuItems();
								}
							}, 4500L);
						}
						
						// The toast is shown at once, while the status line keeps the deleted text
						// until the delayed refresh.
						Toast.makeText(Podcast7606_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			
			if ("com.mivorio.dev94720.app323790.AudioCache.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						showCacheStatus(CacheItem.Status.CANCELLED);
						updateDownloadMenuItems();
					}
				}
				return;
			}
			
			if ("com.mivorio.dev94720.app323790.AudioCache.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						final String message = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.ERROR_MESSAGE");
						// A non-empty message from the service is shown inside the error_message
						// format string; an empty or missing one falls back to the generic ERROR
						// status text.
						if (message != null && message.length() > 0)
							setStatusText(context.getString(R.string.error_message, message));
						else
							showCacheStatus(CacheItem.Status.ERROR);
						
						updateDownloadMenuItems();
					}
				}
				return;
			}
			
			// STATUS_CHANGE uses the FILE extra rather than FROM_URI for the uri.
			if ("com.mivorio.dev94720.app323790.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				final String fileUri = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FILE");
				if (fileUri != null && fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFile()))
					{
						final String status = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.STATUS");
						if (status != null)
						{
							// valueOf needs the extra to be exactly the name of a CacheItem.Status
							// constant; any other string throws IllegalArgumentException inside
							// onReceive.
							final CacheItem.Status cacheStatus = CacheItem.Status.valueOf(status);
							showCacheStatus(cacheStatus);
							updateDownloadMenuItems();
						}
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Mirrors audio service events onto this screen: state changes drive buttons, seek bar and
	 * blink; position changes move the seek bar and save progress; track changes move the view to
	 * the new episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev94720.app323790.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.STATE");
				// Player type 2 is the value this Activity sends in every PLAY and START intent
				// and assigns to audioService.playerType.
				final int playerType = intent.getIntExtra("com.mivorio.dev94720.app323790.extra.PLAYER_TYPE", 0);
				final AudioItem item = intent.getParcelableExtra("com.mivorio.dev94720.app323790.extra.CURRENT_ITEM");
				// The state only applies when it comes from player type 2, concerns this
				// playlist's current item, and that item is the one shown here; any other
				// combination means the service is busy elsewhere, so the else branch shows the
				// idle look.
				if (playerType == 2 && playlist != null && item != null
						&& playlist.getCurrentIndex() == trackIndex && AudioItem.same(item, playlist.getCurrentItem()))
				{
					// Like the cache status, the STATE extra must be the exact name of an
					// AudioService.State constant or valueOf throws.
					final AudioService.State state = AudioService.State.valueOf(stateName);
					// The buttons depend only on Playing; Paused, Stopped and Preparing all show
					// the play button.
					updatePlayPauseButtons(state == AudioService.State.Playing);
							
					if (state == AudioService.State.Playing)
					{
						// setupSeekBar reads the new duration and position from the service and
						// starts the one-second poll while playing.
						setupSeekBar();

						stopBlink();
						
						// resolveCacheState keeps a stored cache status such as DOWNLOADED in
						// place of PLAYING; only NONE falls back to the default.
						showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.Status.PLAYING));
						
						updateGotoTrackItem();
					}
					else if (state == AudioService.State.Stopped)
					{
						resetSeekBar();
						
						stopBlink();
						
						showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.Status.STOPPED));
					}
					else if (state == AudioService.State.Paused)
					{
						// Paused makes the elapsed time blink; every other state calls stopBlink
						// so the text is left visible.
						startBlink();
						
						showCacheStatus(CacheItem.Status.PAUSED);
					}
					else if (state == AudioService.State.Preparing)
					{
						stopBlink();
						
						// Buffering text is only shown for remote items that are not cached; a
						// cached file prepares from local storage, so the current status stays.
						if (playlist != null)
						{
							final AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isRemote())
							{
								if (cacheService != null && cacheService.isCached(currentItem.uri))
								{
									// do nothing.
								}
								else																
									setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
				else
				{
					// Reset rather than ignore, so controls left over from this track's earlier
					// playback do not stay on screen after the service moves to other content.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev94720.app323790.broadcast.POSITION_CHANGED".equals(action))
			{
				final String fileUri = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FILE");
				// isCurrentFile rejects null and empty uris, so a POSITION_CHANGED without a FILE
				// extra is ignored.
				if (isCurrentFile(fileUri))
				{
					final int position = intent.getIntExtra("com.mivorio.dev94720.app323790.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						// The position is in milliseconds, matching the seek bar max set from
						// item.duration * 1000 or from the service duration.
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatMillis(position));
					}
					
					// Saving each reported position lets restoreCachedProgress put the seek bar
					// back when the episode is opened later.
					if (cacheService != null)
						cacheService.setProgress(fileUri, position);
				}
			}
			else if ("com.mivorio.dev94720.app323790.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev94720.app323790.broadcast.TRACK_CHANGED".equals(action))
			{
				final int newTrackIndex = intent.getIntExtra("com.mivorio.dev94720.app323790.extra.TRACK_INDEX", -1);
				// Switching is skipped when the new index is already shown, so the view is not
				// reloaded for nothing, and when the service plays another playlist.
				if (newTrackIndex != trackIndex && isPlaylistPlaying())
					showTrack(newTrackIndex);
			}
			else if ("com.mivorio.dev94720.app323790.broadcast.ERROR".equals(action))
			{
				// Any service error is shown on this screen as long as the service is bound; the
				// broadcast is not matched against the shown file.
				if (audioService != null)
					showCacheStatus(CacheItem.Status.ERROR);
			}
		}
	}
	
	/**
	 * Handles byte-level download progress, cancellation and errors from the file downloader,
	 * again only for the shown episode's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev94720.app323790.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						// Both extras default to 0, so a broadcast without TOTAL_BYTES takes the
						// size-only branch below.
						final long position = intent.getLongExtra("com.mivorio.dev94720.app323790.extra.PROGRESS_BYTES", 0L);
						final long total = intent.getLongExtra("com.mivorio.dev94720.app323790.extra.TOTAL_BYTES", 0L);
						// With a known total the status reads "x of y" and the bar is shown; with
						// total 0 the total is unknown, so only the downloaded size is printed and
						// the bar is left as is.
						if (total > 0)
						{
							setStatusText(FormatUtils.formatProgress(context, position, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Position and total go through the same conversion, so the bar's max
							// and progress stay on one scale.
							final int progress = FormatUtils.toProgressValue(position);
							final int max = FormatUtils.toProgressValue(total);
							if (downloadProgress == null)
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							if (downloadProgress != null)
							{
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								// The bar hides itself once progress reaches max; for example 500
								// of 500 converts to equal values and sets GONE.
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						}
						else
							setStatusText(FormatUtils.formatSize(context, position, context.getString(R.string.downloading_x_bytesize)));
						// Refreshed on every progress tick so the download and cancel items track
						// the cache state while bytes arrive.
						updateDownloadMenuItems();
					}
				}
				return;
			}
			
			if ("com.mivorio.dev94720.app323790.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						showCacheStatus(CacheItem.Status.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
				return;
			}
			
			if ("com.mivorio.dev94720.app323790.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						final String message = intent.getStringExtra("com.mivorio.dev94720.app323790.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
							setStatusText(context.getString(R.string.error_message, message));
						else
							showCacheStatus(CacheItem.Status.ERROR);

						// Both cancel and error hide the bar, because no further progress
						// broadcast will arrive for this download.
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Static flag read by onCreateContextMenu and onPrepareOptionsMenu to decide whether download
	 * items may appear.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared by all instances; only isParentReachable uses it.
	 */
	private static MivorioActivity.MivorioActivityHelper helper = new MivorioActivity.MivorioActivityHelper();
	
	/**
	 * Position of the podcast class in the activity_000_classes array, found in onCreate; -1 until
	 * then or when no entry matches.
	 */
	int parentClassIndex = -1;
	
	/**
	 * Index into playlist of the shown episode, -1 when none; saved under "Track" in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;
	
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
	 */
	private boolean showShareAction = true;
	
	/**
	 * Play mode used by play clicks and context item 15; replaced from preferences in every
	 * onStart.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;
	
	/**
	 * Flipped by each blinkTimer tick to alternate the elapsed time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Created on the thread that builds the Activity, so runnables posted to it touch views on the
	 * main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set only while the audio binding is connected; onServiceDisconnected and onStop clear it.
	 */
	private AudioService audioService;
	/**
	 * Tint for the play/pause icons and the time, status, track and date texts; applyColorScheme
	 * replaces it with the theme or swatch color.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int swatchColor;
	/**
	 * Kept as fields so updatePlayPauseButtons can swap the same listener instances on the buttons
	 * container.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Set before bindService so a later onStart does not bind a second time while the connection
	 * callback is still pending; onStop clears it after unbinding.
	 */
	private boolean audioBindRequested;
	private boolean cacheBindRequested;
	private Playlist playlist;
	/**
	 * These four menu items are captured in onCreateOptionsMenu and stay null until the menu
	 * exists, which is why every updater checks them.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * The text and progress views are looked up lazily and kept; onStop drops statusText and
	 * seekBar so the next lookup finds the current view.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Local (in-process) broadcasts only; the three receivers are registered on it in onStart and
	 * removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Links the Activity to the audio service and reconciles which playlist the service should
	 * hold.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; when it yields null the method
			// returns early and audioConnected stays false.
			audioService = (AudioService)((LocalBinder)service).serviceReference.get();
			if (audioService == null)
				return;
			
			audioConnected = true;
			setupSeekBar();
			
			// The Activity has no playlist yet, for example when reopened from the player; it
			// borrows the service's queue instead.
			if (playlist == null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					// Only a queue built for player type 2 is considered, and only when it was
					// made by this Activity class or a class whose name contains the queue's base
					// name.
					if (audioService.getPlayerType() == 2)
					{
						final Class activityClass = getClass();
						final String activityClassName = activityClass.getName();
						
						/*
						 * use the queue Playlist only if it came from this activity OR if its class name contains this activity
						 */
						if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.activityBaseName))
						{
							// After adopting the service's queue, the service's current track
							// becomes the shown one.
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
			else
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Three cases: the same playlist, so the service's instance is taken to share
					// its index state; a different one while the service prepares, plays or is
					// paused, so it is left alone; or an idle or empty service, which is handed
					// this playlist.
					if (playlist.isSameAs(servicePlaylist))
						playlist = servicePlaylist;
					else if (servicePlaylist.state == AudioService.State.Preparing || servicePlaylist.state == AudioService.State.Playing || servicePlaylist.state == AudioService.State.Paused)
					{
						/*
						 * don't mess with the service if it's doing anything.
						 */
					}
					else
					{
						// Setting playerType to 2 marks the queue as this Activity's, which the
						// STATE_CHANGED filter in AudioServiceReceiver relies on.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// Rebuilds the options menu so onPrepareOptionsMenu can re-evaluate the
				// go-to-track item with the service now known.
				supportInvalidateOptionsMenu();
				
				if (audioService != null)
				{
					// If the service is already paused on this exact item, blinking restarts so
					// the paused look survives the Activity being reopened.
					if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.State.Paused)
					{
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && AudioItem.same(currentItem, audioService.getCurrentItem()))
							startBlink();
					}
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// audioBindRequested stays set, so onStop still unbinds and onStart does not rebind
			// while the system restores the connection.
			audioConnected = false;
			audioService = null;
		}
	};
	private boolean audioConnected;
	/**
	 * Links the Activity to the cache service, loads the cache data and restores the shown
	 * episode's status and saved position.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
			cacheBound = true;
			
			if (cacheService != null)
			{
				// The shared cache data is loaded first, then this podcast's own cache file is
				// made current; onStart repeats the same two calls when already bound.
				cacheService.loadFile("audio_cache.dat");
				cacheService.setCurrentFile("Podcast7606_cache.dat");
				
				// Without a playlist there is no episode to refresh; the later showTrack call
				// reads the cache itself.
				if (playlist != null)
				{
					final AudioItem activityCurrentItem = playlist.getItem(trackIndex);
					if (activityCurrentItem != null)
					{
						updateCacheStatus(activityCurrentItem.uri);
						
						// The saved position is only restored when the service is not on this
						// track, because setupSeekBar already shows the live position in that
						// case.
						boolean playingThisTrack = false;
						if (audioService != null)
						{
							final Playlist servicePlaylist = audioService.getPlaylist();
							if (playlist.isSameAs(servicePlaylist) && audioService.currentTrackIndex == trackIndex)
								playingThisTrack = true;
						}
						
						if (!playingThisTrack)
							restoreCachedProgress(activityCurrentItem.uri);
					}
					
					// The download items depend on cache state, which only became readable with
					// this connection.
					updateDownloadMenuItems();
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	};
	private boolean cacheBound;
	/**
	 * Each tick toggles the elapsed time visibility, making it blink while paused; stopBlink stops
	 * the timer and forces the text visible again.
	 */
	private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service position and reschedules itself every 1000 ms while playing; once the
	 * service is paused or stopped the chain ends and setupSeekBar starts a new one.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar == null)
				return;
			
			if (audioService == null)
				return;
				
			// While paused the position is still read once, so the bar shows where playback
			// stopped.
			if (audioService.isPlaying() || audioService.isPaused())
			{
				boolean playingThisPlaylist = false;
				if (playlist != null)
				{
					final Playlist servicePlaylist = audioService.getPlaylist();
					playingThisPlaylist = playlist.isSameAs(servicePlaylist);
				}
				
				// The seek bar belongs to the shown episode, so it is only moved when the service
				// is on this playlist and track; the poll still reschedules otherwise.
				if (playingThisPlaylist && audioService.currentTrackIndex == trackIndex)
				{
					final int position = audioService.getCurrentPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
						
				// Posting on the seek bar view runs the poll on the main thread with that view.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	/**
	 * Lazily finds the seek bar; onStop clears the field, so after a restart the lookup runs
	 * again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;		
	}
	
	/**
	 * Prefers the cache's own status for the file and uses the default only for NONE or an unbound
	 * cache; for example, cached DOWNLOADED with default PLAYING yields DOWNLOADED.
	 */
	private CacheItem.Status resolveCacheState(String fileUri, CacheItem.Status defaultCacheState)
	{
		CacheItem.Status state = cacheService != null ? cacheService.getState(fileUri) : CacheItem.Status.NONE;
		if (state == CacheItem.Status.NONE)
			state = defaultCacheState;
		return state;
	}
	
	/**
	 * Tints the playback controls and episode texts with one color, stored in toolbarColor.
	 */
	private void applyColorScheme(int color)
	{
		// Opaque white (0xFFFFFFFF, which is also the int -1 passed from onCreate) means "use the
		// theme": the text color is read from the toolbar_theme swatch.
		if (color == 0xFFFFFFFF)
		{
			int tableResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// When the theme has no toolbar_theme attribute the id is 0, toolbarColor keeps its
			// previous value, and the views are tinted with that.
			if (tableResourceId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getSwatch(this, tableResourceId));
				toolbarColor = color;
			}
		}
		else
			toolbarColor = color;
		
		// change the color of the play button.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		// change the color of the pause button.
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		
		// change the text color of the time text, Status text, total time text, track text, and date text.
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(toolbarColor);
		TextView status = (TextView)findViewById(R.id.status_text);
		if (status != null)
			status.setTextColor(toolbarColor);
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(toolbarColor);
		TextView track = (TextView)findViewById(R.id.track_text);
		if (track != null)
			track.setTextColor(toolbarColor);
		TextView date = (TextView)findViewById(R.id.date_text);
		if (date != null)
			date.setTextColor(toolbarColor);
	}

	/**
	 * Starts the service before binding so it keeps running after this Activity unbinds in onStop.
	 */
	private void startPlaybackService(Intent intent)
	{
		startService(intent);
		// When not yet connected the bind is requested and setupSeekBar runs later from
		// onServiceConnected; when connected the seek bar is refreshed at once.
		if (!audioConnected)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}
	
	/**
	 * Adds a context menu entry only if the id is not already present, so the same id is never
	 * listed twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int stringResourceId)
	{
		final MenuItem item = menu.findItem(itemId);
		if (item == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, stringResourceId);
	}

	/**
	 * Looks up the status view on first use and shows the status's display text.
	 */
	private void showCacheStatus(CacheItem.Status status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY blank the status line instead of showing their display text.
			if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY)
				statusText.setText("");
			else
				statusText.setText(status.getDisplayText(this));
		}
	}

	/**
	 * Chooses how to play the shown item: local or content files play directly, remote non-stream
	 * items play from the cache when cached, stream when playMode is STREAM, and otherwise start a
	 * download; remote stream-kind items and invalid indexes do nothing.
	 */
	private void startPlayback(PlayMode playMode)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
			{	
				/*
				 * prepare the AudioService to play the Activity's playlist.
				 */
				if (audioService != null)
				{
					// The service gets this playlist before the PLAY intent, so the intent's
					// TRACK_INDEX refers to the same list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				
				final AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					// Every play intent carries the track index, player type 2 and the seek bar
					// position as SEEK_TO, and that position is also saved as the item's progress,
					// so playback resumes where the bar stands.
					if (item.isLocalFile() || item.isContentFile())
					{
						// local media file
						final Intent playIntent = new Intent("com.mivorio.dev94720.app323790.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.mivorio.dev94720.app323790.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev94720.app323790.extra.PLAYER_TYPE", 2);
						final int seekPos = getSeekPosition();
						playIntent.putExtra("com.mivorio.dev94720.app323790.extra.SEEK_TO", seekPos);
						if (cacheService != null)
							cacheService.setProgress(item.uri, seekPos);
						// The status is set before the service confirms; the STATE_CHANGED
						// broadcast later corrects it if needed.
						showCacheStatus(CacheItem.Status.PLAYING);
						startPlaybackService(playIntent);
					}
					else if (!item.kind.isStream() && item.isRemote())
					{
						// network media file
						if (cacheService != null)
						{
							// A cached remote file plays from local storage without the network.
							if (cacheService.isCached(item.uri))
							{
								final Intent playIntent = new Intent("com.mivorio.dev94720.app323790.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.mivorio.dev94720.app323790.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev94720.app323790.extra.PLAYER_TYPE", 2);
								final int seekPos = getSeekPosition();
								playIntent.putExtra("com.mivorio.dev94720.app323790.extra.SEEK_TO", seekPos);
								cacheService.setProgress(item.uri, seekPos);

								// The label is PLAYING unless the service is already on this file
								// and streaming it, in which case STREAMING is kept.
								CacheItem.Status status = CacheItem.Status.PLAYING;
								if (audioService != null)
								{
									String currentFile = audioService.getCurrentItem().uri;
									if (isCurrentFile(currentFile))
									{
										if (audioService.isStreaming())
											status = CacheItem.Status.STREAMING;
									}
								}
								showCacheStatus(status);
								startPlaybackService(playIntent);
							}
							else
							{
								// Uncached and in STREAM mode: the label is STREAMING unless the
								// service is already on this file and playing it from a local
								// file.
								if (playMode == PlayMode.STREAM)
								{
									final Intent playIntent = new Intent("com.mivorio.dev94720.app323790.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									playIntent.putExtra("com.mivorio.dev94720.app323790.extra.TRACK_INDEX", trackIndex);
									playIntent.putExtra("com.mivorio.dev94720.app323790.extra.PLAYER_TYPE", 2);
									final int seekPos = getSeekPosition();
									playIntent.putExtra("com.mivorio.dev94720.app323790.extra.SEEK_TO", seekPos);
									cacheService.setProgress(item.uri, seekPos);

									CacheItem.Status status = CacheItem.Status.STREAMING;
									if (audioService != null)
									{
										String currentFile = audioService.getCurrentItem().uri;
										if (isCurrentFile(currentFile))
										{
											if (audioService.isPlayingLocalFile())
												status = CacheItem.Status.PLAYING;
										}
									}
									showCacheStatus(status);
									startPlaybackService(playIntent);
								}
								else if (isDownloadable(item.uri))
								{
									// Any play mode other than STREAM on an uncached item
									// downloads it instead of playing.
									final String localUri = item.uri;
									if (localUri != null && localUri.length() > 0)
									{
										if (StorageUtils.isExternalStorageAvailable())
										{
											// The seek position is saved before the download
											// starts, so playback after the download can resume
											// from it.
											cacheService.setProgress(item.uri, getSeekPosition());
											// A false return from download means the service did
											// not start the download, reported by a toast.
											if (!cacheService.download(localUri, true))
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										else
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						else
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Shows exactly one of the play and pause buttons and points the buttons container at the
	 * matching listener, so a tap anywhere on it toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * True when the cache is bound and the file is not queued, downloading, downloaded or playing;
	 * any other status, NONE included, allows a download.
	 */
	private boolean isDownloadable(String fileUri)
	{
		if (cacheService == null)
			return false;
		final CacheItem.Status status = cacheService.getState(fileUri);
		if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING || status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.PLAYING)
			return false;
		return true;
	}

	/**
	 * Makes newTrackIndex the shown episode and redraws everything that depends on it; if getItem
	 * yields null, trackIndex and the views are left unchanged.
	 */
	private void showTrack(int newTrackIndex)
	{
		if (playlist != null)
		{
			final AudioItem item = playlist.getItem(newTrackIndex);
			if (item != null)
			{
				trackIndex = newTrackIndex;
				String title = item.title;
				String description = item.description;
				String date = "";
				// A parsable date is shown relative to now, abbreviated and with minute
				// granularity; one DateParser cannot read is shown as given.
				if (item.date != null && item.date.length() > 0)
				{
					Date parsedDate = DateParser.parse(item.date);
					Date now = new Date();
					if (parsedDate != null)
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						date = item.date;
				}

				TextView textView = (TextView)findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(title);
				
				textView = (TextView)findViewById(R.id.track_text);
				// The track text is hidden when no index is set or no playlist exists.
				if (trackIndex != -1 && playlist != null)
				{
					// The label is 1-based: index 0 in a 12-item playlist shows 1 and 12.
					final String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null)
					{
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				textView = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (textView != null)
					{
						textView.setText(date);								
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				// A null description shows the no_description string instead of an empty view.
				textView = (TextView)findViewById(R.id.description_text);
				if (textView != null)
					textView.setText(description != null ? description : getString(R.string.no_description));
				
				TextView artistHeader = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				final String artists = "";
				if (artists.length() > 0)
				{
					if (artistHeader != null)
						artistHeader.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(artists);
						artistText.setVisibility(View.VISIBLE);
					}						
				}
				else
				{
					if (artistHeader != null)
						artistHeader.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				// Status text comes from the cache state first; syncPlaybackState below can
				// override it with the live playback state.
				updateCacheStatus(item.uri);
				
				// The download bar stays only while this file is downloading; for any other state
				// it is hidden.
				if (getCacheState(item.uri) != CacheItem.Status.DOWNLOADING)
					hideDownloadProgress();
				
				// The saved position is applied before the max is set from the item's duration.
				restoreCachedProgress(item.uri);
				
				// Duration is stored in seconds: 1800 shows as the total time and sets the bar max
				// to 1,800,000 ms, matching service positions in milliseconds.
				if (item.duration > 0)
				{
					setTotalTimeText(FormatUtils.formatSeconds(item.duration));
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}
				
				// The go-to-track item depends on trackIndex, so it is refreshed after the switch,
				// together with the download items.
				updateGotoTrackItem();
				updateDownloadMenuItems();
				
				// Brings buttons, blink and status in line with the service's current state once
				// the new episode is shown.
				syncPlaybackState();
				
				getActivityTitleForAnalytics();
				
				StringBuilder eventDescription = new StringBuilder();
				eventDescription.append("Podcast");
				eventDescription.append(" (");
				eventDescription.append(AppConfig.getParentName(this, parentClassIndex));
				eventDescription.append(")");
			}
		}
	}
	
	/**
	 * True when the service holds this playlist, whichever of its tracks is current.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Only DOWNLOADING counts here; a queued file is not downloading yet.
	 */
	private boolean isDownloading(String fileUri)
	{
		if (cacheService == null)
			return false;
		CacheItem.Status status = cacheService.getState(fileUri);
		return status == CacheItem.Status.DOWNLOADING;
	}
	
	/**
	 * Compares with the playlist's current index, which can differ from the service's
	 * currentTrackIndex used by isCurrentTrackPlaying.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	private boolean isQueuedOrDownloading(String fileUri)
	{
		if (cacheService == null)
			return false;
		final CacheItem.Status status = cacheService.getState(fileUri);
		return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
	}

	/**
	 * True only when the service holds this playlist and its current track is the shown one; false
	 * whenever the service is unbound.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * A null or empty uri never matches, so broadcasts without the extra are ignored.
	 */
	private boolean isCurrentFile(String fileUri)
	{
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile());
	}
	
	/**
	 * Treats an unbound cache as NONE, so callers need no null check.
	 */
	private CacheItem.Status getCacheState(String fileUri)
	{
		return cacheService != null ? cacheService.getState(fileUri) : CacheItem.Status.NONE;
	}
	
	/**
	 * Pauses only when the service is on this playlist and the shown track; otherwise a pause
	 * request would pause some other audio.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist))
			{
				if (audioService.currentTrackIndex == trackIndex)
				{
					// The cache status is set to PAUSED before the PAUSE intent, so the status is
					// already stored when the STATE_CHANGED broadcast arrives.
					if (cacheService != null)
						cacheService.setState(getCurrentFile(), CacheItem.Status.PAUSED);
					startService(new Intent("com.mivorio.dev94720.app323790.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
				}
			}
		}
	}
	
	/**
	 * The seek bar position in milliseconds, or 0 when the bar is not in the layout.
	 */
	private int getSeekPosition()
	{
		int position = 0;
		if (getSeekBar() != null)
			position = seekBar.getProgress();
		return position;
	}
	
	/**
	 * The parameter shadows the field, hence the explicit this. prefix.
	 */
	private void setStatusText(String statusText)
	{
		if (this.statusText == null)
			this.statusText = (TextView)findViewById(R.id.status_text);
		if (this.statusText != null)
			this.statusText.setText(statusText);
	}
	
	/**
	 * Uri of the shown item, or an empty string when there is no playlist or item; receivers and
	 * menus compare broadcast uris against it.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}
	
	/**
	 * Does nothing while the cache is unbound, leaving the current status text.
	 */
	private void updateCacheStatus(String fileUri)
	{
		if (cacheService != null)
			showCacheStatus(cacheService.getState(fileUri));
	}

	/**
	 * Finds the progress bar on first use, as the download receiver does.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Puts back the last saved position for the file; a zero or negative position leaves the bar
	 * untouched.
	 */
	private void restoreCachedProgress(String fileUri)
	{
		if (cacheService != null)
		{
			final int position = cacheService.getProgress(fileUri);
			if (position > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatMillis(position));
				}
			}
		}
	}

	/**
	 * Shows the go-to-track item only when the service plays this playlist but is on another
	 * track, and rebuilds the menu only when the visibility actually changes.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			final boolean gotoTrackWasVisible = gotoTrackItem.isVisible();
			boolean gotoTrackIsVisible = false;
			if (audioService != null && trackIndex != -1)
			{
				final boolean playlistIsPlaying = isPlaylistPlaying();
				if (playlistIsPlaying)
				{
					final boolean isCurrentTrack = isCurrentTrack();
					gotoTrackIsVisible = !isCurrentTrack;
				}
			}
			if (gotoTrackWasVisible != gotoTrackIsVisible)
			{
				gotoTrackItem.setVisible(gotoTrackIsVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String totalText)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(totalText);
	}

	/**
	 * Recomputes the download, cancel and delete items from cache state, and rebuilds the menu
	 * only if one of them changed, since rebuilding runs onPrepareOptionsMenu again.
	 */
	private void updateDownloadMenuItems()
	{
		boolean invalidateMenu = false;
		// Without the cache or a playlist no download action is possible, so all three items are
		// hidden.
		if (cacheService == null || playlist == null)
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidateMenu = true;
			}
		}
		else
		{
			String currentFile = getCurrentFile();
			AudioItem activityAudioItem = playlist.getItem(trackIndex);
			boolean isNetworkMedia = false;
			// Network media here means remote and not yet cached; a cached remote file is treated
			// like a local one.
			if (activityAudioItem != null && activityAudioItem.isRemote() && !cacheService.isCached(currentFile))
				isNetworkMedia = true;

			if (downloadItem != null)
			{
				final boolean downloadMenuWasVisible = downloadItem.isVisible();
				boolean downloadMenuIsVisible = false;
				if (isNetworkMedia)
				{
					final boolean isDownloadable = isDownloadable(currentFile);
					if (isDownloadable)
						downloadMenuIsVisible = true;
				}
				
				if (downloadMenuWasVisible != downloadMenuIsVisible)
				{
					downloadItem.setVisible(downloadMenuIsVisible);
					invalidateMenu = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				final boolean cancelDownloadMenuWasVisible = cancelDownloadItem.isVisible();
				boolean cancelDownloadMenuIsVisible = false;
				if (isNetworkMedia)
				{
					// This uses DOWNLOADING only, while onPrepareOptionsMenu and the context menu
					// also show cancel for QUEUED.
					final boolean isDownloading = isDownloading(currentFile);
					if (isDownloading)
						cancelDownloadMenuIsVisible = true;
				}
				
				if (cancelDownloadMenuWasVisible != cancelDownloadMenuIsVisible)
				{
					cancelDownloadItem.setVisible(cancelDownloadMenuIsVisible);
					invalidateMenu = true;
				}
			}
			
			if (deleteItem != null)
			{
				final boolean deleteMenuWasVisible = deleteItem.isVisible();
				boolean deleteMenuIsVisible = false;
				// Delete is offered for remote items whose file is in the cache; local files are
				// never deleted through this menu.
				if (activityAudioItem != null && activityAudioItem.isRemote())
				{
					final boolean inCache = cacheService.isCached(getCurrentFile());
					if (inCache)
						deleteMenuIsVisible = true;
				}
				
				if (deleteMenuWasVisible != deleteMenuIsVisible)
				{
					deleteItem.setVisible(deleteMenuIsVisible);
					invalidateMenu = true;
				}
			}
		}
		if (invalidateMenu)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Finds the elapsed time view on first use; stopBlink needs this field set before it can act.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(timeText);
	}

	/**
	 * Applies the service's current state to the controls, as AudioServiceReceiver does for
	 * STATE_CHANGED, but without checking which track the service is on.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			final boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
			
			// Paused shows the blinking time and PAUSED status; Stopped resets the bar; Preparing
			// shows buffering only for uncached remote items.
			final AudioService.State state = audioService.getState();
			if (state == AudioService.State.Playing)
			{
				setupSeekBar();
				
				stopBlink();
				
				showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.Status.PLAYING));
			}
			else if (state == AudioService.State.Stopped)
			{
				resetSeekBar();
				
				stopBlink();
				
				showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.Status.STOPPED));
			}
			else if (state == AudioService.State.Paused)
			{
				startBlink();
				
				showCacheStatus(CacheItem.Status.PAUSED);
			}
			else if (state == AudioService.State.Preparing)
			{
				stopBlink();
				
				if (playlist != null)
				{
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isRemote())
					{
						if (cacheService != null && cacheService.isCached(currentItem.uri))
						{
							// do nothing.
						}
						else																
							setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Moves the bar to 0 and the time to 0:00; the time is reset even when no seek bar is found.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Rebuilds the seek bar from the service: live duration and position when it is prepared on
	 * this track, otherwise the saved position; it then installs the drag listener and sets the
	 * buttons.
	 */
	private void setupSeekBar()
	{
		// The bar is always looked up again because onStop clears the field and the view may have
		// been recreated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean playingThisPlaylist = false;
				if (playlist != null)
				{
					final Playlist servicePlaylist = audioService.getPlaylist();
					playingThisPlaylist = playlist.isSameAs(servicePlaylist);
				}
				
				boolean playingThisTrack = playingThisPlaylist && audioService.currentTrackIndex == trackIndex;
				
				// Only a prepared player on this exact track has a meaningful duration and
				// position.
				if (audioService.isPrepared() && playingThisTrack)
				{
					// Duration and positions are in milliseconds; for example 1,800,000 shows
					// 30:00 as total time.
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					final int position = audioService.getCurrentPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					setTotalTimeText(duration > 0 ? FormatUtils.formatMillis(duration) : "0:00");
					// Starts the one-second poll only while playing; a paused player keeps the
					// position shown above.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					// For any other track the saved position is shown; without the cache or an
					// item the bar goes to 0.
					final AudioItem activityCurrentItem = playlist != null ? playlist.getItem(trackIndex) : null;
					if (cacheService != null && activityCurrentItem != null)
					{
						final int position = cacheService.getProgress(activityCurrentItem.uri);
						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTimeText(FormatUtils.formatMillis(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					else
						seekBar.setProgress(0);
				}
				
				// A new listener replaces the previous one on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{	
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// fromUser filters out setProgress calls made by the poll and by
						// broadcasts, so those never feed back into seekTo.
						if (fromUser && audioService != null)
						{
							boolean playingThisPlaylist = false;
							if (playlist != null)
							{
								final Playlist servicePlaylist = audioService.getPlaylist();
								playingThisPlaylist = playlist.isSameAs(servicePlaylist);
							}
							
							boolean playingThisTrack = playingThisPlaylist && audioService.currentTrackIndex == trackIndex;

							// Dragging while the service is on another track only moves the bar;
							// getSeekPosition then passes that position to the next PLAY intent.
							if (playingThisTrack)
								audioService.seekTo(progress);
							setCurrentTimeText(FormatUtils.formatMillis(progress));
							
							// The dragged position is saved for the shown file even when nothing
							// is playing.
							if (cacheService != null)
								cacheService.setProgress(getCurrentFile(), progress);
						}
					}
				});
				
				// The pause button shows only when the service is playing this track.
				boolean isPlaying = audioService.isPlaying() && playingThisTrack;
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	// blinks the current time text while playback is paused.
	private void startBlink()
	{
		// Repeated starts go to the RepeatingTimer; nothing here tracks whether it is already
		// running.
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Needs both the timer and the time view, and leaves the text visible so it is not stuck
	 * hidden after a blink.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast7606_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * Delegates to the shared helper with the "material" style.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * finish() is called before the default back handling.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Handles the context menu ids 11 to 19 added in onCreateContextMenu; cases that return true
	 * skip the tail, while the break cases (11 with an item, 14, 15) reach it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		switch (itemId)
		{
			// Download and play: the download carries a pending intent that starts playback of
			// this track once the file is ready.
			case 11: // download and play
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A fresh request code keeps this pending intent from replacing one made
						// earlier for another track.
						int requestCode = RequestCodes.next();
						PendingIntent playPendingIntent = Podcast7606.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						// With the cache bound the call is direct; otherwise the same request goes
						// out as a DOWNLOAD intent with autoplay extras, which also starts the
						// service.
						if (cacheService != null)
							cacheService.downloadFile(getCurrentFile(), false, true, playPendingIntent);
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev94720.app323790.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev94720.app323790.extra.FROM_URI", getCurrentFile());
							downloadIntent.putExtra("com.mivorio.dev94720.app323790.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev94720.app323790.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						break;
					}					
				}
				return true;
			}
			
			case 12: // download
			{
				// Plain download without autoplay; unbound, it falls back to a DOWNLOAD intent
				// just as item 11 does.
				if (cacheService != null)
					cacheService.download(getCurrentFile(), false);
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev94720.app323790.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev94720.app323790.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev94720.app323790.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}
			
			case 13: // cancel download
			{
				// Cancelling needs the bound service; when unbound nothing happens.
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFile());
				return true;
			}
			
			// Stream ignores the preference and always streams.
			case 14: // stream
			{
				startPlayback(PlayMode.STREAM);
				break;
			}
			
			case 15: // play
			{
				startPlayback(playbackSource);
				break;
			}
			
			case 16: // pause
			{
				// Pause is only acted on when the service is on this track.
				if (isCurrentTrackPlaying())
					pausePlayback();
				return true;
			}
			
			case 17: // stop
			{
				// Stop applies to any track of this playlist, not just the shown one.
				if (isPlaylistPlaying())
				{
					startService(new Intent("com.mivorio.dev94720.app323790.audio.action.STOP", null, getApplicationContext(), AudioService.class));
					return true;
				}
				return true;
			}
			
			case 18: // rewind
			{
				// Rewind seeks the service's current track, saves 0 as the progress of the
				// playlist's current item, and moves the bar only when that track is the shown
				// one.
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem currentAudioItem = playlist.getCurrentItem();
						if (currentAudioItem != null)
							cacheService.setProgress(currentAudioItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						return true;
					}
				}
				return true;
			}
			
			case 19: // delete
			{
				// Delete goes straight to the service, or through a DELETE intent when unbound;
				// the DELETED broadcast then updates the screen.
				if (cacheService != null)
					cacheService.deleteCachedFile(getCurrentFile());
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev94720.app323790.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev94720.app323790.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			}
			
			default:
				return super.onContextItemSelected(item);
		}
		
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Sets up the view and buttons and finds the parent class index; playlist loading, service
	 * binding and receivers happen in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needed before onStart, which registers the receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast7606_activity_title);	

		// The controls come from a ViewStub inflated with the episode_controls layout.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated layout's own root id in place of an override.
			viewStub.setInflatedId(View.NO_ID);
			View viewStubView = viewStub.inflate();
			if (viewStubView == null)
				viewStub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Both buttons get click listeners and context menus, so a long press opens the audio
			// menu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		
		// The class list holds names relative to the package, so each entry is prefixed with the
		// package name before comparing with the full podcast class name; without a match the
		// index stays -1.
		if (parentClassIndex == -1)
		{
			// find this podcast's position in the parent activity's class list.
			int index = -1;
			final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			final String packagePrefix = getPackageName() + ".";
			for (int i = 0; i < classNames.length; i++)
			{
				if ("com.mivorio.dev94720.app323790.Podcast7606".equals(packagePrefix + classNames[i]))
				{
					index = i;
					break;
				}
			}
			parentClassIndex = index;
		}
		
		// The restored index is shown here only if a playlist is already set; otherwise onStart
		// shows it once it has loaded the playlist.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		
		if (playlist != null)
		{
			if (trackIndex == -1)
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					// The intent's index is read into a local that shadows the field; showTrack
					// stores it in trackIndex.
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast7606_PlaylistManager.getCurrentPlaylist();
					showTrack(trackIndex);
				}
			}
		}

		findViewById(R.id.contentAdLayout);
		ContentAdLoader.loadContentAd();
		
		// this makes the volume keys change the media volume when they do change.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 is the int value 0xFFFFFFFF, so applyColorScheme takes the theme-derived text color.
		applyColorScheme(-1);
	}

	/**
	 * Builds the audio context menu from the current cache and playback state; with the cache
	 * unbound or no playlist only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService == null || playlist == null)
			return;
		
		final AudioItem activityCurrentAudioItem = playlist.getItem(trackIndex);
		boolean isNetworkMedia = false;
		if (activityCurrentAudioItem != null)
		{
			// As in the options menu, a cached remote file counts as local, so it gets play and
			// pause instead of download and stream.
			if (activityCurrentAudioItem.isRemote() && !cacheService.isCached(getCurrentFile()))
				isNetworkMedia = true;
		}
		
		if (isNetworkMedia)
		{
			// Download and download-and-play appear only when the static flag allows downloads and
			// the file's status allows a new download.
			boolean downloadVisible = Podcast7606_Episode.downloadsEnabled && isDownloadable(getCurrentFile());
			if (downloadVisible)
			{
				addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
			}
			
			// Cancel appears for a file that is queued as well as one downloading.
			boolean cancelDownloadVisible = isQueuedOrDownloading(getCurrentFile());
			if (cancelDownloadVisible)
				addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
			
			final CacheItem.Status status = getCacheState(getCurrentFile());
			
			// Stream is hidden while the file is streaming, downloading, downloaded, playing or
			// paused.
			boolean streamVisible = true;
			if (status == CacheItem.Status.STREAMING || status == CacheItem.Status.DOWNLOADING || status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.PLAYING || status == CacheItem.Status.PAUSED)
				streamVisible = false;
			if (streamVisible)
				addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
			
			if (isCurrentTrackPlaying() && audioService.isPlaying())
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
		}
		else
		{
			// With no service isCurrentTrackPlaying() is false, so play is always added in this
			// branch.
			if (audioService == null)
			{
				boolean playVisible = true;
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					playVisible = false;
				if (playVisible)
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
			}
			else
			{
				boolean playVisible = true;
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					playVisible = false;
				if (playVisible)
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		
		// Rewind is only offered when the bar is past the start.
		if (seekBar != null && seekBar.getProgress() > 0)
			addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);

		// Delete is offered for any cached file, local or remote.
		if (cacheService.isCached(getCurrentFile()))
			addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
	}

	/**
	 * Inflates the menu and captures the items that updateDownloadMenuItems and
	 * updateGotoTrackItem change later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled the share item is always shown in the toolbar with the share
		// icon; otherwise it is removed.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		ContentAdLoader.loadContentAd();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * A new intent reloads the playlist from the manager and shows the requested track; an index
	 * of -1 keeps the current one.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			// A null manager playlist keeps the previous playlist.
			Playlist currentPlaylist = Podcast7606_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;
			
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	/**
	 * Handles the options menu; rewind, stop, download, cancel and delete mirror the context menu
	 * cases.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			// Jumps the view to the playlist's current index; -1 means nothing is current and a
			// toast is shown.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					final int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1)
					{
						showTrack(currentTrackIndex);
					}
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			
			case R.id.share:
			{
				String shareText = "";
				
				// Without an item the Activity title is shared; with one the text becomes title,
				// optional details and uri.
				String songTitle = getTitle().toString();
				
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String myTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						
						// Details go in parentheses, comma-separated: title T with artist A, album
						// B and a date gives "T (A, B, date) uri". A date DateParser cannot read
						// is dropped, but the parentheses stay.
						if (hasArtist || hasAlbum || hasDate)
						{
							myTitle += " (";
							if (hasArtist)
							{
								myTitle += artist;
								if (hasAlbum)
									myTitle += ", " + album;
								if (hasDate)
								{
									Date releaseDate = DateParser.parse(date);
									if (releaseDate != null)									
										myTitle += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasAlbum)
							{
								myTitle += album;
								if (hasDate)
								{
									Date releaseDate = DateParser.parse(date);
									if (releaseDate != null)
										myTitle += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasDate)
							{
								Date releaseDate = DateParser.parse(date);
								if (releaseDate != null)
									myTitle += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							myTitle += ")";
						}

						shareText = myTitle;
						shareText += " ";
						
						shareText += audioItem.uri;
					}
					songTitle = shareText;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The text is wrapped in the listening_to string and sent as plain text to any app
				// that accepts ACTION_SEND.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, songTitle));
				intent = shareIntent;
	        	startActivity(intent);
	        	return true;
			}
			
			case R.id.rewind:
			{
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem currentAudioItem = playlist.getCurrentItem();
						if (currentAudioItem != null)
							cacheService.setProgress(currentAudioItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						return true;
					}
				}
				return true;
			}
			
			case R.id.stop:
			{
				if (isPlaylistPlaying())
				{
					startService(new Intent("com.mivorio.dev94720.app323790.audio.action.STOP", null, getApplicationContext(), AudioService.class));
					return true;
				}
				return true;
			}
			
			case R.id.download:
			{
				if (cacheService != null)
					cacheService.download(getCurrentFile(), false);
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev94720.app323790.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev94720.app323790.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev94720.app323790.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}

			case R.id.cancel_download:
			{
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFile());
				return true;
			}
			
			case R.id.delete:
			{
				if (cacheService != null)
					cacheService.deleteCachedFile(getCurrentFile());
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev94720.app323790.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev94720.app323790.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Sets menu visibility on every menu rebuild: go-to-track when the service plays this playlist
	 * on another set track, and download, cancel and delete from cache state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				final boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (playlistIsPlaying)
				{
					final int currentTrackIndex = playlist.getCurrentIndex();
					// -1 means the playlist has no current track, so the item stays hidden rather
					// than pointing nowhere.
					final boolean mismatch = currentTrackIndex != -1 && currentTrackIndex != trackIndex;
					gotoTrackItem.setVisible(mismatch);
				}
				else
					gotoTrackItem.setVisible(false);
			}
			else
				gotoTrackItem.setVisible(false);
		}
		
		// Download actions need the static flag, a bound cache and a playlist; otherwise all three
		// items are hidden.
		if (Podcast7606_Episode.downloadsEnabled && cacheService != null && playlist != null)
		{
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isNetworkMedia = false;
			if (currentItem != null)
			{
				if (currentItem.isRemote() && !cacheService.isCached(currentFile))
					isNetworkMedia = true;
			}
			
			if (downloadItem != null)
				downloadItem.setVisible(isNetworkMedia && isDownloadable(currentFile));
			// Here cancel also shows for QUEUED files, through isQueuedOrDownloading.
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isNetworkMedia && isQueuedOrDownloading(currentFile));
			if (deleteItem != null)
			{
				final boolean inCache = cacheService.isCached(getCurrentFile());
				deleteItem.setVisible(currentItem != null && currentItem.isRemote() && inCache);
			}
		}
		else	// These state refreshes are handled in updateDownloadMenuItems.
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);

			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
		super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle)
	{
		super.onSaveInstanceState(outBundle);
		// Stored after the superclass call; onCreate reads it back under the same "Track" key.
		outBundle.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist, shows the track, reloads the play mode, binds both services, registers
	 * the three receivers and refreshes the seek bar; onStop undoes the binding and registration.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// An existing playlist, for example one adopted from the service, is kept; only a missing
		// one is taken from the manager.
		if (playlist == null)
			playlist = Podcast7606_PlaylistManager.getCurrentPlaylist();
		
		if (playlist != null)
		{
			// A known index, such as one restored in onCreate, wins over the intent's TRACK_INDEX.
			if (trackIndex != -1)
				showTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}

		// refresh user preferences.
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);

		// The bind-requested flags stop a second bind while an earlier request is still waiting
		// for its callback.
		if (!audioConnected)
		{
			if (!audioBindRequested)
			{
				audioBindRequested = true;
		        Intent audioIntent = new Intent("com.mivorio.dev94720.app323790.audio.action.START", null, getApplicationContext(), AudioService.class);
		   		audioIntent.putExtra("com.mivorio.dev94720.app323790.extra.PLAYER_TYPE", 2);
		        bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);	        
			}
		}
		if (!cacheBound)
		{
			if (!cacheBindRequested)
			{
				cacheBindRequested = true;
				
				final Intent startIntent = new Intent("com.mivorio.dev94720.app323790.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				// The cache service is started as well as bound, so it keeps running after onStop
				// unbinds it.
				startService(startIntent);
				bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
			}
		}
		else
		{
			// Already bound, so the cache data is reloaded directly, in the same order as in
			// cacheConnection.
			if (cacheService != null)
			{
				cacheService.loadFile("audio_cache.dat");
				cacheService.setCurrentFile("Podcast7606_cache.dat");
			}
		}
		
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so each receiver is registered once per start.
		if (audioReceiver == null)
		{
			final IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev94720.app323790.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev94720.app323790.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev94720.app323790.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev94720.app323790.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev94720.app323790.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
		}
		if (downloaderReceiver == null)
		{
			final IntentFilter downloadIntentFilter = new IntentFilter("com.mivorio.dev94720.app323790.FileDownloader.broadcast.DOWNLOADED");
			downloadIntentFilter.addAction("com.mivorio.dev94720.app323790.FileDownloader.broadcast.PROGRESS");
			downloadIntentFilter.addAction("com.mivorio.dev94720.app323790.FileDownloader.broadcast.CANCELLED");
			downloadIntentFilter.addAction("com.mivorio.dev94720.app323790.FileDownloader.broadcast.ERROR");
			downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
		}
		if (cacheReceiver == null)
		{
			final IntentFilter downloadIntentFilter = new IntentFilter("com.mivorio.dev94720.app323790.AudioCache.broadcast.DOWNLOADED");
			downloadIntentFilter.addAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.LOADED");
			downloadIntentFilter.addAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.DOWNLOADING");
			downloadIntentFilter.addAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.STATUS_CHANGE");
			downloadIntentFilter.addAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.ALREADY_IN_CACHE");
			downloadIntentFilter.addAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.DELETED");
			downloadIntentFilter.addAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.CANCELLED");
			downloadIntentFilter.addAction("com.mivorio.dev94720.app323790.AudioCache.broadcast.ERROR");
			downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, downloadIntentFilter);
		}

		// Runs even before the services connect; with no audio service it only looks the bar up.
		setupSeekBar();
	}

	/**
	 * Saves the cache, unbinds both services, unregisters the receivers and drops view references;
	 * onStart sets everything up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// The save runs before unbinding, while cacheService still refers to the bound service.
		AudioCacheService.requestSaveCache(this, cacheService);
		// Unbinding also runs when only a bind request is pending, so no request outlives this
		// stop.
		if (audioConnected || audioBindRequested)
		{
			unbindService(audioConnection);
			audioConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// release view references.
		statusText = null;
		// setupSeekBar and getSeekBar look the bar up again after the next start.
		seekBar = null;
	}

	/**
	 * Colors the controls and episode header with the toolbar swatch and tints texts with its body
	 * text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primarySwatchRgb, int primarySwatchBodyTextColor)
	{
		// An opaque white swatch leaves the backgrounds unchanged; the text color is applied
		// either way.
		if (primarySwatchRgb != 0xFFFFFFFF)
		{
			swatchColor = primarySwatchRgb;
			
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(swatchColor);
			
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(swatchColor);
		}
		
		// A white body text color makes applyColorScheme fall back to the theme's toolbar text
		// color.
		applyColorScheme(primarySwatchBodyTextColor);
	}

	/**
	 * Sets the audio_episode_main layout; onCreate then inflates the episode controls into its
	 * ViewStub.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
}

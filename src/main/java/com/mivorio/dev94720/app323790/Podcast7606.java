/*
 * Shows an audio playlist in a RecyclerView and drives playback and downloads through a bound
 * AudioService and a bound AudioCacheService. onCreate either asks the playlist manager service to
 * load the saved playlist (when the playlist is expandable) or builds it directly from assets. The
 * manager answers by local broadcast, and PlaylistManagerReceiver installs the result, syncs it
 * into the player and refreshes the adapter. onStart binds both services and registers four local
 * receivers, and onStop undoes all of that. Toolbar buttons and context-menu choices become
 * intents started on the player or cache service, a CacheSyncTask reconciles cache statuses with
 * storage and the player, and track info is fetched asynchronously behind a progress dialog before
 * an info dialog shows it.
 */
package com.mivorio.dev94720.app323790;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the click listener for the transport buttons and as both the item-click and the
 * context-menu listener of AudioItemAdapter, which is why refreshAdapter passes this activity
 * three times to the adapter constructor.
 */
public class Podcast7606 extends MivorioActivity implements View.OnClickListener, AudioItemAdapter.OnItemClickListener, AudioItemAdapter.OnItemContextMenuListener
{
	/**
	 * Static switch that gates the "download" and "download and play" context entries; it is
	 * shared by every instance of this screen.
	 */
	private static boolean downloadMenuEnabled = true;
	/**
	 * Shared static helper used only by isParentReachable to decide whether the up navigation
	 * target can be reached.
	 */
	private static MivorioActivity.MivorioActivityHelper navigationHelper = new MivorioActivity.MivorioActivityHelper();
	
	/**
	 * Looked up in onCreate and used everywhere without a null check except in refreshAdapter and
	 * CacheSyncTask.onPostExecute, so the view must exist in the layout.
	 */
	protected RecyclerView       recyclerView;
	/**
	 * Kept so saveScrollPosition and restoreScrollPosition can read and set the first visible row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Held between onCreateOptionsMenu and the refresh-animation methods; it is null while the
	 * menu is not yet created or the refresh item has been removed.
	 */
	private MenuItem           refreshMenuItem;
	/**
	 * Records that a refresh animation was requested before the menu item existed;
	 * onCreateOptionsMenu starts it once the item is found, and the value survives recreation
	 * through STATE_START_PROGRESS_WHEN_ACTION_READY.
	 */
	private boolean            progressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is true only when the
	 * playlist is expandable.
	 */
	private boolean            needRefreshAction;
	
	/**
	 * The list this screen shows; it is replaced by playlist-manager broadcasts, by onCreate for
	 * non-expandable lists, and by onServiceConnected when the player already holds an equivalent
	 * playlist, in which case both share one instance.
	 */
	private Playlist           playlist;
	private CacheApi           cacheSource;
	/**
	 * Last status or error text shown in the title view, kept so onSaveInstanceState can restore
	 * it after recreation.
	 */
	private String             statusText;
	
	private SeekBar            seekBar;
	private TextView           currentTimeView;
	private TextView           titleView;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppConfig, and it is passed to
	 * AppConfig.getAppName for the fallback share text.
	 */
	int                        accentSwatch = -1;
	
	/**
	 * Request code (one of the REQUEST_CODE_STORAGE_PERMISSION_* values) waiting on a permission
	 * dialog or the write-settings screen; -1 means nothing is pending.
	 */
	private int                pendingPermissionType = -1;
	/**
	 * Playlist index that the pending permission request applies to; -1 means none, and
	 * onActivityResult continues only when both pending fields are set.
	 */
	private int                pendingPermissionIndex = -1;
	
	/**
	 * These action and extra strings are the intent protocol with AudioService; changing one here
	 * without the receiving side means the service no longer recognises the request.
	 */
	private static final String AUDIO_SERVICE_ACTION_PREFIX_DEFAULT    = "com.mivorio.dev94720.app323790.audio.action";
	
	/**
	 * Fixed play action used by createPlayIntent, which has no bound player to ask; playTrack and
	 * onClick use player.getPlayAction() instead.
	 */
	private static final String AUDIO_SERVICE_ACTION_PLAY_DEFAULT      = AUDIO_SERVICE_ACTION_PREFIX_DEFAULT + ".PLAY";
	/**
	 * Sent only when binding in onStart, so the service is created by the bind without an explicit
	 * start.
	 */
	private static final String AUDIO_SERVICE_ACTION_START             = AUDIO_SERVICE_ACTION_PREFIX_DEFAULT + ".START";
	
	private static final String AUDIO_SERVICE_EXTRA_TITLE              = "com.mivorio.dev94720.app323790.extra.TITLE";
	private static final String AUDIO_SERVICE_EXTRA_TRACK_INDEX        = "com.mivorio.dev94720.app323790.extra.TRACK_INDEX";
	private static final String AUDIO_SERVICE_EXTRA_PLAYER_TYPE        = "com.mivorio.dev94720.app323790.extra.PLAYER_TYPE";
	private static final String AUDIO_SERVICE_EXTRA_PLAYLIST_ID        = "com.mivorio.dev94720.app323790.extra.PLAYLIST_ID";
	private static final String AUDIO_SERVICE_EXTRA_LOAD_INTENT        = "com.mivorio.dev94720.app323790.extra.PLAYLIST_LOAD_INTENT";
	private static final String AUDIO_SERVICE_EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev94720.app323790.extra.PLAYLIST_MANAGER_PREFIX";
	
	/**
	 * Start offset taken from the cache service's saved progress for the track, added by playTrack
	 * only when that progress is zero or more.
	 */
	private static final String AUDIO_SERVICE_EXTRA_SEEK_TO            = "com.mivorio.dev94720.app323790.extra.SEEK_TO";
	
	/**
	 * The player type this screen gives the player, in its intents and in player.playerType.
	 */
	private static final int    AUDIO_PLAYER_TYPE                      = 2;
	
	/**
	 * Cache file loaded first on every connect and onStart; CACHE_FILENAME is then made the
	 * current file, and LOADED broadcasts for either name trigger a resync.
	 */
	private static final String CACHE_FILENAME_DEFAULT                 = "audio_cache.dat";
	private static final String CACHE_FILENAME                         = "Podcast7606_cache.dat";
	
	/**
	 * Single playlist file name used for the load, save and expand requests and for the nested
	 * load intent in createPlayIntent.
	 */
	private static final String PLAYLIST_FILENAME_DEFAULT              = "Podcast7606_playlist.json";
	/**
	 * Asset location from which both loadDefaultPlaylist and the non-expandable branch of onCreate
	 * build the playlist.
	 */
	private static final String PLAYLIST_ASSET_PATH                    = "Podcast7606/podcast_playlist_2";
	/**
	 * Stored on every playlist built here as its detail activity, and compared field by field in
	 * syncPlayerPlaylist.
	 */
	private static final String DETAIL_ACTIVITY_NAME                   = "com.mivorio.dev94720.app323790.Podcast7606_Episode";
	/**
	 * One day in milliseconds; onCreate passes it as the maximum playlist age on load, or 0 when
	 * track-info state was restored.
	 */
	private static final long   DEFAULT_PLAYLIST_MAX_AGE_MILLISECS     = 86400000L;
	
	/**
	 * Actions sent to Podcast7606_PlaylistManager: LOAD from onCreate, SAVE from savePlaylist,
	 * EXPAND from loadDefaultPlaylist.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX         = "com.mivorio.dev94720.app323790.Podcast7606.PlaylistManager.action";
	private static final String PLAYLIST_MANAGER_ACTION_LOAD           = PLAYLIST_MANAGER_ACTION_PREFIX + ".LOAD";
	private static final String PLAYLIST_MANAGER_ACTION_SAVE           = PLAYLIST_MANAGER_ACTION_PREFIX + ".SAVE";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND         = PLAYLIST_MANAGER_ACTION_PREFIX + ".EXPAND";
	
	/**
	 * Replies from the playlist manager, all handled by PlaylistManagerReceiver; SAVED is
	 * registered but no branch of that receiver reacts to it.
	 */
	private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX      = "com.mivorio.dev94720.app323790.Podcast7606.PlaylistManager.broadcast";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED     = PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED      = PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED   = PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String PLAYLIST_MANAGER_BROADCAST_ERROR               = PLAYLIST_MANAGER_BROADCAST_PREFIX + ".ERROR";
	
	/**
	 * Extra keys for the playlist manager; loadDefaultPlaylist also builds further keys inline
	 * from this prefix for the resource array ids.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX          = "com.mivorio.dev94720.app323790.PlaylistManager.extra";
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME        = PLAYLIST_MANAGER_EXTRA_PREFIX + ".FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS          = PLAYLIST_MANAGER_EXTRA_PREFIX + ".STATUS";
	
	/**
	 * START is sent from onStart; DOWNLOAD and DELETE are used as intents only when the cache
	 * service is not bound, otherwise its methods are called directly.
	 */
	private static final String AUDIO_CACHE_ACTION_PREFIX              = "com.mivorio.dev94720.app323790.AudioCache.action";
	private static final String AUDIO_CACHE_ACTION_START               = AUDIO_CACHE_ACTION_PREFIX + ".START";
	private static final String AUDIO_CACHE_ACTION_DOWNLOAD            = AUDIO_CACHE_ACTION_PREFIX + ".DOWNLOAD";
	private static final String AUDIO_CACHE_ACTION_DELETE              = AUDIO_CACHE_ACTION_PREFIX + ".DELETE";
	
	/**
	 * Cache broadcasts handled by AudioCacheServiceReceiver and registered together in onStart.
	 */
	private static final String AUDIO_CACHE_BROADCAST_PREFIX           = "com.mivorio.dev94720.app323790.AudioCache.broadcast";
	private static final String AUDIO_CACHE_BROADCAST_DOWNLOADED       = AUDIO_CACHE_BROADCAST_PREFIX + ".DOWNLOADED";
	private static final String AUDIO_CACHE_BROADCAST_STATUS_CHANGE    = AUDIO_CACHE_BROADCAST_PREFIX + ".STATUS_CHANGE";
	private static final String AUDIO_CACHE_BROADCAST_ALREADY_IN_CACHE = AUDIO_CACHE_BROADCAST_PREFIX + ".ALREADY_IN_CACHE";
	private static final String AUDIO_CACHE_BROADCAST_DELETED          = AUDIO_CACHE_BROADCAST_PREFIX + ".DELETED";
	private static final String AUDIO_CACHE_BROADCAST_LOADED           = AUDIO_CACHE_BROADCAST_PREFIX + ".LOADED";
	private static final String AUDIO_CACHE_BROADCAST_CANCELLED        = AUDIO_CACHE_BROADCAST_PREFIX + ".CANCELLED";
	private static final String AUDIO_CACHE_BROADCAST_ERROR            = AUDIO_CACHE_BROADCAST_PREFIX + ".ERROR";
	
	/**
	 * FROM_URI identifies the track by its uri in both directions: in download/delete requests and
	 * in DOWNLOADED, ALREADY_IN_CACHE and DELETED replies.
	 */
	private static final String AUDIO_CACHE_EXTRA_FROM_URI             = "com.mivorio.dev94720.app323790.extra.FROM_URI";
	private static final String AUDIO_CACHE_EXTRA_AUTOPLAY             = "com.mivorio.dev94720.app323790.extra.AUTOPLAY";
	private static final String AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT      = "com.mivorio.dev94720.app323790.extra.AUTOPLAY_INTENT";
	private static final String AUDIO_CACHE_EXTRA_FILENAME             = "com.mivorio.dev94720.app323790.extra.FILENAME";
	
	/**
	 * Extras sent with SetRingtoneService requests by setAsSound, and the broadcasts that service
	 * answers with.
	 */
	private static final String SET_RINGTONE_PREFIX                    = "com.mivorio.dev94720.app323790.SetRingtoneService";
	private static final String SET_RINGTONE_BROADCAST_RINGTONE_SET    = SET_RINGTONE_PREFIX + ".RINGTONE_SET";
	private static final String SET_RINGTONE_BROADCAST_ERROR           = SET_RINGTONE_PREFIX + ".ERROR";
	private static final String SET_RINGTONE_EXTRA_AUDIO_ITEM          = SET_RINGTONE_PREFIX + ".AUDIO_ITEM";
	private static final String SET_RINGTONE_EXTRA_AUDIO_FOLDER        = SET_RINGTONE_PREFIX + ".AUDIO_FOLDER";
	private static final String SET_RINGTONE_EXTRA_RINGTONE_TYPE       = SET_RINGTONE_PREFIX + ".RINGTONE_TYPE";
	
	/**
	 * Bundle keys used only by onSaveInstanceState and onCreate to carry track-info and status
	 * state across recreation.
	 */
	private static final String STATE_GET_TRACK_INFO_ITEM              = "GettingTrackInfo";
	private static final String STATE_GET_TRACK_INFO_SHOUTCAST         = "TrackInfoShoutcast";
	private static final String STATE_SHOWING_TRACK_INFO               = "ShowingTrackInfo";
	private static final String STATE_GET_TRACK_INFO_TITLE             = "TrackInfoTitle";
	private static final String STATE_GET_TRACK_INFO_ALBUM             = "TrackInfoAlbum";
	private static final String STATE_GET_TRACK_INFO_ARTIST            = "TrackInfoArtist";
	private static final String STATE_GET_TRACK_INFO_YEAR              = "TrackInfoYear";
	private static final String STATE_GET_TRACK_INFO_DESCRIPTION       = "TrackInfoDescription";
	private static final String STATE_GET_TRACK_INFO_SCROLL_Y          = "TrackInfoScrollY";
	private static final String STATE_LAST_BAD_HTML                    = "LastBad7Html";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION              = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE           = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT                      = "StatusText";
	
	/**
	 * Player broadcasts handled by AudioServiceReceiver, which ignores them unless the player
	 * holds this screen's playlist.
	 */
	private static final String AUDIO_BROADCAST_PREFIX    = "com.mivorio.dev94720.app323790.broadcast";
	
	private static final String AUDIO_BROADCAST_POSITION_CHANGED             = AUDIO_BROADCAST_PREFIX + ".POSITION_CHANGED";
	private static final String AUDIO_BROADCAST_STATE_CHANGED                = AUDIO_BROADCAST_PREFIX + ".STATE_CHANGED";
	private static final String AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED     = AUDIO_BROADCAST_PREFIX + ".NOW_PLAYING_TEXT_CHANGED";
	private static final String AUDIO_BROADCAST_TRACK_CHANGED                = AUDIO_BROADCAST_PREFIX + ".TRACK_CHANGED";
	private static final String AUDIO_BROADCAST_ERROR                        = AUDIO_BROADCAST_PREFIX + ".ERROR";
	
	private static final String EXTRA_STATE               = "com.mivorio.dev94720.app323790.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE         = "com.mivorio.dev94720.app323790.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION       = "com.mivorio.dev94720.app323790.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE       = "com.mivorio.dev94720.app323790.extra.ERROR_MESSAGE";
	
	/**
	 * Ids for the managed-dialog API: showDialog creates the dialog once through onCreateDialog,
	 * and every show runs onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	
	/**
	 * Context-menu items carry the action in their group id and the playlist index in their item
	 * id; groups 1 to 3 (ringtone, notification, alarm) are handled in onContextItemSelected
	 * without named constants.
	 */
	private static final int    MENU_GROUP_SHARE                   = 4;
	private static final int    MENU_GROUP_TRACK_INFO              = 6;
	private static final int    MENU_GROUP_PLAY_AND_DOWNLOAD       = 11;
	private static final int    MENU_GROUP_DOWNLOAD                = 12;
	private static final int    MENU_GROUP_CANCEL_DOWNLOAD         = 13;
	private static final int    MENU_GROUP_STREAM                  = 14;
	private static final int    MENU_GROUP_PLAY                    = 15;
	private static final int    MENU_GROUP_PAUSE                   = 16;
	private static final int    MENU_GROUP_STOP                    = 17;
	private static final int    MENU_GROUP_REWIND                  = 18;
	private static final int    MENU_GROUP_DELETE                  = 19;
	
	/**
	 * Track-info fields are filled by showTrackInfo, read by onPrepareDialog and carried over
	 * recreation by onSaveInstanceState and onCreate.
	 */
	String                     trackInfoTitle;
	String                     trackInfoAlbum;
	String                     trackInfoArtist;
	String                     trackInfoYear;
	String                     trackInfoShoutcast;
	String                     trackInfoDescription;
	/**
	 * Inflated once in onCreateDialog and reused on every prepare; it is also read in
	 * onSaveInstanceState to capture the scroll offset.
	 */
	private View               trackInfoView;
	/**
	 * Vertical scroll of the info dialog, captured when state is saved and reapplied by a posted
	 * scrollTo when the dialog is prepared again.
	 */
	int                        trackInfoScrollY;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; controls whether
	 * onPrepareDialog fills the info view.
	 */
	boolean                    showingTrackInfo;
	
	/**
	 * Item whose info is being fetched; it must be set before showDialog(DIALOG_GET_TRACK_INFO)
	 * because onPrepareDialog reads it to choose and start the task.
	 */
	AudioItem         pendingAudioItem;
	/**
	 * Running info task; cancelled from the progress dialog's cancel and from onDestroy, and
	 * cleared by showTrackInfo when results arrive.
	 */
	TrackInfoTask     pendingTask;
	/**
	 * Stream URL whose metadata fetch last failed; it is written from the task's error callback,
	 * saved across recreation, and used to skip a second fetch for that URL.
	 */
	volatile String            lastFailedUrl;
	/**
	 * Whether the playlist comes from the playlist manager; it decides loading in onCreate, saving
	 * in onStop and ad resumption in onRestart.
	 */
	private boolean                   playlistExpandable;
	
	/**
	 * Replaced in every onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayMode      playerMode = PlayMode.STREAM;
	
	/**
	 * Extra key carrying the chosen index to Podcast7606_Episode.
	 */
	private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
	
	/**
	 * These codes serve three roles: the value stored in pendingPermissionType, the request code
	 * for the storage permission, and the key mapped to a RingtoneManager type in
	 * requestStoragePermissionAndSet and onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_STORAGE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_CODE_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_CODE_STORAGE_PERMISSION_ALARM = 3;
	
	/**
	 * Preference file where setRepeatMode stores the repeat mode as its enum name.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev94720.app323790.SoundBoardActivity";
	private static final String SHARED_PREFERENCES_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * A single toast is reused so repeated repeat-mode taps replace the text instead of queuing
	 * several toasts.
	 */
	private Toast              toast = null;
	
	private int                primaryTextColor = -536870913;
	private int                secondaryTextColor = -536870913;
	
	// Player variables
	private AudioService  player;
	/**
	 * Set in cacheConnection.onServiceConnected and cleared on disconnect and in onStop; every use
	 * checks it for null.
	 */
	private AudioCacheService   cacheService;
	/**
	 * serviceBound is true after the connection arrives; serviceBinding marks a bind in flight so
	 * onStart and playTrack do not bind twice, and onStop unbinds when either is set.
	 */
	private boolean            serviceBound = false;
	private boolean            serviceBinding = false;
	/**
	 * Same pair for the cache service: onStart binds only when neither flag is set, and reloads
	 * the cache files instead when already bound.
	 */
	private boolean            cacheBound;
	private boolean            cacheBinding;
	/**
	 * Groups 1 to 3 in onContextItemSelected act only when the matching flag is true; all three
	 * start false.
	 */
	private boolean            ringtoneAllowed = false;
	private boolean            notificationAllowed = false;
	private boolean            alarmAllowed = false;
	/**
	 * shareEnabled gates the per-item share entry and its handler; shareMenuEnabled decides
	 * whether the toolbar share item is pinned or removed.
	 */
	private boolean            shareEnabled = true;
	private boolean            shareMenuEnabled = true;
	
	// Toggles the visibility of the current time view on each run of the blink timer
	private boolean            blinkVisible = false;
	
	/**
	 * RepeatingTimer runs this Runnable; each run applies the current blinkVisible value to the
	 * time view and then inverts it, so successive runs alternate visible and invisible.
	 */
	private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The time view is looked up lazily by setCurrentTimeText, so it can still be null
			// here and the run does nothing until then.
			if(currentTimeView != null)
			{
				if(blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Wraps the play intent in a service PendingIntent handed to the cache service, which can fire
	 * it once a download ends; a fresh request code per call keeps PendingIntents for different
	 * tracks distinct, since Android matches PendingIntents without comparing extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
	}
	
	/**
	 * Builds a PLAY intent with track index, player type 2, optional playlist id and title, the
	 * manager's action prefix, and a nested PendingIntent that starts a load of the saved playlist
	 * file in the playlist manager.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		Intent playIntent = new Intent(AUDIO_SERVICE_ACTION_PLAY_DEFAULT, null, context, AudioService.class);
		playIntent.putExtra(AUDIO_SERVICE_EXTRA_TRACK_INDEX, trackIndex);
		playIntent.putExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
		
		// A null playlist simply omits the id extra.
		if(playlist != null)
			playIntent.putExtra(AUDIO_SERVICE_EXTRA_PLAYLIST_ID, playlist.id);
		
		playIntent.putExtra(AUDIO_SERVICE_EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast7606_PlaylistManager.getActionPrefix());
		
		// Null or empty titles are left out rather than sent as an empty extra.
		if((title != null) && (!title.isEmpty()))
			playIntent.putExtra(AUDIO_SERVICE_EXTRA_TITLE, title);
		
		Intent playlistLoadIntent = Podcast7606_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME_DEFAULT);
		// Each nested load PendingIntent also gets a new request code, so earlier pending load
		// intents are not overwritten.
		int playlistLoadRequestCode = RequestCodes.next();
		PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context, playlistLoadRequestCode, playlistLoadIntent, 0);
		playIntent.putExtra(AUDIO_SERVICE_EXTRA_LOAD_INTENT, playlistLoadPendingIntent);
		return playIntent;
	}
	
	boolean configurationChanging;
	
	/**
	 * Builds share text of the form "title (album, artist, date) uri" wrapped in the listening_to
	 * string; for example title "Ep1" with only an artist "Ann" gives "Ep1 (Ann) <uri>". With no
	 * title it uses the uri alone, and a null item or empty uri still goes through listening_to
	 * with an empty argument.
	 */
	private String buildItemDescription(AudioItem item)
	{
		String result = "";
		
		if(item != null)
		{
			if((item.title != null) && (item.title.length() > 0))
			{
				result = item.title;

				String album = item.album;
				String artist = item.artist;
				String timeDate = item.date;

				// Each part counts only when non-null and non-empty, so blank metadata never
				// produces empty parentheses or stray commas.
				boolean hasAlbum = ((album != null) && (album.length() > 0)) ? true : false;
				boolean hasArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
				boolean hasTimeDate = ((timeDate != null) && (timeDate.length() > 0)) ? true : false;

				if(hasAlbum || hasArtist || hasTimeDate)
				{
					result += " (";

					// Album, artist and date appear in that fixed order; the branches choose which
					// part starts the list so only later parts get a ", " prefix.
					if(hasAlbum)
					{
						result += album;
						if(hasArtist)
						{
							result += ", " + artist;
						}
						if(hasTimeDate)
						{
							// The stored date string is parsed and reformatted as an abbreviated,
							// locale-aware date such as a short month and day.
							Date date = DateParser.parse(timeDate);
							result += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(hasArtist)
					{
						result += artist;
						if(hasTimeDate)
						{
							Date date = DateParser.parse(timeDate);
							result += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(hasTimeDate)
					{
						Date date = DateParser.parse(timeDate);
						result += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					result += ")";
				}
				
				// The uri is appended after a space in every titled case, with or without the
				// parenthesised part.
				result += " " + item.uri;
			}
			else if((item.uri != null) && (item.uri.length() > 0))
			{
				result = item.uri;
			}
		}
		// listening_to is a format string taking the assembled text as its single argument.
		result = getString(R.string.listening_to, result);
		return result;
	}
	
	/**
	 * Records the request, then either applies the sound at once when storage permission is
	 * already held, or asks for it using ringtoneType as the request code so
	 * onRequestPermissionsResult can finish the job from pendingPermissionIndex.
	 */
	private void requestStoragePermissionAndSet(final int ringtoneType, final int index)
	{
		pendingPermissionType = ringtoneType;
		pendingPermissionIndex = index;
		
		// Check if the permission has been granted to write audio to external storage
		boolean hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		
		if(!hasWriteExternalStoragePermission)
		{
			// When the platform says a rationale is due, a dialog explains it first; only its
			// positive button issues the request, and negative, other buttons or cancelling clear
			// the pending fields.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch(i)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored pendingPermissionType, which still equals
							// ringtoneType because it was set at the top of this method.
							ActivityCompat.requestPermissions(Podcast7606.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
			else
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
		}
		else
		{
			// Maps the request code to the RingtoneManager type; an unknown code does nothing but
			// still clears the pending fields.
			switch(ringtoneType)
			{
			case REQUEST_CODE_STORAGE_PERMISSION_RINGTONE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_STORAGE_PERMISSION_NOTIFICATION:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_STORAGE_PERMISSION_ALARM:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared after the synchronous path so a later permission result cannot re-apply it.
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}
	
	/**
	 * Called from task callbacks and from onPrepareDialog; clearing the pending fields first marks
	 * the fetch finished, and the work is posted so the progress dialog is removed after the
	 * current dialog callback returns.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info)
	{
		pendingTask = null;
		pendingAudioItem = null;
		
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog discards the progress dialog so the next info request creates
					// and prepares a fresh one.
					removeDialog(DIALOG_GET_TRACK_INFO);

					// The reference comparison with ShoutcastMetadata.empty() treats the shared
					// empty instance as "no metadata", the same as null.
					if((info != null) && (info != ShoutcastMetadata.empty()))
					{
						String newLine = System.getProperty("line.separator");
						String title;
						// A non-empty song title is appended after two line separators, so the
						// dialog shows the item title and the current song on separate paragraphs.
						if(info.getSongTitle().length() > 0)
							title = item.title + newLine + newLine + info.getSongTitle();
						else
							title = item.title;
						
						// Status nonzero reads as online; the text lists current and unique
						// listeners, peak, maximum and bitrate, one per line.
						String offlineStatus = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newLine + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(R.string.metadata_bitrate, info.bitrate);
						
						trackInfoTitle = title;
						// The listener and bitrate block is kept only for stream items; for other
						// kinds the section stays empty and is hidden.
						trackInfoShoutcast = item.kind.isStream() ? offlineStatus : "";
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// These are always cleared here, so onPrepareDialog hides the artist, album
					// and year sections for info shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new info result always opens scrolled to the top; only a recreated dialog
					// restores a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
					
					isDifferentFromLastFailed(item.uri);
				}
			});
		}
	}
	
	/**
	 * Stores the text for onSaveInstanceState and looks the title view up lazily; when the view
	 * cannot be found the text is only stored. playTrack and onStop clear titleView so the next
	 * call looks it up again.
	 */
	private void setStatusText(String status)
	{
		statusText = status;
		if(titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		
		if(titleView != null)
			titleView.setText(status);
	}

	/**
	 * Applies the mode to the player and the playlist, persists it by enum name, and shows a toast
	 * only for a non-null, non-empty message; the menu options pass null, the repeat indicator
	 * passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if(player != null)
			player.setRepeatMode(repeatMode);

		if(playlist != null)
			playlist.repeatMode = (repeatMode);

		// commit writes synchronously, so the stored mode is on disk when this returns.
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(SHARED_PREFERENCES_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
		{
			if(toastMessage != null && toastMessage.length() > 0)
			{
				// The toast is created once with empty text and reused so a new message replaces
				// the one showing.
				if(toast == null)
					toast = Toast.makeText(Podcast7606.this, "", Toast.LENGTH_SHORT);

				if(toast != null)
				{
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Sets the playlist cursor, then needs both an adapter item at that index and a bound player;
	 * it hands the playlist to the player, starts the player's play action with the index and any
	 * saved offset, and binds when not yet bound. With no player nothing is started.
	 */
	private void playTrack(final int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);
		
		AudioItem selectedItem = null;
		// Cast without a type check: this screen only ever installs an AudioItemAdapter.
		AudioItemAdapter itemAdapter = (AudioItemAdapter) recyclerView.getAdapter();
		if(itemAdapter != null)
		{
			selectedItem = itemAdapter.getItem(index);
		}
		if(selectedItem != null && player != null)
		{
			player.setPlaylist(playlist);
			player.playerType = AUDIO_PLAYER_TYPE;
			player.setCacheTracking(true);
			String playAction = player.getPlayAction();
			Intent playIntent = new Intent(playAction, null, this, player.getClass());
			playIntent.putExtra(AUDIO_SERVICE_EXTRA_TRACK_INDEX, index);
			if(cacheService != null)
			{
				// Saved progress for the uri; a negative value means none, so a saved 0 still
				// sends an explicit seek to the start.
				int offset = cacheService.getProgress(selectedItem.uri);
				if(offset >= 0)
					playIntent.putExtra(AUDIO_SERVICE_EXTRA_SEEK_TO, offset);
			}
			// Starting the service before binding keeps it running after this activity unbinds in
			// onStop.
			startService(playIntent);
			
			// Forces setStatusText to look up the title view again on its next call.
			titleView = null;
			
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Guard chain before starting SetRingtoneService: storage mounted, playlist present, valid
	 * index, item found, not a stream, and a phone radio when the type is a ringtone; each failed
	 * step shows its own toast. The service receives the item, the playlist folder and the type.
	 */
	private void setAsSound(int index, int ringtoneType)
	{
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem item = null;
				
				if(playlist.isValidIndex(index))
					item = playlist.getItem(index);
				
				if(item != null)
				{
					if(item.kind.isStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else
					{
						// Check if we have telephony (if not, skip ringtone)
						if(!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent ringInt = new Intent(this, SetRingtoneService.class);
							ringInt.putExtra(SET_RINGTONE_EXTRA_AUDIO_ITEM, item);
							ringInt.putExtra(SET_RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
							ringInt.putExtra(SET_RINGTONE_EXTRA_RINGTONE_TYPE, ringtoneType);
							startService(ringInt);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws
	 * IllegalArgumentException, and every caller in this class passes one of the three.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String result;
		
		switch(ringtoneType)
		{
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		
		return result;
	}
	
	/**
	 * Returns the event name "podcast_event", lower-casing the prefix at run time.
	 */
	private static String getAnalyticsEvent()
	{
		return "Podcast".toLowerCase() + "_event";
	}
	
	/**
	 * Builds a base playlist from the asset path and stores it as the manager's current playlist
	 * before sending EXPAND with the resource array ids and save-after-expanding; the reply
	 * (EXPANDED or ERROR) arrives at PlaylistManagerReceiver and stops the refresh animation.
	 */
	private void loadDefaultPlaylist()
	{
		Intent expand = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND, null, getApplicationContext(), Podcast7606_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Podcast7606.this);
		expander.assetPath = PLAYLIST_ASSET_PATH;
		expander.type = Playlist.Type.MANUAL;
		expander.order = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityName = DETAIL_ACTIVITY_NAME;
		Podcast7606_PlaylistManager.setCurrentPlaylist(expander.build());
		// These keys are composed from the extra prefix at the call site rather than defined as
		// constants.
		expand.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + ".FILES_RES_ID", R.array.Podcast7606_track_files);
		expand.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + ".TITLES_RES_ID", R.array.Podcast7606_track_titles);
		expand.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID", R.array.Podcast7606_track_descriptions);
		expand.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + ".TRACK_TYPES_RES_ID", R.array.Podcast7606_track_types);
		expand.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME_DEFAULT);
		expand.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING", true);
		startService(expand);
		// If the menu is not built yet this only sets progressWhenReady, and onCreateOptionsMenu
		// starts the animation later.
		startRefreshAnimation();
	}
	
	/**
	 * Pins or removes the share item, keeps the refresh item only when needRefreshAction, and
	 * starts a deferred refresh animation now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if(shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Picks up a refresh started before the menu existed, for example during onCreate or
			// by loadDefaultPlaylist.
			if(progressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * The go-to-current-track item is visible only when the player holds this playlist and the
	 * playlist has a current index other than -1; supportInvalidateOptionsMenu after connection
	 * and playlist changes makes this run again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if(item != null)
		{
			boolean visible = false;
			if((playlist != null) && (player != null))
			{
				boolean isPlayingThisPlaylist = playlist.isSameAs(player.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if(isPlayingThisPlaylist && (currentTrack != -1))
					visible = true;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Creates the adapter on first use or feeds the current playlist and cache API to the existing
	 * one, restores the scroll row, then handles a pending auto-play once the player and playlist
	 * are both present.
	 */
	private void refreshAdapter()
	{
		if(recyclerView == null)
			return;
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItemAdapter itemAdapter;
		if(adapter == null)
		{
			// The adapter receives this activity as item-click and context-menu listener;
			// cacheService may still be null and is supplied later by cacheConnection.
			recyclerView.setAdapter(new AudioItemAdapter(this, this, this, playlist, cacheService));
		}
		else
		{
			itemAdapter = (AudioItemAdapter) adapter;
			if(itemAdapter != null)
			{
				itemAdapter.setPlaylist(playlist);
				
				if(cacheService != null)
					itemAdapter.setCacheApi(cacheService);
			}
		}
		
		// Restored after the adapter has its data so the saved row index refers to the current
		// list.
		restoreScrollPosition();
		
		if((playlist != null) && (player != null))
		{
			// An AutoPlayTrack index from the launch intent takes precedence over
			// startPlaybackPending; both are cleared whether or not playback starts.
			if(autoPlayTrack >= 0)
			{
				boolean isPlayingThisPlaylist = playlist.isSameAs(player.getPlaylist());
				// Plays only when the player is stopped, or paused on another playlist; for
				// example with autoPlayTrack 3 while the player is playing, nothing starts and the
				// request is dropped.
				if(player.isStopped() || (player.isPaused() && !isPlayingThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
				startPlaybackPending = false;
			}
			else if(startPlaybackPending)
			{
				boolean isPlayingThisPlaylist = playlist.isSameAs(player.getPlaylist());
				if(player.isStopped() || (player.isPaused() && !isPlayingThisPlaylist))
					playTrack(0);
				startPlaybackPending = false;
			}
		}
	}
	
	/**
	 * Cancels an info fetch still in flight so its callback does not post dialogs after
	 * destruction, then drops the player reference.
	 */
	@Override
	public void onDestroy()
	{
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
		
		player = null;
		super.onDestroy();
	}
	
	/**
	 * Created during construction on the main thread, so posted Runnables run on the main looper
	 * where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Returns true for items handled here; unhandled items, including the shuffle entries, fall
	 * through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		int currentTrack;
		Intent intent;
		boolean handled = false;
		
		switch(itemId)
		{
		// Opens the episode screen for the player's current track only when the player holds this
		// playlist; otherwise a "no current track" toast is shown and the item still counts as
		// handled.
		case R.id.goto_current_track:
			if((playlist != null) && (player != null))
			{
				boolean isPlayingThisPlaylist = playlist.isSameAs(player.getPlaylist());
				currentTrack = playlist.getCurrentIndex();
				if(isPlayingThisPlaylist && (currentTrack != -1))
				{
					Intent viewIntent = new Intent(this, Podcast7606_Episode.class);
					viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					viewIntent.putExtra(EXTRA_TRACK_INDEX, currentTrack);
					// The playlist is published to the manager before the episode screen starts,
					// the same hand-off onItemClick uses.
					Podcast7606_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(viewIntent);
					handled = true;
				}
			}
			if(!handled)
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		case R.id.refresh:
			// Saves the scroll row first because the expansion replaces the playlist and
			// refreshAdapter restores the row afterwards.
			saveScrollPosition();
			loadDefaultPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if(player != null)
			{
				startService(new Intent(player.getStopAction(), null, this, player.getClass()));
			}
			handled = true;
			break;
		case R.id.shuffle_mode_off:
		case R.id.shuffle_mode_on:
			break;
		case R.id.repeat_mode_off:
			// Repeat entries need a playlist; without one they return unhandled.
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		case R.id.share:
			{
				// Share text priority: the player's now-playing text (ignored when it equals
				// no_track) plus the current item uri, then this playlist's current item
				// description, then the app name; for example now-playing "Ep1" gives
				// listening_to("Ep1") followed by a space and the uri.
				String description = "";
				if((player != null) && player.hasNowPlaying())
				{
					String isPlaying = player.getNowPlayingText();
					if((isPlaying != null) && (isPlaying.length() > 0) && (!isPlaying.equals(getString(R.string.no_track))))
					{
						description = getString(R.string.listening_to, isPlaying);
					}
					AudioItem audioItem = player.getCurrentItem();
					if(audioItem != null)
					{
						if(description.length() > 0)
							description += " ";
						description += audioItem.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					description = buildItemDescription(playlist.getCurrentItem());
				}
				if(description.length() == 0)
				{
					description = getString(R.string.listening_to, AppConfig.getAppName(this, accentSwatch));
				}
				// Plain-text ACTION_SEND started directly without a chooser.
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(share);
				handled = true;
			}
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the scroll row and playlist state on every pause so a later create or refresh can
	 * restore them.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveScrollPosition();
		
		// Reset here; onRetainCustomNonConfigurationInstance sets it to true when the activity is
		// being recreated for a configuration change.
		configurationChanging = false;
	}
	
	/**
	 * Runs once per id until removeDialog; the info dialog keeps its inflated view in
	 * trackInfoView for onPrepareDialog, and both of its close paths clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch(id)
		{
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder trackInfoDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
			
			trackInfoDialogBuilder.setTitle(R.string.track_info_dialog_title);
			dialog = trackInfoDialogBuilder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int button)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface trackInfoDialog)
				{
					showingTrackInfo = false;
				}
			}).create();
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
			dialog = trackInfoProgressDialog;
			
			trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
			
			trackInfoProgressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running task and discards the dialog;
			// with no task pending the cancel only dismisses it.
			trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface trackInfoDialog)
				{
					if(pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingAudioItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Runs before each show: for the info dialog it fills each section from the track-info fields,
	 * and for the progress dialog it starts the fetch for pendingAudioItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch(id)
		{
		case DIALOG_TRACK_INFO:
			// Sections are filled only while info is meant to be shown; each optional section
			// hides its heading, rule and text with GONE when its value is null or empty.
			if(showingTrackInfo && (trackInfoView != null))
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleTextView != null)
				{
					String title;
					// A missing title still shows a placeholder, so the title row is never blank.
					if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						title = trackInfoTitle;
					else
						title = getString(R.string.track_has_no_title);
					titleTextView.setText(title);
				}

				View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if(artistHeadingTextView != null)
						artistHeadingTextView.setVisibility(View.VISIBLE);
					
					if(artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					
					if(artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeadingTextView != null)
						artistHeadingTextView.setVisibility(View.GONE);
					
					if(artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					
					if(artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if(albumHeadingTextView != null)
						albumHeadingTextView.setVisibility(View.VISIBLE);
					
					if(albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					
					if(albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeadingTextView != null)
						albumHeadingTextView.setVisibility(View.GONE);
					
					if(albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					
					if(albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if(yearHeadingTextView != null)
						yearHeadingTextView.setVisibility(View.VISIBLE);
					
					if(yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					
					if(yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeadingTextView != null)
						yearHeadingTextView.setVisibility(View.GONE);
					
					if(yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					
					if(yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				
				View shoutcastMetadataHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastMetadataLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastMetadataTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if(shoutcastMetadataHeadingTextView != null)
						shoutcastMetadataHeadingTextView.setVisibility(View.VISIBLE);
					
					if(shoutcastMetadataLineView != null)
						shoutcastMetadataLineView.setVisibility(View.VISIBLE);
					
					if(shoutcastMetadataTextView != null)
					{
						shoutcastMetadataTextView.setText(trackInfoShoutcast);
						shoutcastMetadataTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastMetadataHeadingTextView != null)
						shoutcastMetadataHeadingTextView.setVisibility(View.GONE);
					
					if(shoutcastMetadataLineView != null)
						shoutcastMetadataLineView.setVisibility(View.GONE);
					
					if(shoutcastMetadataTextView != null)
						shoutcastMetadataTextView.setVisibility(View.GONE);
				}
				
				View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if(descriptionHeadingTextView != null)
						descriptionHeadingTextView.setVisibility(View.VISIBLE);
					
					if(descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					
					if(descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// scrollTo is posted because the new text has not been laid out yet, and
						// scrolling before layout would be clamped to the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if(scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if(descriptionHeadingTextView != null)
						descriptionHeadingTextView.setVisibility(View.GONE);
					
					if(descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					
					if(descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GET_TRACK_INFO:
			// With no pending item, for example after recreation without one, the progress dialog
			// is removed in a post instead of waiting forever.
			if(pendingAudioItem != null)
			{
				final AudioItem item = pendingAudioItem;
				// Streams use a metadata task; its error records the URL so the next request for
				// the same stream shows basic info without another network attempt.
				if(item.kind.isStream())
				{
					// Don't get track info twice for a stream that already failed
					if(isDifferentFromLastFailed(item.uri))
					{
						pendingAudioItem = item;
						ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(ShoutcastMetadata trackInfo)
							{
								showTrackInfo(item, trackInfo);
							}
							
							@Override
							public void onError()
							{
								lastFailedUrl = item.uri;
								showTrackInfo(item, ShoutcastMetadata.empty());
							}
						});
						pendingTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					}
					else
					{
						// Just show basic information if there was already a failure retrieving it
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
					// Leaves the switch so streams never reach the asset or URL tasks below.
					break;
				}
				
				pendingAudioItem = item;
				// Shared callback for asset and URL tasks; unlike the stream path, failures here
				// do not update lastFailedUrl.
				final TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(ShoutcastMetadata trackInfo)
					{
						showTrackInfo(item, trackInfo);
					}
					
					@Override
					public void onError()
					{
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				};
				// Asset items are opened as "folder/uri" when the playlist has a non-empty folder,
				// else by uri alone; for example folder "audio" and uri "a.mp3" open
				// "audio/a.mp3".
				if(item.isAsset())
				{
					AssetTrackInfoTask assetHtmlTask = new AssetTrackInfoTask(callback);
					pendingTask = assetHtmlTask;
					try
					{
						String data = item.uri;
						String folder = playlist.folder;
						String fileName;
						if((folder != null) && (!"".equals(folder)))
							fileName = folder + "/" + data;
						else
							fileName = data;
						// openFd throws IOException when the asset is missing or stored
						// compressed; the catch then falls back to basic info through a posted
						// showTrackInfo.
						assetHtmlTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
					}
					catch(IOException e)
					{
						e.printStackTrace();
						pendingTask = null;
						pendingAudioItem = null;
						if(handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(item, ShoutcastMetadata.empty());
								}
							});
						}
					}
				}
				else
				{
					// Remote non-stream items are fetched by URL with the same callback.
					UrlTrackInfoTask trackInfoTask = new UrlTrackInfoTask(callback);
					pendingTask = trackInfoTask;
					trackInfoTask.execute(new String[] { item.uri });
				}
			}
			else if(handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				});
			}
			break;
		}
	}
	
	/**
	 * A null URL counts as not different, so no fetch starts for it; while lastFailedUrl is null
	 * every non-null URL counts as different.
	 */
	private boolean isDifferentFromLastFailed(String url)
	{
		return (url != null) && (!url.equals(lastFailedUrl));
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast7606_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Keeps the last non-negative color reported by the base class; -1 from the callback means no
	 * color and leaves the previous value.
	 */
	private int toolbarColor;
	
	@Override
	protected void onToolbarSwatchReady(int color, int swatch)
	{
		if(color != -1)
			toolbarColor = color;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the fixed style key "material".
		return navigationHelper.isParentReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Ads are resumed on restart only for expandable playlists.
		if(playlistExpandable)
			ActivityHelper.resumeAds();
	}
	
	/**
	 * Reads the row saved under "listIndex" in this activity's own preferences, defaulting to the
	 * top row 0.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}
	
	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
	 * playlist's player-state name and current index when a playlist exists.
	 */
	private void saveScrollPosition()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
					if(playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Self-rescheduling updater: each run copies the player position into the seek bar and time
	 * label, then posts itself again one second later only while the player is playing, so it
	 * stops by itself on pause or stop.
	 */
	private Runnable progressUpdater =
			new Runnable()
			{
				@Override
				public void run()
				{
					if(player != null)
					{
						if(seekBar != null)
						{
							int position = player.getCurrentPosition();
							
							// -1 means no position; the bar gets -1 and the label shows 0:00.
							if(position != -1)
							{
								seekBar.setProgress(position);
								setCurrentTimeText(FormatUtils.formatDuration(position));
							}
							else
							{
								seekBar.setProgress(position);
								setCurrentTimeText("0:00");
							}
							if(player.isPlaying())
							{
								seekBar.postDelayed(progressUpdater, 1000L);
							}
						}
					}
				}
			};
	
	/**
	 * Looks the time view up lazily and silently skips the update when the layout has none.
	 */
	private void setCurrentTimeText(String time)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		
		if(currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	/**
	 * With the menu item present, its action view becomes the progress layout; otherwise the
	 * request is remembered in progressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.podcast_refresh_progress);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}
	
	/**
	 * Restores the normal refresh icon and also drops any deferred start, so a stop before the
	 * menu exists cancels the pending animation.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}
	
	private Playlist.Order getPlayOrder()
	{
		// The fallback chain below applies only when this starting value is null; it would then
		// prefer the playlist's order, then the player's, then SEQUENTIAL.
		Playlist.Order playOrder = Playlist.Order.SEQUENTIAL;
		if(playOrder == null)
		{
			if(playlist != null)
				playOrder = playlist.order;
			else if(player != null)
				playOrder = player.getOrder();
			else
				playOrder = Playlist.Order.SEQUENTIAL;
		}
		return playOrder;
	}
	
	/**
	 * Publishes the current playlist to the manager first, then asks it to save under the shared
	 * file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(PLAYLIST_MANAGER_ACTION_SAVE, null, this, Podcast7606_PlaylistManager.class);
		saveIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME_DEFAULT);
		
		Podcast7606_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(saveIntent);
	}
	
	/**
	 * Saves the pending item, failed URL, track-info texts and flags; the scroll offset is read
	 * from the live dialog view only while info is showing, otherwise the previously stored value
	 * is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		
		if(pendingAudioItem != null)
			state.putParcelable(STATE_GET_TRACK_INFO_ITEM, pendingAudioItem);
		
		state.putString(STATE_LAST_BAD_HTML, lastFailedUrl);
		state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if(showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(STATE_GET_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		state.putString(STATE_GET_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(STATE_GET_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(STATE_GET_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(STATE_GET_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(STATE_GET_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(STATE_GET_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		state.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(STATE_STATUS_TEXT, statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		configurationChanging = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Play, pause and stop send the player's own actions; prev and next go to the player only when
	 * it holds this playlist, and otherwise just move this list's cursor and redraw.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int viewId = view.getId();
			Intent intent;

			if(viewId == R.id.play)
			{
				if(player != null)
				{
					player.setPlaylist(playlist);
					player.playerType = AUDIO_PLAYER_TYPE;
					intent = new Intent(player.getPlayAction(), null, this, player.getClass());
					// Plays the playlist's current index, or index 0 without a playlist.
					intent.putExtra(AUDIO_SERVICE_EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
					startService(intent);
					
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if(viewId == R.id.pause)
			{
				if(player != null)
				{
					intent = new Intent(player.getPauseAction(), null, this, player.getClass());
					startService(intent);
				}
			}
			else if(viewId == R.id.stop)
			{
				if(player != null)
				{
					intent = new Intent(player.getStopAction(), null, this, player.getClass());
					startService(intent);
				}
			}
			else if(viewId == R.id.prev)
			{
				if(isPlayingThisPlaylist())
				{
					intent = new Intent(player.getPreviousAction(), null, this, player.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					// Moves only the local cursor, so the adapter is redrawn to show the new
					// current row.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(viewId == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					intent = new Intent(player.getNextAction(), null, this, player.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(viewId == R.id.indicator_shuffle)
			{
				if(getPlayOrder() == Playlist.Order.SEQUENTIAL)
				{
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if(viewId == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each step; without a
				// playlist the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				switch(repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Stores the pending request, then explains why the system write-settings screen is needed;
	 * the positive button opens that screen for this package with request code 50, which
	 * onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(final int type, final int position)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = position;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				switch(i)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent requestWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					requestWriteSettingsIntent.setData(Uri.parse("package:com.mivorio.dev94720.app323790"));
					startActivityForResult(requestWriteSettingsIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		});
	}
	
	/**
	 * Below API 23 this permission is granted at install, so only newer platforms need
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			allowed = Settings.System.canWrite(this);
		else
			allowed = true;
		return allowed;
	}
	
	/**
	 * A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE blocks setting
	 * a ringtone.
	 */
	private boolean hasPhoneRadio()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * The same click listener serves both buttons and distinguishes them by the button constant it
	 * receives.
	 */
	private void showPermissionDialog(String permissionRequest, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder permissionDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		permissionDialogBuilder.setMessage(permissionRequest).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	/**
	 * Request 50 returns from the write-settings screen; if writing is now allowed the stored
	 * storage-permission request continues, otherwise the pending values are dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case 50:
		{
			if(canWriteSettings())
			{
				if(pendingPermissionType != -1 && pendingPermissionIndex != -1)
					requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionIndex);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
			break;
		}
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * An empty grantResults means the request was interrupted, so nothing is applied; the pending
	 * fields are cleared after every result, once setAsSound has read the index.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
		case REQUEST_CODE_STORAGE_PERMISSION_RINGTONE:
		{
			if(grantResults.length > 0)
			{
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_CODE_STORAGE_PERMISSION_NOTIFICATION:
		{
			if(grantResults.length > 0)
			{
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_CODE_STORAGE_PERMISSION_ALARM:
		{
			if(grantResults.length > 0)
			{
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Negative indices are ignored; the episode screen opens for the index after any interstitial,
	 * with the playlist published to the manager beforehand.
	 */
	@Override
	public void onItemClick(int index)
	{
		if(index < 0)
			return;
		
		Intent intent = new Intent(this,  Podcast7606_Episode.class);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		intent.putExtra(EXTRA_TRACK_INDEX, index);
		
		Podcast7606_PlaylistManager.setCurrentPlaylist(playlist);
		
		ActivityStarter interstitialTask = new ActivityStarter(Podcast7606.this, intent);
		ActivityHelper.startAfterInterstitial(Podcast7606.this, interstitialTask);
	}
	
	/**
	 * Builds the per-item menu with the index as item id and the action as group: remote items not
	 * yet downloaded get download, stream and transport entries; local or downloaded items get
	 * play, transport and delete. Track info and share are added for every valid index, and
	 * without the cache service only those two appear.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		if(playlist != null && playlist.isValidIndex(index) == true)
		{
			AudioItem item = playlist.getItem(index);
			// Set header
			if(item != null)
				contextMenu.setHeaderTitle(item.title);
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if(cacheService != null)
			{
				boolean showPlaybackMenu;

				if((item != null) && (item.isRemote()) && (!item.isLocalFile()) && !(cacheService.isDownloaded(item.uri)))
				{
					if(downloadMenuEnabled)
					{
						String audioUri = item.uri;

						// Downloading is offered unless the item is already queued, downloading,
						// downloaded or playing; "download and play" is also left out while it is
						// streaming.
						boolean needDownload = false;
						if(cacheService != null)
						{
							needDownload = true;
							CacheItem.Status status = cacheService.getState(audioUri);
							if((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING) || (status == CacheItem.Status.DOWNLOADED) || (status == CacheItem.Status.PLAYING))
								needDownload = false;
						}
						if(needDownload)
						{
							if(cacheService.getState(item.uri) != CacheItem.Status.STREAMING)
								contextMenu.add(MENU_GROUP_PLAY_AND_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
							contextMenu.add(MENU_GROUP_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					String audioUri = item.uri;
					boolean downloading = false;
					if(cacheService != null)
					{
						CacheItem.Status status = cacheService.getState(audioUri);
						if(status == CacheItem.Status.DOWNLOADING)
							downloading = true;
					}
					if(downloading)
					{
						contextMenu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
					String fullUri = item.uri;
					// Stream
					boolean needToStream = false;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					if(cacheService != null)
					{
						needToStream = true;
						CacheItem.Status status = cacheService.getState(fullUri);
						if((status == CacheItem.Status.STREAMING) || (status == CacheItem.Status.DOWNLOADING) || (status == CacheItem.Status.DOWNLOADED) || (status == CacheItem.Status.PLAYING))
							needToStream = false;
					}

					if(needToStream)
						contextMenu.add(MENU_GROUP_STREAM, index, Menu.NONE, R.string.audio_context_menu_stream);

					// Transport entries apply only to the current item of the playlist the player
					// holds.
					showPlaybackMenu = (player != null && playlist.isSameAs(player.getPlaylist())) && playlist.isCurrent(index);

					// Pause
					if(showPlaybackMenu && player.isPlaying())
						contextMenu.add(MENU_GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);

					// Stop & rewind (for paused or playing)
					if(showPlaybackMenu && (player.isPlaying() || player.isPaused()))
					{
						contextMenu.add(MENU_GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);

						// Rewind appears for the live track only with a position past 0; for other
						// items it depends on saved cache progress above 0.
						if(player != null && player.getCurrentPosition() > 0)
							contextMenu.add(MENU_GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					else if(cacheService.getProgress(item.uri) > 0)
					{
						contextMenu.add(MENU_GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					showPlaybackMenu = (player != null && playlist.isSameAs(player.getPlaylist())) && playlist.isCurrent(index);
					// State comes from the playlist's copy, which syncPlayerPlaylist and
					// CacheSyncTask keep aligned with the player.
					AudioService.State playerState = playlist.state;

					// Play
					if(!showPlaybackMenu || playerState != AudioService.State.Playing)
						contextMenu.add(MENU_GROUP_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);

					if(showPlaybackMenu)
					{
						// Pause
						if(playerState == AudioService.State.Playing || playerState == AudioService.State.Preparing)
							contextMenu.add(MENU_GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);

						// Stop
						if(playerState != AudioService.State.Stopped)
							contextMenu.add(MENU_GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);

						// Rewind
						if(player != null && player.getCurrentPosition() > 0)
							contextMenu.add(MENU_GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					else if(item != null && cacheService.getProgress(item.uri) > 0)
					{
						contextMenu.add(MENU_GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					if(item != null && cacheService.isDownloaded(item.uri))
					{
						contextMenu.add(MENU_GROUP_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			contextMenu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			if(shareEnabled)
				contextMenu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id carries the playlist index; -1 and unknown groups go to the base class, every
	 * group handled here returns true even when its guards prevent any action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled = false;

		boolean change = false;

		int index = menuItem.getItemId();

		if(index != -1)
		{
			int groupId = menuItem.getGroupId();
			if(groupId != MENU_GROUP_TRACK_INFO)
			{
				switch(groupId)
				{
				// Ringtone, notification and alarm first need write-settings access; without it
				// the write-settings dialog runs first and onActivityResult resumes the
				// storage-permission step.
				case 1: // Ringtone
					if(ringtoneAllowed)
					{
						if(canWriteSettings())
							requestStoragePermissionAndSet(REQUEST_CODE_STORAGE_PERMISSION_RINGTONE, index);
						else
							requestWriteSettingsPermission(REQUEST_CODE_STORAGE_PERMISSION_RINGTONE, index);
					}
					handled = true;
					break;
				case 2: // Notification
					if(notificationAllowed)
					{
						if(canWriteSettings())
							requestStoragePermissionAndSet(REQUEST_CODE_STORAGE_PERMISSION_NOTIFICATION, index);
						else
							requestWriteSettingsPermission(REQUEST_CODE_STORAGE_PERMISSION_NOTIFICATION, index);
					}
					handled = true;
					break;
				case 3: // Alarm
					if(alarmAllowed)
					{
						if(canWriteSettings())
							requestStoragePermissionAndSet(REQUEST_CODE_STORAGE_PERMISSION_ALARM, index);
						else
							requestWriteSettingsPermission(REQUEST_CODE_STORAGE_PERMISSION_ALARM, index);
					}
					handled = true;
					break;
				case MENU_GROUP_SHARE:
					if(shareEnabled)
					{
						Intent share = null;
						if(playlist != null)
						{
							AudioItem item = playlist.getItem(index);

							if(item != null)
							{
								String description = buildItemDescription(item);
								// Guards against an empty description by falling back to the
								// app-name text.
								if(description.length() == 0)
									description = getString(R.string.listening_to, AppConfig.getAppName(this, accentSwatch));

								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, description);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if(share != null)
							startActivity(share);
					}
					handled = true;
					break;
				case MENU_GROUP_PLAY_AND_DOWNLOAD:
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						// Only remote, non-stream items can be downloaded; others are silently
						// ignored.
						if(item != null && item.isRemote() && !item.kind.isStream())
						{
							int requestCode = RequestCodes.next();
							// The pending play intent lets the cache service start playback of
							// this index when the download finishes; without a bound service the
							// same request goes out as a DOWNLOAD intent with autoplay set.
							PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, item.title, requestCode);
							if(pendingIntent != null)
							{
								if(cacheService != null)
								{
									cacheService.downloadFile(item.uri, false, true, pendingIntent);
								}
								else
								{
									Intent cacheIntent = new Intent(AUDIO_CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, item.uri);
									cacheIntent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, true);
									cacheIntent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT, pendingIntent);
									startService(cacheIntent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					handled = true;
					break;
				case MENU_GROUP_DOWNLOAD:
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if(item != null && item.isRemote() && !item.kind.isStream())
						{
							if(cacheService != null)
							{
								// Plain download with no autoplay; the unbound path sends the same
								// request as an intent with AUTOPLAY false.
								cacheService.download(item.uri, false);
							}
							else
							{
								Intent downloadIntent = new Intent(AUDIO_CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, item.uri);
								downloadIntent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, false);
								startService(downloadIntent);
							}
						}
					}
					handled = true;
					break;
				case MENU_GROUP_CANCEL_DOWNLOAD:
					if(playlist != null && cacheService != null)
					{
						AudioItem item = playlist.getItem(index);
						if(item != null)
							cacheService.cancelDownload(item.uri);
					}
					handled = true;
					break;
				case MENU_GROUP_STREAM:
				case MENU_GROUP_PLAY:
					playTrack(index);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case MENU_GROUP_PAUSE:
					if(player != null && playlist != null)
					{
						boolean isPlayingThisPlaylist = playlist.isSameAs(player.getPlaylist());
						if(isPlayingThisPlaylist && playlist.isCurrent(index))
						{
							// Pause, stop and rewind act only when the chosen row is the current
							// item of the player's playlist; the player type and cache tracking
							// are reasserted before sending the action.
							player.playerType = AUDIO_PLAYER_TYPE;
							player.setCacheTracking(true);
							Intent intent = new Intent(player.getPauseAction(), null, this, player.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_STOP:
					if(player != null && playlist != null)
					{
						boolean isPlayingThisPlaylist = playlist.isSameAs(player.getPlaylist());
						if(isPlayingThisPlaylist && playlist.isCurrent(index))
						{
							player.playerType = AUDIO_PLAYER_TYPE;
							player.setCacheTracking(true);
							Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_REWIND:
					if(player != null && playlist != null)
					{
						boolean isPlayingThisPlaylist = playlist.isSameAs(player.getPlaylist());
						if(isPlayingThisPlaylist && playlist.isCurrent(index))
						{
							player.playerType = AUDIO_PLAYER_TYPE;
							player.setCacheTracking(true);
							// For the live track the player seeks to 0 and the saved progress is
							// reset; for any other row only the saved progress is reset, and
							// either way the list redraws.
							player.seekTo(0);

							if(cacheService != null)
								cacheService.setProgress(playlist.getUri(index), 0);
							change = true;
						}
						else if(cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							change = true;
						}
					}
					if(change)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					handled = true;
					break;
				case MENU_GROUP_DELETE:
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if(item != null)
						{
							if(cacheService != null)
							{
								cacheService.deleteCachedFile(item.uri);
							}
							else
							{
								Intent deleteIntent = new Intent(AUDIO_CACHE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, item.uri);
								startService(deleteIntent);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(menuItem);
					break;
				}
			}
			else
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if(item != null)
					{
						// pendingAudioItem must be set before showDialog because onPrepareDialog
						// reads it to choose and start the info task.
						pendingAudioItem = item;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				handled = true;
			}
		}
		else
			handled = super.onContextItemSelected(menuItem);

		return handled;
	}

	/**
	 * Receivers are created and registered in onStart only while null, and unregistered and nulled
	 * in onStop, so each is registered at most once per start.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver playerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Playback requests waiting for both a player and a playlist; autoPlayTrack -1 means none.
	 */
	private boolean startPlaybackPending;
	private int autoPlayTrack = -1;

	/**
	 * Reads the play mode, binds the player (the bind alone creates it), starts and binds the
	 * cache service or reloads its files when already bound, and registers the four receivers;
	 * broadcastManager is set in onCreate, which runs first.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// serviceBinding blocks a second bind while the first connection is still pending.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent startPlayerIntent = new Intent(AUDIO_SERVICE_ACTION_START, null, this, AudioService.class);
			startPlayerIntent.putExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
			bindService(startPlayerIntent, playerConnection, BIND_AUTO_CREATE);
		}

		if(!cacheBound && !cacheBinding)
		{
			cacheBinding = true;

			Intent startCacheIntent = new Intent(AUDIO_CACHE_ACTION_START, null, getApplicationContext(), AudioCacheService.class);
			startService(startCacheIntent);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds.
			bindService(startCacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if(cacheBound && cacheService != null)
		{
			cacheService.loadFile(CACHE_FILENAME_DEFAULT);
			cacheService.setCurrentFile(CACHE_FILENAME);
		}

		if(cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter(AUDIO_CACHE_BROADCAST_DOWNLOADED);
			filter.addAction(AUDIO_CACHE_BROADCAST_STATUS_CHANGE);
			filter.addAction(AUDIO_CACHE_BROADCAST_ALREADY_IN_CACHE);
			filter.addAction(AUDIO_CACHE_BROADCAST_DELETED);
			filter.addAction(AUDIO_CACHE_BROADCAST_LOADED);
			filter.addAction(AUDIO_CACHE_BROADCAST_CANCELLED);
			filter.addAction(AUDIO_CACHE_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if(playerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(AUDIO_BROADCAST_STATE_CHANGED);
			filter.addAction(AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(AUDIO_BROADCAST_POSITION_CHANGED);
			filter.addAction(AUDIO_BROADCAST_TRACK_CHANGED);
			filter.addAction(AUDIO_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playerReceiver = new AudioServiceReceiver();
			if(playerReceiver != null)
				broadcastManager.registerReceiver(playerReceiver, filter);
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(SET_RINGTONE_BROADCAST_RINGTONE_SET);
			filter.addAction(SET_RINGTONE_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
			filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
			filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	/**
	 * False for a missing service or an empty name; otherwise checks the file at the path the
	 * cache service reports.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Cancels any sync already running so only the latest run can update the list.
	 */
	private void startCacheSync()
	{
		if(loadTask != null)
			loadTask.cancel(true);
		loadTask = new CacheSyncTask();
		if(loadTask != null)
		{
			loadTask.execute();
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with storage and with the
	 * player, returning Boolean true when it changed anything so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] argumentsArray)
		{
			boolean changed = false;
			// onStop and onDestroy clear these fields on the main thread while this runs.
			final AudioCacheService cacheService = Podcast7606.this.cacheService;
			final AudioService player = Podcast7606.this.player;

			if(playlist != null && cacheService != null)
			{
				String state = Environment.getExternalStorageState();
				// A read-only mount still counts as available because the pass only checks whether
				// files exist.
				boolean readOnly = Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				final boolean externalStorageIsAvailable = (Environment.MEDIA_MOUNTED.equals(state)) || (readOnly);

				// Get current network connection state
				boolean networkAvailable = NetworkChecker.isConnected();

				if(player != null)
				{
					boolean isPlayingThisPlaylist = playlist.isSameAs(player.getPlaylist());
					// Outside this playlist the current item is AudioItem.empty(), so
					// isCurrentItem stays false for every row.
					final AudioItem currentItem = isPlayingThisPlaylist ? player.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							String audioUri = item.uri;

							final boolean isCurrentItem = AudioItem.same(item, currentItem);

							if(cacheService.contains(audioUri))
							{
								CacheItem cacheItem = cacheService.getItem(audioUri);

								// Items marked external lose that flag when storage is unavailable
								// or the file is gone.
								if(cacheItem.external) // External file
								{
									boolean exists = externalStorageIsAvailable && isCachedFilePresent(cacheItem.fileName);

									// Reset status if the external storage is not available or the file doesn't exist
									if(!exists)
									{
										cacheService.setExternal(audioUri, false);
										changed = true;
									}
								}
								else if(cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									boolean exists = externalStorageIsAvailable && isCachedFilePresent(cacheItem.fileName);

									if(exists)
										cacheService.setExternal(audioUri, true);
									else
										cacheService.setState(audioUri, CacheItem.Status.NONE);
									changed = true;
								}

								CacheItem.Status itemStatus = cacheItem.status;

								// Queued downloads are re-requested while the network is up, but
								// only for remote non-stream items.
								if(networkAvailable && itemStatus == CacheItem.Status.QUEUED)
								{
									// Request queued downloads again while the network is available
									if(item.isRemote() && !item.kind.isStream())
										cacheService.download(item.uri, false);
								}
								else if((itemStatus == CacheItem.Status.PLAYING) || (itemStatus == CacheItem.Status.STREAMING))
								{
									// A PLAYING or STREAMING status on any item that is not the
									// player's current one is stale and becomes STOPPED.
									if((!isPlayingThisPlaylist) || (!isCurrentItem))
									{
										// Reset status
										cacheService.setState(audioUri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's status mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves it as it
							// is.
							if(isPlayingThisPlaylist && isCurrentItem)
							{
								if(player.isPlaying())
								{
									if(player.isStreaming())
										cacheService.setState(audioUri, CacheItem.Status.STREAMING);
									else
										cacheService.setState(audioUri, CacheItem.Status.PLAYING);
									changed = true;
								}
								else if(player.isPaused())
								{
									cacheService.setState(audioUri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only check whether the cached files still exist
					final int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							String audioUri = item.uri;

							if(cacheService.contains(audioUri))
							{
								CacheItem cacheItem = cacheService.getItem(audioUri);

								if(cacheItem.external) // External file
								{
									boolean exists = externalStorageIsAvailable && isCachedFilePresent(cacheItem.fileName);

									if(exists)
										continue;
									else
									{
										changed = true;
										// Clear the external status
										cacheService.setExternal(audioUri, false);
									}
								}
								else if(cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									boolean exists = externalStorageIsAvailable && isCachedFilePresent(cacheItem.fileName);

									changed = true;
									// Clear the internal status and set the external status
									if(exists)
										cacheService.setExternal(audioUri, true);
									else
										cacheService.setState(audioUri, CacheItem.Status.NONE);
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list redraws only for an uncancelled run that changed something.
			if(!isCancelled() && changed)
			{
				if(recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private CacheSyncTask loadTask;

	/**
	 * Adopts the player: an empty player playlist receives this list, an equivalent one replaces
	 * this list so both share one instance, a different one is left alone; then a cache sync runs,
	 * pending auto-play is served and the menu is rebuilt.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			player = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			if((playlist != null) && (player != null))
			{
				Playlist playerPlaylist = player.getPlaylist();
				if(playerPlaylist == null || playerPlaylist.size() == 0)
				{
					player.setPlaylist(playlist);
					player.playerType = AUDIO_PLAYER_TYPE;
					player.setCacheTracking(true);
				}
				else if(playlist.isSameAs(playerPlaylist))
				{
					// Sharing the player's instance makes its current index and state visible to
					// this screen and its adapter.
					playlist = playerPlaylist;
					player.playerType = AUDIO_PLAYER_TYPE;
					player.setCacheTracking(true);

					AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(playerPlaylist);
				}

				startCacheSync();

				// Auto-play is also served from refreshAdapter; whichever of the two runs with
				// both player and playlist present consumes the request.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if(startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; the player reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Loads the default cache file first and then makes this screen's file current, the
			// same order onStart uses for an existing binding.
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.loadFile(CACHE_FILENAME_DEFAULT);
			cacheService.setCurrentFile(CACHE_FILENAME);

			// Cache tracking is re-enabled only when the player holds this playlist.
			if(player != null && playlist != null && playlist.isSameAs(player.getPlaylist()))
			{
				player.setCacheTracking(true);
			}

			AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setCacheApi(cacheService);
			}

			// Statuses may have changed while unbound, so a fresh sync runs as soon as the service
			// is back.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Clears the references and detaches the adapter so nothing calls the lost service.
			cacheBound = false;
			cacheSource = null;
			cacheService = null;

			AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setCacheApi(null);
			}
		}
	};

	private boolean isPlayingThisPlaylist()
	{
		return player != null && playlist != null && playlist.isSameAs(player.getPlaylist());
	}

	// Hands the new playlist to the player, keeping the player's current track and state when they match
	private void syncPlayerPlaylist(Playlist newPlaylist)
	{
		// Needs both a player and a new playlist; the index and state hand-off below runs only
		// when the player already has a playlist.
		if((player != null) && (newPlaylist != null))
		{
			Playlist playerPlaylist = player.getPlaylist();
			if(playerPlaylist != null)
			{
				Playlist.isDebug();
				Playlist current = playlist;
				boolean samePlaylist = true;
				// The current list matches the player's when it is the same object or all ten
				// compared fields are equal; a null current list never matches.
				if(current != playerPlaylist)
				{
					if(current != null)
					{
						if(!ObjectUtils.equal(playerPlaylist.path, current.path) || !ObjectUtils.equal(playerPlaylist.id, current.id)
								|| !ObjectUtils.equal(playerPlaylist.title, current.title) || !ObjectUtils.equal(playerPlaylist.folder, current.folder)
								|| !ObjectUtils.equal(playerPlaylist.order, current.order) || !ObjectUtils.equal(playerPlaylist.type, current.type)
								|| !ObjectUtils.equal(playerPlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(playerPlaylist.detailActivityName, current.detailActivityName)
								|| !ObjectUtils.equal(playerPlaylist.items, current.items) || !ObjectUtils.equal(playerPlaylist.name, current.name))
						{
							samePlaylist = false;
						}
					}
					else
						samePlaylist = false;
				}

				if(!samePlaylist)
				{
					// When this screen's list differs from the player's, the new list is handed
					// over only if the player considers it the same playlist; otherwise the player
					// keeps its own.
					if(!playerPlaylist.isSameAs(newPlaylist))
						return;

					int currentIndex = playerPlaylist.getCurrentIndex();
					// Keeps the player's index if it still points at the player's current item;
					// otherwise searches the new list by equals and then by uri, for example
					// finding the current track at index 6 after it moved from index 4.
					if(currentIndex == -1 || !AudioItem.same(playerPlaylist.getItem(currentIndex), player.getCurrentItem()))
					{
						AudioItem currentItem = player.getCurrentItem();
						if(currentItem != null)
						{
							currentIndex = -1;
							if(newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();
								for(int i = 0; i < size; i++)
								{
									if(currentItem.equals(newPlaylist.items.get(i)))
									{
										currentIndex = i;
										break;
									}
								}
							}
							if(currentIndex == -1)
								currentIndex = newPlaylist.indexOf(currentItem.uri);
						}
						else
							currentIndex = -1;
					}
					// Only a valid index is applied; -1 leaves the new list's own current index.
					if(newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// The player's state is copied onto the new list so row rendering and context
				// menus match it.
				newPlaylist.state = player.getState();
			}

			player.setPlaylist(newPlaylist);
			player.playerType = AUDIO_PLAYER_TYPE;
		}
	}

	/**
	 * Installs playlists delivered by the manager: LOADED and EXPANDED replace this list,
	 * NOT_LOADED triggers a default expansion, and an ERROR_EXPANDING status stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED.equals(action))
			{
				// Computed before the list is replaced, so it describes the old list: true when
				// the player has no playlist or holds the one shown until now.
				boolean isPlayingThisPlaylist = (player != null) && (player.getPlaylist() == null || player.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.Order order = getPlayOrder();
				Playlist currentOrDefaultPlaylist = Podcast7606_PlaylistManager.getCurrentPlaylist();
				if(currentOrDefaultPlaylist != null)
				{
					playlist = currentOrDefaultPlaylist;
					// Every delivered playlist starts with repeat OFF and the order from
					// getPlayOrder, whatever was stored with it.
					playlist.repeatMode = repeat;
					playlist.order = order;

					syncPlayerPlaylist(playlist);

					refreshAdapter();

					// A loaded playlist is saved right away; expansion does not save here.
					savePlaylist();

					if(isPlayingThisPlaylist)
					{
						player.setPlaylist(playlist);
						player.playerType = AUDIO_PLAYER_TYPE;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				// With nothing to load, the asset-based default playlist is built and expanded,
				// which answers with EXPANDED or ERROR.
				loadDefaultPlaylist();
			}
			else if(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED.equals(action))
			{
				boolean isPlayingThisPlaylist = (player != null) && (player.getPlaylist() == null || player.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.Order order = getPlayOrder();
				Playlist currentOrDefaultPlaylist = Podcast7606_PlaylistManager.getCurrentPlaylist();
				if(currentOrDefaultPlaylist != null)
				{
					playlist = currentOrDefaultPlaylist;
					playlist.repeatMode = repeat;
					playlist.order = order;

					syncPlayerPlaylist(playlist);

					refreshAdapter();

					if(isPlayingThisPlaylist)
					{
						player.setPlaylist(playlist);
						player.playerType = AUDIO_PLAYER_TYPE;
					}

					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			}
			else if(PLAYLIST_MANAGER_BROADCAST_ERROR.equals(action))
			{
				String statusText = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_STATUS);
				if(statusText != null)
				{
					// The status extra must be a LoadStatus constant name; Enum.valueOf throws
					// IllegalArgumentException for any other string.
					LoadStatus status = LoadStatus.valueOf(statusText);
					switch(status)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Player broadcasts affect this screen only while the player holds its playlist; state changes
	 * redraw the list, position changes move the seek bar and time label, errors show their
	 * message as status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
			if(!isPlayingThisPlaylist)
				return;

			if(AUDIO_BROADCAST_STATE_CHANGED.equals(action))
			{
				intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if(AUDIO_BROADCAST_POSITION_CHANGED.equals(action))
			{
				if(seekBar != null)
				{
					// A missing position extra reads as 0.
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatDuration(position));
				}
			}
			else if(AUDIO_BROADCAST_ERROR.equals(action))
			{
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

				if(errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	/**
	 * Cache broadcasts: status changes redraw the list, deletions of a uri in this playlist show a
	 * toast, a load of either of this screen's cache files resyncs and redraws, and non-empty
	 * errors are shown as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(AUDIO_CACHE_BROADCAST_STATUS_CHANGE.equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if(AUDIO_CACHE_BROADCAST_DOWNLOADED.equals(action) || AUDIO_CACHE_BROADCAST_ALREADY_IN_CACHE.equals(action))
			{
				String fromUri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);

				if(fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					playlist.indexOf(fromUri);
				}
			}
			else if(AUDIO_CACHE_BROADCAST_DELETED.equals(action))
			{
				String fromUri = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					int index = playlist.indexOf(fromUri);
					if(index != -1)
						Toast.makeText(Podcast7606.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if(AUDIO_CACHE_BROADCAST_LOADED.equals(action))
			{
				String cacheFilename = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);

				// Loads of cache files other than the two used here are ignored.
				if(cacheFilename != null && (cacheFilename.equals(CACHE_FILENAME_DEFAULT) || cacheFilename.equals(CACHE_FILENAME)))
				{
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if(AUDIO_CACHE_BROADCAST_ERROR.equals(action))
			{
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if(errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast7606.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(SET_RINGTONE_BROADCAST_RINGTONE_SET.equals(action))
			{
			}
			else if(SET_RINGTONE_BROADCAST_ERROR.equals(action))
			{
			}
		}
	}

	@Override
	public void onStop()
	{
		// Order matters: the playlist is saved, the sync task is cancelled before cacheService is
		// cleared below, the player is unbound, the adapter is detached, the cache save is
		// requested while cacheService still holds the service, and only then is the cache
		// unbound.
		super.onStop();

		// Saves only expandable playlists and skips the request while the manager is already
		// saving.
		if(playlistExpandable && !Podcast7606_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if(loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		if(serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		AudioItemAdapter itemAdapter = (AudioItemAdapter) recyclerView.getAdapter();
		if(itemAdapter != null)
		{
			itemAdapter.setCacheApi(null);
		}

		// Save cache file
		AudioCacheService.requestSaveCache(this, cacheService);

		// Runs after requestSaveCache so the save receives the live service reference before it is
		// cleared here.
		if(cacheBound || cacheBinding)
		{
			// Unbind from the audio cache service
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}

		// Receivers are unregistered on every stop and recreated in the next onStart.
		if(cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if(playerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped so the lazy lookups run again after the next start.
		titleView = null;
		seekBar = null;

		// Also clears progressWhenReady, so a refresh left running does not restart on the next
		// menu creation.
		stopRefreshAnimation();
	}

	/**
	 * Sets up the list, restores saved state, reads the auto-play extra, then chooses how to
	 * obtain the playlist: a LOAD request to the manager for expandable lists, a direct asset
	 * build otherwise, or just restoring flags when the manager is already loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Obtained before anything else because onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast7606_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// The size of the list items does not depend on the adapter contents
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once; later creations of this object keep the stored value.
		if(accentSwatch == -1)
			accentSwatch = AppConfig.getAccentSwatch(this);

		boolean restoredShowingTrackInfoState = false;

		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			restoredShowingTrackInfoState = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingAudioItem = savedInstanceState.getParcelable(STATE_GET_TRACK_INFO_ITEM);
			// A pending info fetch also counts as restored info state, which lowers the playlist
			// max age below.
			if(pendingAudioItem != null)
				restoredShowingTrackInfoState = true;
			trackInfoTitle = savedInstanceState.getString(STATE_GET_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_GET_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_GET_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_GET_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_GET_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_GET_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_GET_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

			if(statusText != null)
				setStatusText(statusText);

			progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();

		if(intent != null)
		{
			// -1 means no auto-play; a value from the launch intent is consumed by refreshAdapter
			// or onServiceConnected.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		boolean isLoading = Podcast7606_PlaylistManager.isLoading(this);

		if(!isLoading)
		{
			playlistExpandable = Playlist.isExpandable(this);

			if(playlistExpandable)
			{
				needRefreshAction = true;

				long maxAge = DEFAULT_PLAYLIST_MAX_AGE_MILLISECS;

				// While track info was showing or pending the load asks with max age 0 instead of
				// the one-day default.
				if(restoredShowingTrackInfoState || showingTrackInfo)
					maxAge = 0L;

				Intent getPlaylistIntent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, this, Podcast7606_PlaylistManager.class);
				getPlaylistIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME_DEFAULT);
				getPlaylistIntent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, maxAge);
				startService(getPlaylistIntent);
			}
			else
			{
				// Non-expandable lists are built synchronously from assets, so the adapter fills
				// without waiting for any broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetPath = PLAYLIST_ASSET_PATH;
				expander = expander.loadTracks(this);

				expander.type = Playlist.Type.MANUAL;
				expander.order = getPlayOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityName = DETAIL_ACTIVITY_NAME;

				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			if(savedInstanceState == null) // only need to restore status if not configuration changing
			{
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already in progress shows the refresh animation, deferred until the
			// menu exists.
			if(Podcast7606_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);

		ContentAdLoader.loadContentAd();

		WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Display display = windowService.getDefaultDisplay();
		// Rotation at creation; -1 means no display was available.
		if(display != null)
			displayRotation = display.getRotation();
	}

	private int displayRotation = -1;

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);

		ContentAdLoader.loadContentAd();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Supplies the audio_main layout through the base activity's setContentView() hook.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}

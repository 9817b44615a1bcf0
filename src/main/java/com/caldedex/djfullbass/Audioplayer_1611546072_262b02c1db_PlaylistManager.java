/*
 * Runs playlist work on a background worker thread: loading a playlist file, appending tracks from
 * resource arrays to the current playlist, and saving it, each reported through local broadcasts.
 * As an IntentService it handles one request at a time; onHandleIntent dispatches on the intent
 * action to loadPlaylist, savePlaylist or the inline expand code. The loaded or expanded playlist
 * is kept in a static field that expand and save read, so a successful load must come before
 * either has anything to work on. Every step records a PlaylistStatus both in a field and in
 * shared preferences, which the static isSaving, isLoading and isExpanding helpers read from other
 * components. ACTION_CANCEL is acted on in onStartCommand on the main thread, ahead of any queued
 * work.
 */
package com.caldedex.djfullbass;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611546072_262b02c1db_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.caldedex.djfullbass.Audioplayer_1611546072_262b02c1db" +
			".PlaylistManager.";

	// extras use a shorter prefix than the actions
	private static final String EXTRA_PREFIX = "com.caldedex.djfullbass.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Also used at the expand step to build a PLAYLIST_EXPANDED action that has no constant of its
	 * own, so receivers must match that literal.
	 */
	protected static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String BROADCAST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * The preferences file holds a single key whose value is the name of a PlaylistStatus
	 * constant.
	 */
	protected static final String PREFS_NAME = "com.caldedex.djfullbass.Audioplayer_1611546072_262b02c1db" +
			".PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static, so it outlives a service instance. Load and expand replace it, expand and save read
	 * it, and setCurrentPlaylist lets other code set it directly.
	 */
	private static Playlist currentPlaylist;

	protected static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * broadcastError copies this value into EXTRA_STATUS, so setStatus must run before each error
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A running save is left to finish, while a pending or running load is told to cancel.
		if (status != PlaylistStatus.SAVING && storage!=null && (storage.isPending() || storage.isRunning())) {
			storage.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
		}

		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	public Audioplayer_1611546072_262b02c1db_PlaylistManager() {
		super("Audioplayer_1611546072_262b02c1db_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist file.
	 * @param baseContext Context used to address this service
	 * @param uri Path to playlist file
	 * @return The intent.
	 */
	static Intent createLoadIntent(final Context baseContext, final String uri) {

		Intent intent = new Intent(ACTION_LOAD, null, baseContext, Audioplayer_1611546072_262b02c1db_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, uri);
		// A max age of zero disables the age check in loadPlaylist, unlike the one-day default
		// used when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Loads a playlist from the specified file.
	 * @param path Path to the playlist file
	 * @param maxAgeMillis The maximum age in milliseconds of the stored playlist; an older one is not loaded.
	 * Zero or less means no limit
	 * @return The playlist that was loaded or null on failure
	 */
	private Playlist loadPlaylist(final String path, final long maxAgeMillis) {
		Playlist playlist = null;

		storage = new Playlist.PlaylistLoader();
		try {	
			// The time is taken before loading, so the age is measured against when the request
			// started.
			long currentTimeMillis = System.currentTimeMillis();

			storage.load(this, path);

			// On cancel or failure without an exception the status is left as set by the caller,
			// and null is returned.
			if (!storage.isCancelled() && !storage.hasFailed()) {	// check not cancelled or failed
				long diffMillis = currentTimeMillis - storage.lastModified;
				// With the one-day default of 86,400,000 ms, a file modified two days ago gives a
				// diff of 172,800,000 and is STALE; a modification time in the future gives a
				// negative diff and is also STALE.
				if (maxAgeMillis <= 0L || (diffMillis >= 0L && diffMillis <= maxAgeMillis)) {

					playlist = storage.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);	// update playlist in service
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// With no stored key the result stays UNKNOWN; a stored string that is no constant name
		// makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String strStatus = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}

		return status;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving here and as loading in isLoading, so during an expand both
		// report true.
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context)==PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String uri) {

		// A null playlist or a null or empty uri skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist!=null && uri!=null && !"".equals(uri)) {

			setStatus(PlaylistStatus.SAVING);

			storage = new Playlist.PlaylistLoader(playlist);
			try {
				/*
				 * Write the playlist
				 */
				storage.save(this, uri);

				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(uri);

				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(uri, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Because the preferences copy is written before any broadcast that follows, receivers
		// that call readStatus see the new state.
		saveStatusToPrefs(PREFS_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String uri) {

		Intent savedIntent = new Intent();

		savedIntent.setAction(BROADCAST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, uri);

		broadcastManager.sendBroadcast(savedIntent);
	}

	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, which blocks only the worker thread this normally
				// runs on.
				ed.commit();
			}
		}
	}

	private void broadcastError(String uri, String playlistId) {

		Intent errorIntent = new Intent();

		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (uri!=null) {
			errorIntent.putExtra(EXTRA_FILENAME, uri);
		}

		if (playlistId!=null) {
			errorIntent.putExtra(Audioplayer_1611546072_262b02c1db_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent!=null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Read by onHandleIntent when deciding whether a load or expand was cancelled.
				cancelled = true;

				if (storage!=null) {
					storage.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
				}

				if (expander!=null) {
					expander.cancel();
				}

				// The service stops once the queue drains; onDestroy then cancels the loader and
				// expander again.
				stopSelf();
			}
		}

		// The super call still queues this intent, so ACTION_CANCEL also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent==null) {
			return;
		}

		final String action = intent.getAction();

		/*
		 * Handle the Intent by either loading, saving or expanding a playlist.
		 */
		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			/*
			 * Load
			 */
			String path = intent.getStringExtra(EXTRA_FILENAME);
			
			// The default of one day applies when the extra is absent.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (path==null || "".equals(path)) {

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(path, null);

				return;
			}

			Playlist playlist = loadPlaylist(path, maxAgeMillis);
			
			// Any cancellation takes priority over the loaded and not-loaded outcomes and is
			// reported as an error broadcast.
			if (cancelled || (storage!=null && storage.isCancelled()) || (expander!=null && expander.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(path, null);
				
				return;
			}

			// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still
			// LOADING if the loader failed without throwing.
			if (playlist==null) {

				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, path);
				broadcastManager.sendBroadcast(notLoadedIntent);

			} else {
				Intent loadedIntent = new Intent();

				loadedIntent.setAction(BROADCAST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is set before the broadcast so receivers can fetch it right
				// away.
				currentPlaylist = playlist;
				loadedIntent.putExtra(EXTRA_FILENAME, path);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				broadcastManager.sendBroadcast(loadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;
			if (playlist!=null) {

				/*
				 * Expand the playlist with the tracks from the given resource arrays.
				 */
				final String playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String uri = intent.getStringExtra(EXTRA_FILENAME);

				boolean save = false;
				// A null uri passes this test; savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(uri) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					save = true;
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);

					return;
				} else {
					Resources res = getResources();
					if (res!=null) {
						// The expander is seeded with the current playlist's arrays before
						// addTracks, so the built playlist starts from the existing tracks.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						expander.files = playlist.files;
						expander.titles = playlist.titles;
						expander.descriptions = playlist.descriptions;
						expander.trackTypes = playlist.trackTypes;

						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					} else {
						playlist = null;
					}
				}

				// Cancellation of the expander wins over a built playlist; playlistId, captured
				// before expanding, identifies the playlist in the error.
				if (expander!=null && expander.isCancelled()) {	// check not cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist!=null) {

					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);	// update playlist in service

					Intent expandedIntent = new Intent();

					expandedIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(expandedIntent);

					// Saving runs in the same request after the expanded broadcast, so the status
					// then moves to SAVING and then SAVED or ERROR_SAVING.
					if (save) {
						/*
						 * Save the expanded playlist
						 */
						savePlaylist(playlist, uri);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// Expanding needs a current playlist, so without one the error carries neither
				// file name nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if (ACTION_SAVE.equals(action)) {

			// If no playlist is current, savePlaylist moves the status straight on to
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

}

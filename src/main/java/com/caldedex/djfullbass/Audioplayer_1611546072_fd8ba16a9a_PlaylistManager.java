/*
 * Runs playlist requests one at a time on the IntentService worker thread: it loads a playlist
 * from a file, checking its age, expands the current playlist with tracks from string-array
 * resources, and saves a playlist to a file. A loaded or expanded result becomes the static
 * current playlist, which later expand and save requests read, so an expand needs a prior load or
 * setCurrentPlaylist. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so the static query methods can see progress without a service instance. Results go
 * out as local broadcasts. A cancel request is handled on the main thread in onStartCommand by
 * setting flags that the worker checks between steps.
 */
package com.caldedex.djfullbass;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This {@link IntentService} is responsible for managing playlists
 * using a worker thread and queues. It handles the following requests:
 *
 * <ul>
 * <li>{@link #ACTION_LOAD_REMOTE_PLAYLIST load} a playlist</li>
 * <li>{@link #ACTION_SAVE_PLAYLIST save} a playlist</li>
 * <li>{@link #ACTION_EXPAND_PLAYLIST expand} a playlist</li>
 * </ul>
 */
public class Audioplayer_1611546072_fd8ba16a9a_PlaylistManager extends IntentService {

    /**
     * Broadcasted when a playlist has been loaded.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.caldedex.djfullbass.Audioplayer_1611546072_fd8ba16a9a.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcasted when a playlist has not been loaded, for example
     * because it was not found or because it is stale when the
     * maximum allowed age was surpassed.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.caldedex.djfullbass.Audioplayer_1611546072_fd8ba16a9a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcasted when a playlist has been saved.
     */
    private static final String ACTION_PLAYLIST_SAVED =
            "com.caldedex.djfullbass.Audioplayer_1611546072_fd8ba16a9a.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcasted when a playlist has been expanded.
     */
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.caldedex.djfullbass.Audioplayer_1611546072_fd8ba16a9a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcasted when an error has occurred while loading, saving or expanding a playlist.
     */
    private static final String ACTION_PLAYLIST_ERROR =
            "com.caldedex.djfullbass.Audioplayer_1611546072_fd8ba16a9a.PlaylistManager.broadcast.ERROR";

    /**
     * Instructs the {@link Audioplayer_1611546072_fd8ba16a9a_PlaylistManager} to load a playlist.
     * This action can carry the filename and max age parameters.
     */
    static final String ACTION_LOAD_REMOTE_PLAYLIST =
            "com.caldedex.djfullbass.Audioplayer_1611546072_fd8ba16a9a.PlaylistManager.action.LOAD";
    /**
     * Applies only when a load intent has no EXTRA_MAX_AGE: 24 × 60 × 60 × 1000 = 86,400,000 ms. A
     * value of 0 or less turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000l; // 24 hours

    /**
     * Instructs the {@link Audioplayer_1611546072_fd8ba16a9a_PlaylistManager} to expand a playlist.
     */
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.caldedex.djfullbass.Audioplayer_1611546072_fd8ba16a9a.PlaylistManager.action.EXPAND";

    /**
     * Instructs the {@link Audioplayer_1611546072_fd8ba16a9a_PlaylistManager} to save the current playlist.
     * This action can carry a filename extra.
     */
    static final String ACTION_SAVE_PLAYLIST =
            "com.caldedex.djfullbass.Audioplayer_1611546072_fd8ba16a9a.PlaylistManager.action.SAVE";

    /**
     * Instructs the {@link Audioplayer_1611546072_fd8ba16a9a_PlaylistManager} to cancel the current operation.
     */
    static final String ACTION_CANCEL =
            "com.caldedex.djfullbass.Audioplayer_1611546072_fd8ba16a9a.PlaylistManager.action.CANCEL";

    /**
     * Shared preferences file that holds only the persisted status, under the PREF_STATUS key.
     */
    private static final String PREFS_FILENAME = "com.caldedex.djfullbass.Audioplayer_1611546072_fd8ba16a9a.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * These extra keys use a different prefix from the action strings, so getActionPrefix does not
     * match them. The four *_RES_ID extras must each name a string-array resource for an expand
     * request.
     */
    static final String EXTRA_PLAYLIST_ID = "com.caldedex.djfullbass.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.caldedex.djfullbass.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.caldedex.djfullbass.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.djfullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.djfullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.caldedex.djfullbass.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.caldedex.djfullbass.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE = "com.caldedex.djfullbass.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.caldedex.djfullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Passes a max age of 0, so a playlist loaded through this intent is accepted however old its
     * file is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.ACTION_LOAD_REMOTE_PLAYLIST,
                null, context, Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.class);
        intent.putExtra(Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_MAX_AGE, 0l);
        return intent;
    }

    /**
     * Static, so it outlives the service instance that set it. The worker thread writes it, and
     * other classes read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read and change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel request sets this, and nothing shown resets it. Once set, every later load or
     * expand on this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1611546072_fd8ba16a9a_PlaylistManager() {
        super(Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns null on a stale file, a missing file, an I/O error, a cancelled load or a failed
     * load. Only a fresh playlist is returned. With maxAge > 0, a negative age, meaning a file
     * dated in the future, also counts as stale. For example, with maxAge 86,400,000 and a file
     * modified 25 h ago, the age is 90,000,000, so the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // Read before loading, so the time spent reading the file does not count toward the
            // playlist's age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // On a cancelled or failed load, no status is set here, so the status stays at
            // LOADING, which the caller set.
            if (!(loader.isCancelled() || loader.hasFailed())) {
                final long age = now - loader.lastModified;
                if (!(maxAge <= 0 || (age >= 0 && age <= maxAge))) {
                    // The playlist is older than the allowed maximum age.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before the caller makes it current and sends the
                // loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings =
                context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            value = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, value.name()));
        }
        return value;
    }

    /**
     * Matches the start of every broadcast and action string in this class, but not the EXTRA_*
     * keys.
     */
    public static String getActionPrefix() {
        return "com.caldedex.djfullbass.Audioplayer_1611546072_fd8ba16a9a.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast
     * without touching the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field now refers to this save. onDestroy skips cancelling the loader while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the broadcasts from this instance. The preference copy feeds readStatus and
     * the is* queries.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        writeStatus(PREF_STATUS, value);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        final SharedPreferences settings =
                getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status is readable
                // through readStatus as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed. The filename and id
     * are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This query and the two after it read the persisted status, not the instance field, so they
     * work whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus state = readStatus(context);
        return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus state = readStatus(context);
        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent reaches onHandleIntent, so the broadcast
        // manager is always set before it is used.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while a playlist is being saved.
        if (status != PlaylistStatus.SAVING) {
            // Sets the state directly, so a loader that is pending or running sees itself as
            // cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_REMOTE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, the 24-hour default applies. createLoadIntent always sends 0,
                // which turns the age check off.
                final long maxAge = intent.getLongExtra(
                        Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_MAX_AGE,
                        DEFAULT_MAX_AGE_MILLISECS);

                boolean failed = false;
                // An empty or missing filename fails at once with ERROR_LOADING and goes out as an
                // error broadcast, not as a not-loaded broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    failed = true;
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over any result, so even a playlist that did load is
                    // dropped. The expander check can refer to one left over from an earlier
                    // expand request on this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        failed = true;
                    } else if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when the loader reported a failure without throwing.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(
                                Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }

                // Only the empty-filename and cancelled cases reach this point as failures. A
                // stale or missing file is reported only through the not-loaded broadcast.
                if (failed) {
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works from the current playlist. Without one, the request ends with
                // ERROR_EXPANDING and an error broadcast that has no id.
                final Playlist value = getCurrentPlaylist();
                if (value != null) {
                    final String id = value.id;

                    final int filesResId = intent.getIntExtra(
                            Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                            Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this check, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, value.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(value.id, value.title);

                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy the playlist fields that
                            // must stay the same after expanding.
                            expander.description = value.description;
                            // Without these copies, the expanded playlist would lose the
                            // original's metadata, artwork and settings.
                            expander.metadata = value.metadata;
                            expander.artwork = value.artwork;
                            expander.settings = value.settings;

                            playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // A cancel on the main thread can arrive while the expansion is being built,
                    // so the flag is checked again before the result is used.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    if (playlist != null) {
                        // AudioService is told first. Then the playlist becomes current, and only
                        // then does the expanded broadcast go out.
                        setStatus(PlaylistStatus.EXPANDED);

                        // This receives the expanded playlist, which becomes current just below.
                        AudioService.onPlaylistExpanded(playlist);

                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        expandedIntent.putExtra(
                                Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);

                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Set before the checks in savePlaylist, so a query during a save request never
                // sees the status from the previous request.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.EXTRA_FILENAME);
                final Playlist playlist = Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Method onStartCommand is responsible for this
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
     * expander that the worker is already running. stopSelf leads to onDestroy, which cancels
     * anything still pending.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, recording each
 * step's status in private shared preferences and reporting results through local broadcasts.
 * onHandleIntent dispatches on the intent action to loadPlaylist, to an expansion built from
 * string-array resources, or to savePlaylist. The latest loaded or expanded playlist is kept in a
 * static field; expand and save act on it, so a load or setCurrentPlaylist must come first. Cancel
 * intents are caught in onStartCommand on the main thread and set volatile fields that the worker
 * checks after each long step. The static helpers read the status back from preferences, so other
 * components can check progress without binding.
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

public class Audioplayer_1611546065_fdff76298b_PlaylistManager
        extends IntentService {

    /**
     * The writer (saveStatus) and the static reader (getStatus) must open the same preferences
     * file for status queries to work.
     */
    public static final String PREFS_NAME =
                       "com.caldedex.djfullbass.Audioplayer_1611546065_fdff76298b.PlaylistManager";
    public static final String PREFS_STATUS_KEY = "STATUS";

    public static final String ACTION_PREFIX =
            "com.caldedex.djfullbass.Audioplayer_1611546065_fdff76298b.PlaylistManager.";

    public static final String EXTRA_PREFIX =
            "com.caldedex.djfullbass.PlaylistManager.extra.";

    private static final String ACTION_LOAD_PLAYLIST =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND_PLAYLIST =
            ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE_PLAYLIST =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL_PLAYLIST =
            ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    /**
     * The age check applies only when this value is above zero, so zero or a negative value
     * accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Read only when the file name extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Package-visible so broadcast receivers can read these extras.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Package-visible so receivers can register for it. The expanded broadcast's action is built
     * inline in broadcastPlaylistExpanded.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Static, so it is shared by every service instance and the static accessors;
     * broadcastPlaylistLoaded and broadcastPlaylistExpanded overwrite it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only set to true here, never reset, so after a cancel, every later load or expand handled by
     * the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Passes a max age of zero so the file is accepted whatever its age; without the extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(final Context ctx, final String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx,
                Audioplayer_1611546065_fdff76298b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
     * or fails without throwing. In those last two cases the status stays LOADING, as set by
     * onHandleIntent. Example: max age 86,400,000 with lastModified 90,000,000 ms before loadTime
     * gives age 90,000,000 > max, so STALE.
     */
    private Playlist loadPlaylist(final String playlistFileName,
                                  final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel from onStartCommand or onDestroy can
        // reach it mid-load.
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before the load, so the age is measured from when loading started.
            long loadTime = System.currentTimeMillis();
            loader.load(this, playlistFileName);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = loadTime - loader.lastModified;
                // A negative age means the file's timestamp is later than the load start; that
                // counts as stale too.
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before the caller sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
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

    /**
     * Returns UNKNOWN when nothing has been stored. Values are written only via name() in
     * saveStatus, so valueOf gets back a valid enum name.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFS_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(
                        settings.getString(PREFS_STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name before touching storage. The new loader goes
     * in the shared field, but onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist,
                              final String playlistFileName) {
        if ((playlist == null) || (playlistFileName == null) || ("".equals(playlistFileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, playlistFileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Keeps the in-memory copy, used by the broadcasts, and the persisted copy, used by the static
     * queries, in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(localIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened. File name and
     * id are added only when not null.
     */
    private void broadcastError(final String fileName,
                                final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * component without a service reference.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * IntentService needs a no-argument constructor; the name labels its worker thread.
     */
    public Audioplayer_1611546065_fdff76298b_PlaylistManager() {
        super("Audioplayer_1611546065_fdff76298b_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so the broadcast helpers can use it without a null
        // check.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; loaders and expanders that are pending or running
        // are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Persisted before validation, so isLoadingOrExpanding reports true right away.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                if ((playlistFileName == null) || ("".equals(playlistFileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                final Playlist playlist =
                        loadPlaylist(playlistFileName, maxAgeMillis);
                // Checked after the load returns, so a cancel that arrives during a load that
                // succeeds is still reported as a cancelled error, not as loaded.
                if ((cancelled) ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, playlistFileName);
                } else {
                    broadcastPlaylistNotLoaded(playlistFileName);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so the static field changing during expansion does not alter
                // what is expanded.
                final Playlist myPlaylist = currentPlaylist;
                if (myPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = myPlaylist.id;
                // A missing extra gives 0, which is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null file name passes this test and the flag is read; savePlaylist then
                // rejects the null name with ERROR_SAVING.
                if (!"".equals(playlistFileName)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, myPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before the build so onStartCommand or onDestroy can
                        // cancel it. The metadata is copied from the current playlist.
                        expander = new Playlist.PlaylistExpander(myPlaylist.id, myPlaylist.title);
                        String[] files
                                = res.getStringArray(filesResId);
                        String[] titles
                                = res.getStringArray(titlesResId);
                        String[] desc
                                = res.getStringArray(descsResId);
                        String[] types
                                = res.getStringArray(typesResId);
                        expander.description = myPlaylist.description;
                        expander.artwork = myPlaylist.artwork;
                        expander.author = myPlaylist.author;
                        expander.link = myPlaylist.link;
                        expandedPlaylist = expander.addTracks(files, titles, desc, types).build();
                    }
                }
                // Checked after building, so a cancel during addTracks discards the result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Order matters: the status is set, AudioService is told, then the broadcast makes
                // the expanded playlist current, and only then is it saved when requested.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist is current at this moment, loaded or expanded.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist =
                        currentPlaylist;
                final String playlistFileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFileName);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Besides broadcasting, makes the playlist current, so receivers can fetch it through
     * getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist,
                                         final String fileName) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, fileName);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(localIntent);
        }
    }

    /**
     * The status extra tells receivers whether the cause was STALE, NOT_FOUND, ERROR_LOADING, or
     * LOADING left by a failed or cancelled loader.
     */
    private void broadcastPlaylistNotLoaded(final String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Also replaces the current playlist with the expanded one.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PREFIX +
                    "PLAYLIST_EXPANDED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(localIntent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued. Since IntentService handles intents one
     * at a time, this is the only place a cancel can reach a running load or expansion. The cancel
     * intent is still queued through super, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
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

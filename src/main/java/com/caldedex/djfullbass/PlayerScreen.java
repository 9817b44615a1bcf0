package com.caldedex.djfullbass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

/**
 * What the three player screens share. A screen lists the tracks of its playlist manager's current
 * playlist in a grid. On create it has the manager load the screen's playlist file; when there is
 * none it makes a new playlist current and has the manager expand it with the shipped catalog and
 * save it. A tap downloads and plays a track, a long press shows its info (dialog 3 while it is
 * read, then dialog 2).
 */
abstract class PlayerScreen extends Activity {

    /** The setting that holds the URL of the track server. */
    static final String PREF_TRACK_SERVER_URL = "track_server_url";
    private static final String EXTRA_PREFIX = "com.caldedex.djfullbass.PlaylistManager.extra.";
    private static final int SPAN_COUNT = 2;

    final TrackAdapter adapter = new TrackAdapter(this);
    ItemLoader itemLoader;
    private final Class<? extends Context> manager;
    private final String actionPrefix;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandCatalog();
            } else {
                adapter.setTracks(getCurrentPlaylist(), PreferenceManager.getDefaultSharedPreferences(PlayerScreen.this)
                        .getString(PREF_TRACK_SERVER_URL, getString(R.string.track_server_url)));
            }
        }
    };

    /**
     * @param manager the screen's playlist manager
     * @param actionPrefix the prefix of the manager's actions and broadcasts
     */
    PlayerScreen(Class<? extends Context> manager, String actionPrefix) {
        this.manager = manager;
        this.actionPrefix = actionPrefix;
    }

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract void onTrackClick(AudioItem item);

    abstract void onTrackLongClick(AudioItem item);

    /** The message that the last failed load stored. */
    abstract String getErrorMessage();

    /** The file of the screen's playlist in the app's private files. */
    final String getPlaylistFilename() {
        return getClass().getSimpleName() + ".json";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        list.setAdapter(adapter);
        setContentView(list);
        itemLoader = new ItemLoader(this, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PlayerScreen.this, getErrorMessage(), Toast.LENGTH_LONG).show();
            }
        });
        final IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        itemLoader.release();
        super.onDestroy();
    }

    /**
     * Makes a new playlist current and has the manager fill it with the shipped catalog and save it.
     */
    private void expandCatalog() {
        setCurrentPlaylist(new Playlist(getPlaylistFilename(), getTitle().toString()));
        startService(new Intent(actionPrefix + "action.EXPAND", null, this, manager)
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.catalog_files)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.catalog_titles)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.catalog_descriptions)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.catalog_track_types)
                .putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFilename())
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * Dialog 3 tells that the track info is being read; each screen builds dialog 2 itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The info dialog of a track, from the fields a screen has filled.
     */
    final Dialog createTrackInfoDialog(String title, String artist, String album, String genreOrYear,
                                       String comment, String url) {
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(getString(R.string.track_info, title, artist, album, genreOrYear, comment, url))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /** Plays the loaded track. */
    static void playLoadedTrack(PlayerScreen owner, AudioItem item, LoadResult result) {
        AudioService.play(result.path);
    }

    /** Removes the old info dialog, so that it is built again from the new fields. */
    static void removeTrackInfoDialog(PlayerScreen owner) {
        owner.removeDialog(2);
    }

    /** Redraws the track list. */
    static void refreshTrackList(PlayerScreen owner) {
        owner.adapter.notifyDataSetChanged();
    }
}

/*
 * Runs playlist load, expand and save requests as queued background work and reports each outcome
 * through in-app broadcasts. Each step sets a PlaylistStatus that is kept in a field and also
 * written to private shared preferences, so other components can check progress through the static
 * status helpers without a service instance. Loading reads a saved file with
 * Playlist.PlaylistLoader and can reject it when it is older than a maximum age. Expanding builds
 * a new playlist from the static current playlist and four string-array resources, and saving
 * writes the current playlist to a file. A cancel request sets a flag and tells any active loader
 * and expander to stop, while the worker checks these between steps.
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

/**
 * Requests are handled one at a time on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread, which is why the fields they share are volatile.
 */
public class Audioplayer_Main_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = 
    		"com.caldedex.djfullbass.Audioplayer_1611546071_73adbb16d6.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
    		"com.caldedex.djfullbass.Audioplayer_1611546071_73adbb16d6.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
    		"com.caldedex.djfullbass.Audioplayer_1611546071_73adbb16d6.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
    		"com.caldedex.djfullbass.Audioplayer_1611546071_73adbb16d6.PlaylistManager.action.CANCEL";

    /**
     * The same EXTRA_FILENAME key is used both in incoming requests and in the outgoing
     * broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.caldedex.djfullbass.PlaylistManager.";
    private static final String EXTRA_FILENAME = 
    		EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
    		EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    		EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
    		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered inside
     * this app's process get them.
     */
    private static final String BROADCAST_PREFIX =
    		"com.caldedex.djfullbass.Audioplayer_1611546071_73adbb16d6.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
    		BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
    		BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
    		BROADCAST_PREFIX + "ERROR";
    
    /**
     * EXTRA_STATUS carries PlaylistStatus.name() of the status at send time, and EXTRA_PLAYLIST_ID
     * carries the playlist's id.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /**
     * Sets the max age to 0, which turns off the age check in loadPlaylist so a file of any age is
     * accepted; a load intent without this extra gets the one-day default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, 
    			Audioplayer_Main_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Set only by a cancel request in onStartCommand and never reset, so within this service
     * instance it affects every later request as well.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the most recent loader used for a load or a save so that a cancel request or onDestroy
     * can reach it; expander plays the same role for expansion.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus, while readStatus reads the persisted copy
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    
    public Audioplayer_Main_PlaylistManager() {
        super("Audioplayer_1611546071_73adbb16d6_PlaylistManager");
    }

    /**
     * Broadcast loaded playlist identified by filename and makes it the current playlist.
     * 
     * @param filename
     * 			Name of the loaded playlist's saved file.
     * @param playlist
     * 			The loaded playlist.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The current playlist is replaced before the broadcast goes out, so receivers that call
    	// getCurrentPlaylist see the loaded one.
    	currentPlaylist = playlist;
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastNotLoaded(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status here is whatever loadPlaylist left behind: STALE, NOT_FOUND, ERROR_LOADING,
    	// or LOADING when the loader failed without being cancelled.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastExpanded(Playlist playlist) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	currentPlaylist = playlist;
    	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	// A null filename or playlist id is left out, so receivers must treat both extras as
    	// optional.
    	if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
    	if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Loads the playlist specified by the given filename.
     * 
     * @param filename
     * 			The filename of the saved playlist info file.
     * @param maxAgeMilliseconds
     * 			Maximum age to accept, in milliseconds, compared to last modified date; 0 or less accepts any age.
     * @return
     * 			The loaded playlist, or null if no playlist could be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	Playlist playlist = null;
    	// The new loader is stored in the field before loading starts so that a cancel arriving on
    	// the main thread can set its command.
    	this.loader = new Playlist.PlaylistLoader();
		try {
			// Taking the time before the read measures the file's age from the start of the
			// request rather than after a slow load.
			long timeBeforeLoad = System.currentTimeMillis();
    		loader.load(this, filename);
    		if (loader.isCancelled() || loader.hasFailed()) {
    			// Cancelled or failed; the status stays at LOADING.
    		} else {
    			// Example: with a max age of one day (86,400,000 ms) and a file modified
    			// 90,000,000 ms before timeBeforeLoad, the age is too large, so the status becomes
    			// STALE and null is returned; a negative age, meaning a modification time in the
    			// future, is also stale, and a max age of 0 skips the check.
    			long fileAgeMillis = timeBeforeLoad - loader.lastModified;
    			if (maxAgeMilliseconds > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMilliseconds)) {
    				setStatus(PlaylistStatus.STALE);
    			} else {
	    			// Only a fresh file is turned into a Playlist and passed to AudioService; the
	    			// static current playlist is set later by broadcastLoaded.
	    			playlist = loader.getPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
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
    
    private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename fails at once with ERROR_SAVING, and the
		// error broadcast includes the filename only when it is non-null.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
    		setStatus(PlaylistStatus.SAVING);
    		// The save reuses the loader type wrapped around the playlist and keeps it in the
    		// loader field, which is why onDestroy checks for SAVING before cancelling that
    		// loader.
    		loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
    }

    /**
     * Each status change is written with commit, which finishes before returning, so the static
     * checks elsewhere see the new value as soon as setStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus("STATUS", status);
    }
    
    /**
     * Reads the same preferences file and key that saveStatus writes, parses the stored enum name,
     * and returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(
    			"com.caldedex.djfullbass.Audioplayer_1611546071_73adbb16d6.PlaylistManager", 
				MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }
    
    private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.caldedex.djfullbass.Audioplayer_1611546071_73adbb16d6.PlaylistManager", MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Static and shared with other classes through the getter and setter; expansion and saving
     * read it, and successful loads and expansions replace it.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return PlaylistStatus.EXPANDING == readStatus(context);
    }
    
    /**
     * These checks read preferences, not the status field, so they work without a running service
     * but reflect only the last persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }
    
    public static String getPrefix() {
    	return "com.caldedex.djfullbass.Audioplayer_1611546071_73adbb16d6.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
		// A save in progress is left to complete; otherwise a running or paused loader is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
			}
		}
		// Cancel the expander if it is running or paused.
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted before the filename is checked, so the status reflects the
            // request right away.
            if (ACTION_LOAD.equals(action)) {
            	this.setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default is one day.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	if (filename == null || "".equals(filename)) {
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
                	this.broadcastError(filename, null);
            	} else {
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);

	            	// Because the expander field keeps this instance's last expander, a cancelled
	            	// earlier expansion also makes this load count as cancelled, even when the
	            	// file loaded.
	            	if (this.cancelled || (loader != null && loader.isCancelled()) || 
	            			(this.expander != null && this.expander.isCancelled())) {
	                    // Loading counts as cancelled if the service, the loader or the expander was cancelled.
	            		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	this.broadcastError(filename, null);
	            	} else if (null == playlist) {
	            		this.broadcastNotLoaded(filename);
	            	} else {
	            		this.broadcastLoaded(filename, playlist);
	            	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
		    	// EXPANDING is persisted first, even when there is no current playlist to expand.
		    	this.setStatus(PlaylistStatus.EXPANDING);

		    	final Playlist playlistToExpand = currentPlaylist;
		    	if (null != playlistToExpand) {
			        final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        final String filename = intent.getStringExtra(EXTRA_FILENAME);
			        // A save after expansion needs the extra set to true and a filename that is
			        // not empty; a null filename with the extra set still gets through here, and
			        // savePlaylist then reports ERROR_SAVING.
			        final boolean save = ("".equals(filename)) ? false :
			        	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			        Playlist playlist = null;
			        // A cancel that arrived before expansion starts ends the request here without
			        // building anything, and the return skips the checks below.
			        if (this.cancelled) {
			        	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	this.broadcastError(null, playlistToExpand.id);
			        	return;
			        } else {
			            // Start expanding the playlist.
			        	Resources resources = getResources();
			        	if (null != resources) {
		    	    		// The expander copies the template's id, title and metadata, and the
		    	    		// four arrays are passed together to addTracks.
		    	    		this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
	    	    			String[] basenames = resources.getStringArray(files_res_id);
	    	    			String[] titles = resources.getStringArray(titles_res_id);
	    	    			String[] descriptions = resources.getStringArray(descriptions_res_id);
	    	    			String[] tracktypes = resources.getStringArray(track_types_res_id);
	    	    			
	    	    			this.expander.description = playlistToExpand.description;
	    	    			this.expander.section = playlistToExpand.section;
	    	    			this.expander.category = playlistToExpand.category;
	    	    			this.expander.artist = playlistToExpand.artist;
	    	        			    	    			
	    	    			// Runs the expansion synchronously.
    	    				playlist = this.expander.addTracks(basenames, titles, descriptions, tracktypes).build();
			        	}
			        }
			        // A cancelled expander takes priority over a built playlist, so its result is
			        // discarded.
			        if ((expander != null) && expander.isCancelled()) {
			        	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	this.broadcastError(null, playlistToExpand.id);
			        } else if (null != playlist) {
			        	this.setStatus(PlaylistStatus.EXPANDED);
			        	// AudioService receives the expanded playlist, which the broadcast makes
			        	// current.
			        	AudioService.onPlaylistExpanded(playlist);
    					this.broadcastExpanded(playlist);
			        	// The save starts only after the expanded broadcast, so receivers learn of
			        	// the expansion first, and savePlaylist then sets its own statuses.
			        	if (save) {
			        		this.savePlaylist(playlist, filename);
			        	}
			        } else {
			        	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	this.broadcastError(null, playlistToExpand.id);
			        }
			    	
		    	} else {
		    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		this.broadcastError(null, null);
		    	}
            } else if (ACTION_SAVE.equals(action)) {
            	this.setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whichever playlist is current when this request is handled, not when it
            	// was sent.
            	this.savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread before the intent is queued, so it reaches
			// a request that is still running on the worker instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Cancel the loader and expander, if there are any.
		    	if (loader != null)
		    		loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
		    	if (expander != null)
		    		expander.cancel();
		    	
		    	// Stopping the service leads to onDestroy, which also cancels any running or
		    	// pending loader and expander.
		    	stopSelf();
			}
		}
		// The cancel intent still goes to super, so it is queued and later reaches the empty
		// cancel branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}

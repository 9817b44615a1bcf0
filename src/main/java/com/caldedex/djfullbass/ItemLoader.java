package com.caldedex.djfullbass;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Gets the tracks of a player screen through the {@link AudioCacheService}, which it binds: it has
 * the service download a track, or finds it in the cache, and reads a cached track's tags. Every
 * answer comes on the main thread.
 */
final class ItemLoader {

    interface LoadListener {
        void onLoaded(LoadResult result);

        /**
         * @param type -1 when the download failed, -3 when it was refused
         */
        void onError(String message, int type);
    }

    /** The cache file that the screens' downloads are recorded in. */
    static final String CACHE_FILENAME = "audio_cache.json";

    private static final String BROADCAST_PREFIX = "com.caldedex.djfullbass.AudioCache.broadcast.";
    private static final String EXTRA_PREFIX = "com.caldedex.djfullbass.extra.";

    private final Context context;
    private final Runnable onError;
    private final List<Runnable> pending = new ArrayList<>();
    private AudioCacheService service;
    private boolean bound;
    /** Set once the screen is gone: track info read after that is dropped, as its dialogs would be. */
    private boolean released;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((ServiceBinder<AudioCacheService>) binder).getService();
            final boolean loading = AudioCacheService.getCacheMap(CACHE_FILENAME) == null;
            service.setCurrentFilename(CACHE_FILENAME);
            if (loading) {
                final IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "LOADED");
                filter.addAction(BROADCAST_PREFIX + "ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(context).registerReceiver(cacheLoaded, filter);
            } else {
                runPending();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * Runs the waiting requests once the service has loaded the cache file, or could not (a load
     * error names no file).
     */
    private final BroadcastReceiver cacheLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if ((BROADCAST_PREFIX + "LOADED").equals(intent.getAction())
                    ? CACHE_FILENAME.equals(intent.getStringExtra(EXTRA_PREFIX + "FILENAME"))
                    : "".equals(intent.getStringExtra(EXTRA_PREFIX + "FILE"))) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                runPending();
            }
        }
    };

    /**
     * @param onError run after a listener has been told of an error
     */
    ItemLoader(Context context, Runnable onError) {
        this.context = context;
        this.onError = onError;
    }

    /**
     * Runs the request once the service is bound and has its cache file.
     */
    private void withService(Runnable request) {
        if (service != null && pending.isEmpty()) {
            request.run();
            return;
        }
        pending.add(request);
        if (!bound) {
            bound = context.bindService(new Intent(context, AudioCacheService.class), connection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    private void runPending() {
        while (!pending.isEmpty()) {
            pending.remove(0).run();
        }
    }

    /**
     * Unbinds the service when the screen closes. A download under way still plays its track.
     */
    void release() {
        released = true;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheLoaded);
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        service = null;
    }

    /**
     * Has the item downloaded into the cache, unless it is there already, and tells the listener
     * where the file is.
     */
    void load(final AudioItem item, final LoadListener listener) {
        withService(new Runnable() {
            @Override
            public void run() {
                final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                final BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        final boolean error = (BROADCAST_PREFIX + "ERROR").equals(intent.getAction());
                        if (!item.url.equals(intent.getStringExtra(EXTRA_PREFIX + (error ? "FILE" : "FROM_URI")))) {
                            return;
                        }
                        broadcastManager.unregisterReceiver(this);
                        if (error) {
                            final String message = intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE");
                            listener.onError(message != null ? message : context.getString(R.string.download_failed), -1);
                            onError.run();
                        } else {
                            listener.onLoaded(new LoadResult(item.url, intent.getStringExtra(EXTRA_PREFIX + "TO_PATH")));
                        }
                    }
                };
                final IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "DOWNLOADED");
                filter.addAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
                filter.addAction(BROADCAST_PREFIX + "ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastManager.registerReceiver(receiver, filter);
                if (!service.downloadFile(item.url)) {
                    broadcastManager.unregisterReceiver(receiver);
                    listener.onError(context.getString(R.string.no_network), -3);
                    onError.run();
                }
            }
        });
    }

    /**
     * Reads the tags of the item's cached file on a worker thread. The listener is told them
     * (null when the file has none); notCached runs when the item is not in the cache, failed when
     * the file can't be read.
     */
    void loadTrackInfo(final AudioItem item, final MetadataListener listener, final Runnable notCached,
                       final Runnable failed) {
        withService(new Runnable() {
            @Override
            public void run() {
                final String path = service.getFilePath(item.url);
                if (!service.isDownloaded(item.url) || !new File(path).exists()) {
                    notCached.run();
                    return;
                }
                new TrackInfoTask(listener, failed).execute(path);
            }
        });
    }

    private final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {

        private final MetadataListener listener;
        private final Runnable failed;
        private volatile boolean hasFailed;

        TrackInfoTask(MetadataListener listener, Runnable failed) {
            this.listener = listener;
            this.failed = failed;
        }

        private String tag(MediaMetadataRetriever retriever, int key) {
            final String value = retriever.extractMetadata(key);
            return (value != null) ? value : "";
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(paths[0]);
                final TrackInfo info = new TrackInfo(
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
                final boolean hasTags = (info.artist + info.album + info.genre + info.year).length() > 0;
                return hasTags ? info : null;
            } catch (RuntimeException e) {
                hasFailed = true;
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            if (released) {
                return;
            }
            if (hasFailed) {
                failed.run();
            } else {
                listener.onTrackInfo(info);
            }
        }
    }
}

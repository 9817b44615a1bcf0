/*
 * Reads a cache map from a private file on the service's worker thread, one request at a time, and
 * registers it under that file name. It then reports the outcome by local broadcast. The action is
 * the prefix plus LOADED, FILE_NOT_FOUND or ERROR, and the request's file name and merge flag go
 * along as extras.
 */
package com.caldedex.djfullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map from its file in the background and registers it with
 * {@link AudioCacheService#putCacheMap}, then broadcasts LOADED, FILE_NOT_FOUND or ERROR. Each
 * broadcast echoes the FILENAME and MERGE_AND_DELETE extras of the request.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.caldedex.djfullbass.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.caldedex.djfullbass.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.caldedex.djfullbass.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        // FileNotFoundException is a subclass of IOException, so its handler has to stay ahead of
        // the IOException one. This lets a missing file be reported apart from a malformed one,
        // which read turns into an IOException.
        try {
            AudioCacheService.putCacheMap(filename,
                    AudioCacheMap.read(this, filename, AudioCacheService.getDefaultCapacity()));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        // With this category added, a receiver's IntentFilter must list the default category to
        // match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // An absent flag is echoed as false.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

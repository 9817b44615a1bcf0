/*
 * Writes a registered cache map back to its private file on the service's worker thread, one
 * request at a time. It reports the outcome by local broadcast, whose action is the prefix plus
 * SAVED or ERROR and which carries the file name. The service stays in the foreground from
 * creation, showing the saving notification that AudioCacheUpdater also uses.
 */
package com.caldedex.djfullbass;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service that writes the cache map registered under FILENAME to that file, then
 * broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.caldedex.djfullbass.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.caldedex.djfullbass.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache's foreground helpers show while they write.
     */
    static Notification savingNotification(Context context) {
        // Built on the audio_cache channel, ongoing so the user cannot swipe it away, and without
        // a timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started in onCreate, before any intent is handled, so the service is in the foreground
        // for every write.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default: a missing registered map or a failed write both end with it, and
        // only a completed write sets SAVED.
        String result = "ERROR";
        // With no map registered nothing is written, and the file keeps its previous contents.
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This extra name matches the loader's, so one receiver can read the file name from either
        // broadcast.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

/*
 * Handles save requests on the IntentService worker thread. It first enters the foreground, then
 * writes the map AudioCacheService pooled for the name and broadcasts the outcome. enterForeground
 * is shared with AudioCacheUpdater, so both use notification id 2 on AudioCacheService's channel.
 */
package com.mivorio.dev706301.app778554;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Saves the map AudioCacheService pooled under a file name into that file of the app's files and
 * answers SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, the saver and the updater run in the foreground under a
     * notification of their own.
     */
    static void enterForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first, before any file work, so startForeground is called even when the write
        // fails.
        enterForeground(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "SAVED";
        // write is synchronized on the map, so it cannot interleave with a setter changing the
        // same map.
        try {
            AudioCacheService.getCacheMap(filename).write(this, filename);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev706301.app778554.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

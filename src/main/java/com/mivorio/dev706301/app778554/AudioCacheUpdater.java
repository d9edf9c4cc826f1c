/*
 * Marks one key as kept and DOWNLOADED under its file's name, then writes the map straight back to
 * the cache file named in the request.
 */
package com.mivorio.dev706301.app778554;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in another cache file (its pooled map when AudioCacheService holds
 * one, else the file) and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.enterForeground(this);
        String filename = intent.getStringExtra("com.mivorio.dev706301.app778554.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev706301.app778554.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A map read here is not added to the pool, and a missing file ends in ERROR
                // through FileNotFoundException.
                map = AudioCacheMap.read(this, filename);
            }
            map.setKeep(key, true);
            map.setFilePath(key, intent.getStringExtra("com.mivorio.dev706301.app778554.extra.PATH"));
            // Status is set last, so a status listener on a pooled map is told only after keep and
            // the file name are in place.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev706301.app778554.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed, so the receiver gets back the file name, key and path it
        // asked about.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

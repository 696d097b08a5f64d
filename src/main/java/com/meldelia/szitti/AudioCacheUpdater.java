/*
 * Updates a cache file in the background when a download finishes: it takes the registered map for
 * the name or reads the map from disk, marks the key, saves, and broadcasts the outcome. A
 * registered map is edited in place, so anything else holding that map sees the change at once.
 */
package com.meldelia.szitti;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.meldelia.szitti.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED):
 * marks KEY downloaded and kept at PATH in the map of AUDIO_CACHE_FILENAME, the registered one or
 * else the one in the file (a missing file starts empty), and writes it back. Broadcasts SAVED,
 * or ERROR, with every extra it was given. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.enterForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null
				|| !"com.meldelia.szitti.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.meldelia.szitti.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.meldelia.szitti.extra.KEY");
		String path = intent.getStringExtra("com.meldelia.szitti.extra.PATH");
		String result = "ERROR";
		if (filename != null && filename.length() > 0 && key != null && key.length() > 0
				&& path != null && path.length() > 0) {
			try {
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.load(this, filename);
					} catch (FileNotFoundException ex) {
						// A missing file counts as an empty map, so the first download for a new
						// cache file creates the file; an unreadable file still ends as ERROR.
						map = new AudioCacheMap(null);
					}
				}
				// The order matters: setPath clears the kept flag when the path changes, so
				// setSaved has to come after it.
				map.setPath(key, path);
				map.setSaved(key, true);
				map.setStatus(key, CacheStatus.DOWNLOADED);
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException ex) {
				result = "ERROR";
			}
		}
		Intent bIntent = new Intent("com.meldelia.szitti.AudioCacheUpdater.broadcast." + result);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent.getExtras() != null) {
			// Echoing every extra lets a receiver match the reply to its request by KEY and
			// filename.
			bIntent.putExtras(intent.getExtras());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
	}
}

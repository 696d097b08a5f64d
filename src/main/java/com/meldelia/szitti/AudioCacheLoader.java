/*
 * Loads one cache file on the IntentService's worker thread and reports the result locally:
 * AudioCacheMap.load parses the file, the map is registered in AudioCacheService, and a broadcast
 * whose action ends in the outcome lets listeners react.
 */
package com.meldelia.szitti;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's private files and registers the map
 * with AudioCacheService under that name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE as they were received.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.meldelia.szitti.extra.FILENAME");
		String result;
		// A missing or empty name is reported as ERROR without touching storage; the broadcast
		// then carries that null or empty FILENAME.
		if (filename == null || filename.length() == 0) {
			result = "ERROR";
		} else {
			try {
				AudioCacheMap map = AudioCacheMap.load(this, filename);
				AudioCacheService.registerCache(filename, map);
				result = "LOADED";
			} catch (FileNotFoundException ex) {
				result = "FILE_NOT_FOUND";
			} catch (IOException ex) {
				result = "ERROR";
			}
		}
		Intent bIntent = new Intent("com.meldelia.szitti.AudioCacheLoader.broadcast." + result);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.meldelia.szitti.extra.FILENAME", filename);
		bIntent.putExtra("com.meldelia.szitti.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.meldelia.szitti.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
	}
}

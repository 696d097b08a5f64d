/*
 * Saves a cache map already registered in AudioCacheService, on the IntentService worker thread,
 * and reports the outcome by local broadcast. It moves to the foreground in onCreate, and
 * AudioCacheUpdater calls its static enterForeground too, so both show the same notification.
 */
package com.meldelia.szitti;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME into the app's private file of
 * that name. Broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		enterForeground(this);
	}

	/**
	 * Puts a cache worker that was started with startForegroundService in the foreground.
	 */
	static void enterForeground(Service service) {
		// A service started with startForegroundService must call startForeground soon after it
		// starts, so this runs from onCreate before any intent is handled.
		service.startForeground(R.id.audio_download_notification,
				new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setShowWhen(false)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.meldelia.szitti.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// A name that isn't registered leaves the result as ERROR, and nothing is written for it.
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException ex) {
				result = "ERROR";
			}
		}
		Intent bIntent = new Intent("com.meldelia.szitti.AudioCacheSaver.broadcast." + result);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.meldelia.szitti.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
	}
}

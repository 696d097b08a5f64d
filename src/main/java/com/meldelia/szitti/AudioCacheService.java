/*
 * Runs a foreground-capable service that owns the active AudioCacheMap of downloaded audio and
 * coordinates helper services through intents and local broadcasts. Downloads go out to
 * FileDownloader, and saves, loads and cross-file updates go to AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater; their result broadcasts come back to four inner receivers, which update
 * the map and re-announce events under the AudioCache.broadcast actions. activeDownloads and
 * pendingDownloads together keep the service in the foreground while downloads are counted, and
 * when the count reaches zero the map is saved if it changed. lastChangeTime, lastSaveTime and
 * saveStartTime decide whether a save is due. A static registry of maps keyed by cache filename
 * lets loaded, saved and merged maps be found by name, and onCreate must register the receivers
 * before any result can be handled.
 */
package com.meldelia.szitti;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.meldelia.szitti.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements StatusReporter {

	/**
	 * Handles AudioCacheSaver results, but only for the file named in savingFilename, so results
	 * for any other name are dropped. Each outcome empties savingFilename, which lets startSaving
	 * accept that name again, and then starts any load held in pendingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.meldelia.szitti.AudioCacheSaver.broadcast.SAVED"
					.equals(action)) {
				String filename = intent.getStringExtra("com.meldelia.szitti.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Recording the time the save started makes isChanged false until a status
					// change arrives after that moment, so a change made while it ran is saved later.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					savingFilename = "";
					// A load held in pendingFilename starts only here, after the save has reported
					// back, and the field is then emptied.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}

				}
				return;
			}

			// A cancelled save leaves lastSaveTime unchanged, so isChanged stays true and the next
			// saveIfChanged writes the map again.
			if ("com.meldelia.szitti.AudioCacheSaver.broadcast.CANCELLED"
					.equals(action)) {
				String filename = intent.getStringExtra("com.meldelia.szitti.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}

				}
				return;
			}

			// A failed save is reported through broadcastError, whose FILE extra is empty rather
			// than the filename, and lastSaveTime is left unchanged so a later save retries.
			if ("com.meldelia.szitti.AudioCacheSaver.broadcast.ERROR"
					.equals(action)) {
				String filename = intent.getStringExtra("com.meldelia.szitti.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}

				}
				return;
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results; that service is started by the DOWNLOADED handler below
	 * to record a download into a cache file other than the current one. For a key still in
	 * pendingDownloads, each outcome removes the key and lowers activeDownloads, and the last one
	 * saves and leaves the foreground.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.meldelia.szitti.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.meldelia.szitti.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.meldelia.szitti.extra.PATH");

					// The autoplay PendingIntent fires before the bookkeeping, and a
					// CanceledException is swallowed so a dead intent does not stop the count from
					// going down.
					if (intent
							.getBooleanExtra(
									"com.meldelia.szitti.extra.AUTOPLAY",
									false)) {
						PendingIntent autoplay = intent
								.getParcelableExtra("com.meldelia.szitti.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try {
								autoplay.send();
							} catch (PendingIntent.CanceledException ex) {

							}
						}
					}

					// Only keys still pending were counted in activeDownloads; a key the
					// FileDownloader DOWNLOADED handler already removed is only re-broadcast, so
					// the counter is never lowered twice for one download.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							// The set is nulled once empty; isPending treats null as empty and
							// addPending recreates it.
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						
						activeDownloads--;
					
						// Clamping at zero keeps extra results from driving the count negative.
						// Example: count 1 drops to 0, the map is saved if changed, and
						// stopForeground(true) removes the download notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							
							stopForeground(true);
							
					
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
				return;
			}

			// A cancelled update sends no broadcast of its own and only does the pending and count
			// bookkeeping.
			if ("com.meldelia.szitti.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.meldelia.szitti.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
					
						activeDownloads--;
						
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							
							stopForeground(true);
				
						}
					}
				}
				return;
			}

			if ("com.meldelia.szitti.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.meldelia.szitti.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
					
						activeDownloads--;
						
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							
							stopForeground(true);
							
					
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra. A
	 * normal load installs the loaded map as the current one. A merge folds the map in use into
	 * the loaded one, keeps it under currentFilename, and deletes the loaded file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.meldelia.szitti.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.meldelia.szitti.extra.FILENAME");
				boolean applied = false;
				if (filename != null && filename.length() > 0) {
					// Example of a merge: current file "a", loaded file "b". The map for "b" takes
					// in the entries of the map in use, becomes this.cache and is registered under
					// "a"; file "b" is then deleted, marked not found and dropped from the
					// registry.
					if (intent.getBooleanExtra("com.meldelia.szitti.extra.MERGE_AND_DELETE", false)) {
						// merge the current cache into the loaded one and drop the loaded file
						if (!filename.equals(currentFilename)) {
							// When no map is registered under the loaded name, applied stays false
							// and no LOADED broadcast goes out.
							AudioCacheMap cache = getCache(filename);
							if (cache != null) {
								// Rewiring the listeners makes status changes and deletions on the
								// adopted map reach this service's broadcasts.
								cache.deleteListener = deleteListener;
								cache.statusListener = statusListener;
								if (cache != AudioCacheService.this.cache
										&& AudioCacheService.this.cache != null) {
									cache.mergeFrom(AudioCacheService.this.cache);
								}
								AudioCacheService.this.cache = cache;

								registerCache(currentFilename, AudioCacheService.this.cache);

								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								// The file is deleted asynchronously by DeleteFileTask, and its
								// result is ignored.
								if (file.exists()) {
									new DeleteFileTask(
											new DeleteFileTask.DeleteCallback() {
												@Override
												public void onDeleted(
														boolean succeeded) {

												}
											}).execute(path);
								}
								// The not-found flag in preferences makes isNotFound report this
								// name from now on.
								markNotFound(AudioCacheService.this,
										filename);

								if (caches != null && filename != null
										&& filename.length() > 0) {
									caches.remove(filename);
								}
								applied = true;
							}

						}
						if (applied) {
							// Stamping lastChangeTime marks the merged map as unsaved, so the next
							// saveIfChanged writes it under currentFilename.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// Only a result for the current file is applied, through setCurrentFile
						// with merging on. loadingFilename is cleared after that call, so if no
						// map is registered, the loadFile inside setCurrentFile finds the same
						// name still loading and starts nothing.
						if (filename.equals(currentFilename)) {
							setCurrentFile(filename, true);
							if (filename.equals(pendingFilename))
								pendingFilename = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						if (filename.equals(loadingFilename))
							loadingFilename = "";
					}
				}
				return;
			}

			// A cancel is acted on only for the file that is loading now.
			if ("com.meldelia.szitti.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.meldelia.szitti.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
				
					loadingFilename = "";
				}
				return;
			}

			// In merge mode a missing file is only flagged as not found; otherwise the file being
			// loaded yields an error broadcast and its loading mark is cleared.
			if ("com.meldelia.szitti.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
					.equals(action)) {
				String filename = intent.getStringExtra("com.meldelia.szitti.extra.FILENAME");
				if (intent.getBooleanExtra("com.meldelia.szitti.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}

			if ("com.meldelia.szitti.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.meldelia.szitti.extra.FILENAME");
				// A failed merge load produces no broadcast and leaves loadingFilename untouched.
				if (intent.getBooleanExtra("com.meldelia.szitti.extra.MERGE_AND_DELETE", false)) {
					// ignore
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. isCurrentFile is true when the download was stamped with
	 * the current cache filename, which download() does. Status changes apply to the map in use
	 * only for the current file or a key that map already tracks.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean isCurrentFile = false;
			String forFile = intent.getStringExtra("com.meldelia.szitti.extra.AUDIO_CACHE_FILENAME");
			if (forFile != null && forFile.equals(currentFilename)) {
				isCurrentFile = true;

			}
			if ("com.meldelia.szitti.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.meldelia.szitti.extra.FROM_URI");
				if (key != null && key.length() > 0
						&& (isCurrentFile || cache.isTracked(key))) {
					String path = intent.getStringExtra("com.meldelia.szitti.extra.TO_PATH");

					// Setting the status triggers statusListener, which stamps lastChangeTime and
					// broadcasts STATUS_CHANGE before the DOWNLOADING re-broadcast below.
					cache.setStatus(key, CacheStatus.DOWNLOADING);
				
					// download() has usually added the key already; the set ignores the duplicate.
					addPending(key);

				
					Intent bIntent = new Intent();
					bIntent.setAction("com.meldelia.szitti.AudioCache.broadcast.DOWNLOADING");
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bIntent.putExtra("com.meldelia.szitti.extra.FROM_URI",
							key);
					bIntent.putExtra("com.meldelia.szitti.extra.TO_PATH",
							path);
					broadcastManager.sendBroadcast(bIntent);
				}
			}

			// A finished download is marked saved and DOWNLOADED in the map, autoplay fires, the
			// event is re-broadcast and the download count goes down.
			if ("com.meldelia.szitti.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.meldelia.szitti.extra.FROM_URI");
				if (key != null && key.length() > 0
						&& (isCurrentFile || cache.isTracked(key))) {
					String path = intent.getStringExtra("com.meldelia.szitti.extra.TO_PATH");
					cache.setSaved(key, true);
					cache.setStatus(key, CacheStatus.DOWNLOADED);

					if (intent.getBooleanExtra("com.meldelia.szitti.extra.AUTOPLAY",
							false)) {
						PendingIntent autoplay = intent
								.getParcelableExtra("com.meldelia.szitti.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try {
								autoplay.send();
							} catch (PendingIntent.CanceledException ex) {

							}
						}
					}

					// Whether to decrement is decided before the key is removed, because isPending
					// turns false after the removal.
					boolean decrement = isCurrentFile || isPending(key);

					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
				
					broadcastDownloaded(key, path);
			
					if (decrement) {
						activeDownloads--;
						
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
					
							stopForeground(true);
							
				
						}
					}
				}

				// For a download started under another cache file, AudioCacheUpdater is started as
				// a foreground service with all of the original extras plus KEY, PATH and
				// AUDIO_CACHE_FILENAME, so that it records the result in that file.
				if (!isCurrentFile) {
					String path = intent.getStringExtra("com.meldelia.szitti.extra.TO_PATH");
					if (forFile != null && !forFile.isEmpty() && key != null
							&& !key.isEmpty() && path != null
							&& !path.isEmpty()) {
						Intent i = new Intent(
								"com.meldelia.szitti.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);

						if (intent != null)
							i.putExtras(intent.getExtras());
						i.putExtra("com.meldelia.szitti.extra.AUDIO_CACHE_FILENAME",
										forFile);
						i.putExtra(
								"com.meldelia.szitti.extra.KEY",
								key);
						i.putExtra("com.meldelia.szitti.extra.PATH",
								path);

						ContextCompat.startForegroundService(AudioCacheService.this, i);
					}
				}
				return;
			}

			// Progress only updates the notification, which shows the last path segment of
			// TO_PATH, for example "/data/audio/track.mp3" becomes "track.mp3".
			if ("com.meldelia.szitti.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.meldelia.szitti.extra.FROM_URI");
				if (key != null && key.length() > 0
						&& (isCurrentFile || cache.isTracked(key))) {
					long done = intent.getLongExtra("com.meldelia.szitti.extra.PROGRESS_BYTES",
							0L);
					long total = intent.getLongExtra("com.meldelia.szitti.extra.TOTAL_BYTES",
							0L);

					String path = intent.getStringExtra("com.meldelia.szitti.extra.TO_PATH");

					String filename = "";
					if (path != null) {
						filename = path;
						int idx = filename.lastIndexOf('/');
						if (idx < 0) {
							// With neither a slash nor a backslash in the path, the whole path is
							// shown.
							idx = filename.lastIndexOf('\\');
						}
						if (idx >= 0) {
							filename = filename.substring(idx + 1);
						}
					}
					// The shared builder is reused, so the title, icon and ongoing flag match the
					// foreground notification, and the same id replaces it in place.
					Notification n = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) total, (int) done, false)
							.build();

						notificationManager.notify(
								R.id.audio_download_notification,
								n);
					
				}

				return;
			}

			if ("com.meldelia.szitti.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.meldelia.szitti.extra.FROM_URI");
				// The CANCELLED status is set only in a map that owns the key; the count
				// bookkeeping below runs either way.
				if (key != null && key.length() > 0
						&& (isCurrentFile || cache.isTracked(key))) {
					cache.setStatus(key,
							CacheStatus.CANCELLED);
				}
				// Only downloads that were counted in activeDownloads are subtracted from it,
				// whichever cache file tracks the key now.
				if (key != null && key.length() > 0) {
					if (isCurrentFile || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
						
							stopForeground(true);
						
			
						}
					}
				}

				return;
			}

			if ("com.meldelia.szitti.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.meldelia.szitti.extra.FROM_URI");
				if (key != null && key.length() > 0
						&& (isCurrentFile || cache.isTracked(key))) {
					cache.setStatus(key, CacheStatus.ERROR);
					// The ERROR_MESSAGE extra, when present, is forwarded as the FILE extra of the
					// ERROR broadcast; otherwise an error with an empty FILE is sent.
					String file = intent.getStringExtra("com.meldelia.szitti.extra.ERROR_MESSAGE");
					if (file != null && file.length() > 0) {
						Intent bIntent = new Intent();
						bIntent.setAction("com.meldelia.szitti.AudioCache.broadcast.ERROR");
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bIntent.putExtra("com.meldelia.szitti.extra.FILE", file);
						broadcastManager.sendBroadcast(bIntent);
					} else {
						broadcastError();
					}
				}
				if (key != null && key.length() > 0) {
					if (isCurrentFile || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
						
							stopForeground(true);
						
				
						}
					}
				}

				return;
			}
		}
	}

	/**
	 * Static registry of maps keyed by cache filename, created lazily as a ConcurrentHashMap. It
	 * is shared by the static helpers and outlives any service instance.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * A null map removes the entry, and a null or empty filename is ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null)
				caches = new ConcurrentHashMap<>();
			if (cache != null) {
				caches.put(filename, cache);
			} else {
				caches.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for an unknown name, or before anything has been
	 * registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && caches != null) {
			return caches.get(filename);
		}
		return null;
	}

	/**
	 * The application context, set in onCreate, that saveCache writes through.
	 */
	private static Context appContext;

	/**
	 * Writes the map at once into the app's private file of that name.
	 */
	static void saveCache(String filename, AudioCacheMap map) {
		if (appContext != null && filename != null && filename.length() > 0 && map != null) {
			try {
				map.save(appContext, filename);
			} catch (java.io.IOException ex) {

			}
		}
	}

	/**
	 * Drops the name from the registry of loaded maps.
	 */
	static void closeCache(String filename) {
		if (caches != null && filename != null) {
			caches.remove(filename);
		}
	}

	/**
	 * filename must not be null, since its length is read directly. The flag "notfound_" plus the
	 * name is read from the private "AudioCacheService" preferences and defaults to false.
	 */
	static boolean isNotFound(Context context, String filename) {

		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	/**
	 * Sets the flag that isNotFound reads; apply writes it asynchronously, and nothing in this
	 * class clears it.
	 */
	private static void markNotFound(Context context, String filename) {

		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}

		
	}
	/**
	 * Optional extra listener that statusListener forwards every status change to when it is
	 * non-null.
	 */
	private StatusListener callback;


	/**
	 * Downloads counted since they were started and not yet finished, cancelled or failed; the
	 * service stays in the foreground while this is above zero.
	 */
	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	LocalBroadcastManager broadcastManager;
	/**
	 * Millisecond timestamps: lastChangeTime is stamped on each status change and after applied
	 * loads, saveStartTime when a save begins, and lastSaveTime takes saveStartTime when that save
	 * succeeds.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;

	/**
	 * Keys currently counted in activeDownloads; null rather than empty when none.
	 */
	private Set<String> pendingDownloads;
	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Name of the cache file that this.cache belongs to; empty until setCurrentFile runs.
	 */
	String currentFilename = "";
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Names of the load and save in flight, which guard against restarting the same one, and a
	 * load to start once the running save ends. Only pendingFilename is initialised here; onCreate
	 * empties the other two when it registers their receivers.
	 */
	private String loadingFilename,savingFilename,pendingFilename = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Given to each map this service uses, it turns a deletion result into a DELETED broadcast or
	 * an ERROR broadcast with a readable message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String path, boolean succeeded) {
			if (succeeded) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key,
						getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The initial map carries the delete listener; onCreate attaches statusListener to it.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	/**
	 * Each status change stamps lastChangeTime, so isChanged becomes true, then broadcasts
	 * STATUS_CHANGE with the enum name and the key before calling callback.
	 */
	private StatusListener statusListener = new StatusReporter.StatusListener() {

		@Override
		public void onStatusChanged(String key, CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();

			Intent bIntent = new Intent();
			bIntent.setAction("com.meldelia.szitti.AudioCache.broadcast.STATUS_CHANGE");
			bIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bIntent.putExtra("com.meldelia.szitti.extra.STATUS",
					status.name());
			bIntent.putExtra("com.meldelia.szitti.extra.FILE", key);
			broadcastManager.sendBroadcast(bIntent);

			if (callback != null) {
				callback.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * The broadcast helpers send through LocalBroadcastManager, so only receivers inside this
	 * app's process get them, and each one adds CATEGORY_DEFAULT to match filters that declare it.
	 */
	final void broadcastCancelled(String filename) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.meldelia.szitti.AudioCache.broadcast.CANCELLED");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.meldelia.szitti.extra.FILENAME",
				filename);

		broadcastManager.sendBroadcast(bIntent);
	}

	final void broadcastDeleted(String remoteUrl, String filePath) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.meldelia.szitti.AudioCache.broadcast.DELETED");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.meldelia.szitti.extra.FROM_URI", remoteUrl);
		bIntent.putExtra("com.meldelia.szitti.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(bIntent);
	}

	final void broadcastDownloaded(String remoteUrl, String filePath) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.meldelia.szitti.AudioCache.broadcast.DOWNLOADED");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.meldelia.szitti.extra.FROM_URI", remoteUrl);
		bIntent.putExtra("com.meldelia.szitti.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(bIntent);
	}

	final void broadcastError() {
		Intent bIntent = new Intent();
		bIntent.setAction("com.meldelia.szitti.AudioCache.broadcast.ERROR");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.meldelia.szitti.extra.FILE", "");
		broadcastManager.sendBroadcast(bIntent);
	}
	/**
	 * Unlike broadcastError, this carries the item URL as FILE and a text in ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String remoteUrl, String message) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.meldelia.szitti.AudioCache.broadcast.ERROR");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.meldelia.szitti.extra.ERROR_MESSAGE",
				message);
		bIntent.putExtra("com.meldelia.szitti.extra.FILE", remoteUrl);
		broadcastManager.sendBroadcast(bIntent);

	}

	final void broadcastLoaded(String filename) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.meldelia.szitti.AudioCache.broadcast.LOADED");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.meldelia.szitti.extra.FILENAME",
				filename);

		broadcastManager.sendBroadcast(bIntent);
	}

	final void broadcastSaved(String filename) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.meldelia.szitti.AudioCache.broadcast.SAVED");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.meldelia.szitti.extra.FILENAME",
				filename);

		broadcastManager.sendBroadcast(bIntent);
	}

	/**
	 * Returns false for an empty URL, no network or an item not cached. For an existing file the
	 * deletion is asynchronous, and the item is reset to unsaved and READY only on success; when
	 * the file is already gone, the reset happens at once.
	 */
	public final boolean deleteItem(String url) {
		if (cache != null && url != null && url.length() > 0) {
			if (NetworkUtils.isAvailable() && cache.isCached(url)) {
				final String path = cache.getFilePath(url);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {

						new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
							@Override
							public void onDeleted(boolean succeeded) {
								if (succeeded) {
									cache.setSaved(url, false);
									cache.setStatus(url,
											CacheStatus.READY);
									broadcastDeleted(url, path);
								} else {
									broadcastErrorMessage(
											url,
											getString(
													R.string.unable_to_delete_file,
													path));
								}
							}
						}).execute(path);

						return true;
					} else {
						cache.setSaved(url, false);
						cache.setStatus(url, CacheStatus.READY);
					}

				}
				// A cached entry with an empty path still returns true, with nothing changed.
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true at once for a URL already pending, without counting it again. The count is
	 * raised and the service goes foreground only when a download is started. Returns false for an
	 * empty URL or no network.
	 */
	public final boolean download(String url, boolean override, boolean autoPlay,
							PendingIntent autoplayAction) {
		if (isPending(url)) {
			return true;
		}
		if (cache != null && url != null && url.length() > 0) {
			// A cached item whose file still exists is set READY and announced as ALREADY_IN_CACHE
			// without downloading; if the file is missing, it is downloaded again.
			if (!override && cache.isCached(url)) {
				String path = cache.getFilePath(url);
				if (new File(path).exists()) {
					cache.setStatus(url, CacheStatus.READY);
					Intent bIntent = new Intent();
					bIntent.setAction("com.meldelia.szitti.AudioCache.broadcast.ALREADY_IN_CACHE");
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bIntent.putExtra("com.meldelia.szitti.extra.FROM_URI", url);
					bIntent.putExtra("com.meldelia.szitti.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(bIntent);
	
					return true;
				}
			}
			if (NetworkUtils.isAvailable()) {
				cache.setStatus(url,
						CacheStatus.QUEUED);

				// mkdirs makes sure the cache directory exists, and its result is ignored.
				File dir = new File(cache.getCacheDirectory());
				dir.mkdirs();

				// The generated path is stored in the map first, so TO_PATH below reads it back
				// from the map.
				String localFile = cache.generatePath(url);
				cache.setPath(url, localFile);

				Intent i = new Intent(AudioCacheService.this,
						FileDownloader.class);
				i.putExtra("com.meldelia.szitti.extra.FROM_URI",
						url);
				i.putExtra("com.meldelia.szitti.extra.TO_PATH",
						cache.getFilePath(url));
				i.putExtra("com.meldelia.szitti.extra.ACCEPT_HEADER",
						"audio/*");

				i.putExtra("com.meldelia.szitti.extra.AUTOPLAY", autoPlay);
				// Stamping currentFilename lets FileDownloaderReceiver tell later whether a result
				// belongs to the current file, even after a switch.
				i.putExtra("com.meldelia.szitti.extra.AUDIO_CACHE_FILENAME",
						currentFilename);

				i.putExtra("com.meldelia.szitti.extra.TIMESTAMP",
						System.currentTimeMillis());
				if (autoplayAction != null) {
					i.putExtra("com.meldelia.szitti.extra.AUTOPLAY_INTENT",
							autoplayAction);
				}

				// OVERWRITE is always sent as false; the override parameter only skips the
				// already-cached check above.
				i.putExtra("com.meldelia.szitti.extra.OVERWRITE", false);
				ArrayList<String> mimes = new ArrayList<>();
				mimes.add("text/html");
				i.putStringArrayListExtra(
						"com.meldelia.szitti.extra.UNACCEPTABLE_MIME_TYPES",
						mimes);

				Notification n = getNotificationBuilder().setContentText("").build();

				// The count goes up and the service enters the foreground before the downloader
				// starts, and the key is added to pending right after.
				activeDownloads++;
				startForeground(R.id.audio_download_notification,
						n);

				startService(i);
				addPending(url);
			
				return true;
			}
		}
		return false;
	}

	/**
	 * After onDestroy the map is null, and CacheItem.empty() is returned instead.
	 */
	public final CacheItem getItem(String url) {
		if (cache != null) {
			return cache.getItem(url);
		}

		return CacheItem.empty();
	}

	/**
	 * Built once and reused for every progress update on the "audio_cache" channel; it is ongoing
	 * and alerts only once.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
					.setContentTitle(
							getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true).setOngoing(true)
					.setShowWhen(false);

		}
		return notificationBuilder;
	}

	/**
	 * Downloads without overwrite or autoplay.
	 */
	public final boolean enqueueDownload(String url) {
		return download(url, false, false, null);
	}

	public final String getItemPath(String url) {
		if (cache != null) {
			return cache.getFilePath(url);
		}
		return "";
	}

	public final boolean isItemCached(String url) {
		if (cache != null) {
			return cache.isCached(url);
		}
		return false;
	}

	public final boolean isItemTracked(String url) {
		if (cache != null) {
			return cache.isTracked(url);
		}
		return false;
	}

	final boolean isPending(String key) {
		return pendingDownloads != null && key != null
				&& pendingDownloads.contains(key);
	}

	/**
	 * Example: a change at 1000 after a save started at 900 gives true; once a save started at
	 * 1200 succeeds, lastSaveTime is 1200 and it is false until the next change.
	 */
	private boolean isChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Does nothing when the same name is already loading. loadingFilename is set before the loader
	 * starts, and its result arrives at AudioCacheLoaderReceiver.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0
				&& !filename.equals(loadingFilename)) {
			Intent i = new Intent(AudioCacheService.this,
					AudioCacheLoader.class);
			i.putExtra("com.meldelia.szitti.extra.FILENAME",
					filename);
			loadingFilename = filename;
			startService(i);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
			
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// saveCache writes through this static context, so it works only after some instance has
		// been created.
		appContext = getApplicationContext();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// From Android O on, notifications need the "audio_cache" channel; it has low importance
		// and is hidden on the lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// A null map or the shared emptyCache is replaced, so the listeners set next go on a map
		// owned by this service.
		if (cache == null || cache == AudioCacheMap.emptyCache) {
			cache = new AudioCacheMap(deleteListener);
		}

		cache.statusListener = statusListener;

		// Each receiver is registered once; the null checks guard against doing it twice.
		if (downloaderReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.meldelia.szitti.FileDownloader.broadcast.DOWNLOADED");
			iFilter.addAction("com.meldelia.szitti.FileDownloader.broadcast.DOWNLOADING");
			iFilter.addAction("com.meldelia.szitti.FileDownloader.broadcast.PROGRESS");
			iFilter.addAction("com.meldelia.szitti.FileDownloader.broadcast.CANCELLED");
			iFilter.addAction("com.meldelia.szitti.FileDownloader.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, iFilter);
		}

		if (saverReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.meldelia.szitti.AudioCacheSaver.broadcast.SAVED");
			iFilter.addAction("com.meldelia.szitti.AudioCacheSaver.broadcast.CANCELLED");
			iFilter.addAction("com.meldelia.szitti.AudioCacheSaver.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, iFilter);
			savingFilename = "";
		}
		if (loaderReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.meldelia.szitti.AudioCacheLoader.broadcast.LOADED");
			iFilter.addAction("com.meldelia.szitti.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			iFilter.addAction("com.meldelia.szitti.AudioCacheLoader.broadcast.CANCELLED");
			iFilter.addAction("com.meldelia.szitti.AudioCacheLoader.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, iFilter);
			loadingFilename = "";
		}
		if (updaterReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.meldelia.szitti.AudioCacheUpdater.broadcast.SAVED");
			iFilter.addAction("com.meldelia.szitti.AudioCacheUpdater.broadcast.CANCELLED");
			iFilter.addAction("com.meldelia.szitti.AudioCacheUpdater.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, iFilter);
		}

	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
			
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// saveIfChanged runs before the map is detached and nulled, since it reads cache and
		// currentFilename.
		saveIfChanged();

		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// From here on the cache-based public methods return their defaults.
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Saves the map in use under any name, not only currentFilename.
	 */
	final void saveFile(String filename) {
		startSaving(filename, cache);
	}

	/**
	 * Skips a null or empty name, a null map, or a name already being saved. The map is registered
	 * under the name, and saveStartTime is stamped before the saver starts, so changes during the
	 * save still count as unsaved.
	 */
	private void startSaving(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null
				&& !filename.equals(savingFilename)) {
			Intent i = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			i.putExtra("com.meldelia.szitti.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, i);
		}
	}

	/**
	 * Saves under currentFilename only when a change came after the last successful save start.
	 */
	private void saveIfChanged() {

		if (isChanged()) {
			startSaving(currentFilename, cache);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action; START and SET_ITEM do nothing. START_NOT_STICKY means
		// the system does not restart the service after killing it.
		String action = intent.getAction();
		if (action.equals("com.meldelia.szitti.AudioCache.action.START")) {

		} else if (action.equals("com.meldelia.szitti.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("com.meldelia.szitti.extra.FILENAME");
			// With no FILENAME extra, the current file is used.
			if ((file == null || file.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				file = currentFilename;

			}
			// Example: with ONLY_IF_CHANGED true and no change since the last save, nothing is
			// written.
			if (!intent.getBooleanExtra("com.meldelia.szitti.extra.ONLY_IF_CHANGED", false)
					|| isChanged()) {
				saveFile(file);
			}
		} else if (action.equals("com.meldelia.szitti.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.meldelia.szitti.extra.FILENAME");
			if ((file == null || file.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				file = currentFilename;

			}
			loadFile(file);

		
		} else if (action.equals("com.meldelia.szitti.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.meldelia.szitti.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.meldelia.szitti.extra.FROM_URI"),
					intent.getBooleanExtra("com.meldelia.szitti.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.meldelia.szitti.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.meldelia.szitti.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.meldelia.szitti.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.meldelia.szitti.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}

	/**
	 * With no map registered under the name, a fresh empty map is installed and registered and a
	 * load is started. Otherwise the registered map is adopted with the listeners rewired, and
	 * with merging on the map in use is merged into it. currentFilename changes last.
	 */
	final void setCurrentFile(String filename, boolean merging) {

		AudioCacheMap cache = getCache(filename);
		if (cache == null) {

			this.cache = new AudioCacheMap(deleteListener);
			this.cache.statusListener = statusListener;
			registerCache(filename, this.cache);

			loadFile(filename);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;

			if (merging) {
				if (this.cache != null && cache != this.cache) {
					cache.mergeFrom(this.cache);
				}
			}

			this.cache = cache;

		}

		currentFilename = filename;

		

	}

	/**
	 * These setters do nothing once the map is null after onDestroy.
	 */
	public final void setItemProgress(String url, int progress) {
		if (cache != null) {
			cache.setProgress(url, progress);
		}
	}

	public final void setItemSaved(String url, boolean saved) {

		if (cache != null) {
			cache.setSaved(url, saved);
		}
	}

	public final void setItemStatus(String url, CacheStatus status) {

		if (cache != null) {
			cache.setStatus(url, status);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes Android call onRebind for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
}

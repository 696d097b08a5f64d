/*
 * Holds the download state of each URL and saves it as a JSON object with an items array. Writers
 * go through obtain, which creates an entry the first time a key is touched, while getItem and the
 * other readers never add entries. setPath and setStatus report their side effects through the two
 * listener fields, and load and save convert the whole map in one pass, so a save after mergeFrom
 * writes the merged entries.
 */
package com.meldelia.szitti;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by remote URL. It is read and written as JSON in the
 * app's private files by the loader, the saver and the updater threads, so the entries live in a
 * ConcurrentHashMap.
 */
public class AudioCacheMap {

	/**
	 * Told when setPath deletes the file an entry used to point at.
	 */
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean succeeded);
	}

	/** Shared placeholder for "no cache"; it is never written to. */
	public static final AudioCacheMap emptyCache = new AudioCacheMap(null);

	/**
	 * Read inside the deletion callback rather than captured in setPath, so the listener set at
	 * that moment is the one told.
	 */
	public DeleteListener deleteListener;
	public StatusReporter.StatusListener statusListener;

	/**
	 * A concurrent map lets the worker threads add and look up entries without extra locking; the
	 * entries themselves are then changed in place through obtain.
	 */
	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public boolean isTracked(String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * True when the entry is kept in the cache and has a file path.
	 */
	public boolean isCached(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// An entry counts only when it is both kept and points at a non-empty path, so an entry
		// that is downloaded but not kept gives false.
		return item != null && item.pinned && item.filePath != null && item.filePath.length() > 0;
	}

	/**
	 * The live entry, or a new empty item for an untracked key.
	 */
	public CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// The empty item is not stored, so setting its fields leaves the map unchanged.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	public String getFilePath(String key) {
		String path = getItem(key).filePath;
		return path != null ? path : "";
	}

	/**
	 * Points the entry at a new file. A different file it pointed at before is deleted, reported
	 * to the DeleteListener, and the entry is no longer kept until it is saved again.
	 */
	public void setPath(final String key, String path) {
		if (key == null) {
			return;
		}
		CacheItem item = obtain(key);
		final String oldPath = item.filePath;
		// A null path is stored as empty, which isCached also treats as no file.
		item.filePath = path != null ? path : "";
		// Only a real change deletes anything: setting the same path again, or setting a first
		// path on an entry that had none, deletes nothing.
		if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(item.filePath)) {
			// The kept flag drops because the entry no longer refers to the file that was kept;
			// AudioCacheUpdater sets it again right after its setPath.
			item.pinned = false;
			if (new File(oldPath).exists()) {
				new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
					@Override
					public void onDeleted(boolean succeeded) {
						if (deleteListener != null) {
							deleteListener.onDeleted(key, oldPath, succeeded);
						}
					}
				}).execute(oldPath);
			}
		}
	}

	/**
	 * Sets the status; a change is reported to the statusListener.
	 */
	public void setStatus(String key, CacheItem.CacheStatus status) {
		if (key == null || status == null) {
			return;
		}
		CacheItem item = obtain(key);
		CacheItem.CacheStatus old = item.status;
		item.status = status;
		// Only a change notifies; setting the status the entry already has stays silent.
		if (old != status && statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public void setSaved(String key, boolean saved) {
		if (key != null) {
			obtain(key).pinned = saved;
		}
	}

	public void setProgress(String key, int progress) {
		if (key != null) {
			obtain(key).progress = progress;
		}
	}

	public String getCacheDirectory() {
		return Environment.getExternalStorageDirectory() + "/Android/data/com.meldelia.szitti/files/audio";
	}

	/**
	 * A path in the cache directory named from the URL: a hash of the whole URL, so different
	 * URLs get different files, then the last path segment with unsafe characters replaced.
	 */
	public String generatePath(String url) {
		String name = url != null ? url : "";
		int cut = name.indexOf('?');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		cut = name.indexOf('#');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		while (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() > 64) {
			name = name.substring(name.length() - 64);
		}
		// The hash covers the original URL including query and fragment, which the name part does
		// not; a null URL formats as 00000000.
		String hash = String.format("%08x", url != null ? url.hashCode() : 0);
		return getCacheDirectory() + "/" + hash + (name.length() > 0 ? "_" + name : "");
	}

	/**
	 * Copies every entry of other into this map; other's entries replace ours.
	 */
	public void mergeFrom(AudioCacheMap other) {
		if (other != null && other != this) {
			// Entries are shared, not copied: afterwards both maps hold the same CacheItem
			// objects, so a change made through one map shows in the other.
			items.putAll(other.items);
		}
	}

	/**
	 * Reads a map from the app's private file. A missing file throws FileNotFoundException; an
	 * unreadable one throws IOException.
	 */
	public static AudioCacheMap load(Context context, String filename) throws IOException {
		InputStream in = context.openFileInput(filename);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			AudioCacheMap map = new AudioCacheMap(null);
			JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8))
					.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				// valueOf throws IllegalArgumentException for an unknown status name, and the
				// catch below turns that into an IOException, just like bad JSON.
				item.status = CacheItem.CacheStatus.valueOf(o.optString("status", "NONE"));
				item.filePath = o.optString("path", "");
				item.pinned = o.optBoolean("pinned", false);
				item.progress = o.optInt("progress", 0);
				// A missing key throws JSONException, so one broken entry makes the whole file
				// unreadable instead of being skipped.
				map.items.put(o.getString("key"), item);
			}
			return map;
		} catch (JSONException | IllegalArgumentException ex) {
			throw new IOException("Unreadable cache file " + filename, ex);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the map as JSON into the app's private file, through a temporary file that then
	 * replaces it.
	 */
	public void save(Context context, String filename) throws IOException {
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject o = new JSONObject();
				o.put("key", entry.getKey());
				o.put("status", item.status != null ? item.status.name() : "NONE");
				o.put("path", item.filePath != null ? item.filePath : "");
				o.put("pinned", item.pinned);
				o.put("progress", item.progress);
				array.put(o);
			}
			byte[] data = new JSONObject().put("items", array).toString()
					.getBytes(StandardCharsets.UTF_8);
			File dir = context.getFilesDir();
			File target = new File(dir, filename);
			// The temporary file sits in the same folder as the target, so renameTo swaps it in
			// one step and a crash during the write leaves the old file as it was.
			File temp = File.createTempFile(filename, ".tmp", dir);
			OutputStream out = new FileOutputStream(temp);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			// After a failed rename the temporary file is removed, so failed saves don't pile up.
			if (!temp.renameTo(target)) {
				temp.delete();
				throw new IOException("Unable to write " + filename);
			}
		} catch (JSONException ex) {
			throw new IOException("Unable to write " + filename, ex);
		}
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			CacheItem created = new CacheItem();
			// putIfAbsent settles a race between two threads that create the same key: the thread
			// that loses drops its new item and uses the one the other thread stored.
			item = items.putIfAbsent(key, created);
			if (item == null) {
				item = created;
			}
		}
		return item;
	}
}

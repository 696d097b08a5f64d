/*
 * Mutable cache record of one track. empty() gives the starting state; status then moves through
 * the download values and, once playable, through the playback values.
 */
package com.meldelia.szitti;

/**
 * The cache entry of one remote track: its status, the local file it is stored in, whether it
 * is kept (pinned) in the cache, and its saved progress.
 */
public class CacheItem {

	/**
	 * Download states and, once the track plays, playback states of a cached item.
	 */
	public enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING,
		PAUSED, STOPPED
	}

	public CacheStatus status = CacheStatus.NONE;
	/**
	 * Starts as an empty string rather than null until a file is assigned.
	 */
	public String filePath = "";
	public boolean pinned;
	public int progress;

	/**
	 * A new untracked item: status NONE, no file, not pinned.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}

/*
 * Defines the callback that is given a cache key and its new status.
 */
package com.meldelia.szitti;

/**
 * Implemented by components that report cache status changes through a StatusListener.
 */
public interface StatusReporter {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}

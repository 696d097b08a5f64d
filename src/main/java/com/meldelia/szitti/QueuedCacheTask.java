package com.meldelia.szitti;

/** Cache work queued by a screen until the cache service is bound. */
public class QueuedCacheTask {
}

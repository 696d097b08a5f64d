/*
 * Covers the loading, expanding and saving phases, each with its own error and cancel state, plus
 * the FRESH, STALE and NOT_FOUND outcomes.
 */
package com.meldelia.szitti;

/**
 * Where Audio426893_PlaylistManager stands with the playlist: kept in its preferences by name and
 * sent as the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

/*
 * Has a single constant, STREAM.
 */
package com.meldelia.szitti;

/** How the audio player plays its tracks. */
public enum PlayerType {
    STREAM
}

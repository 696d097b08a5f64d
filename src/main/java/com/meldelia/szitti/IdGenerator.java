/*
 * Counts up from 1 with an atomic increment, so concurrent callers never receive the same id until
 * the int wraps around.
 */
package com.meldelia.szitti;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids, such as request codes, that differ on each call. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}

/*
 * Compares two references so that two nulls are equal and null never equals a non-null.
 */
package com.meldelia.szitti;

/** Null-safe comparisons. */
public final class EqualityUtils {

    private EqualityUtils() {
    }

    public static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}

/*
 * Returns (input.hashCode() + prime) * seed in int arithmetic, wrapping silently on overflow.
 */
package com.zenmevan.nudgecorev2.Sentinel.model;

public final class HashUtils {
    public static int computeHash(String input, int prime, int seed) {
        return (input.hashCode() + prime) * seed;
    }
}

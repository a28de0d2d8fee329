/*
 * Creates a new StringBuilder already holding base, ready for further appends.
 */
package com.zenmevan.nudgecorev2.Sentinel.model;

public final class TextBuilders {
    public static StringBuilder startBuilder(String base) {
        return new StringBuilder().append(base);
    }
}

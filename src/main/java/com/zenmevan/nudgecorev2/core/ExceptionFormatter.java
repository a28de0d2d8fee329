/*
 * Appends the exception message to the caller's builder, mutating it, and returns the builder's
 * whole text.
 */
package com.zenmevan.nudgecorev2.core;

public final class ExceptionFormatter {
    public static String formatException(java.lang.Exception exception, StringBuilder builder) {
        builder.append(exception.getMessage());
        return builder.toString();
    }
}

/*
 * Appends the exception message to the given builder and returns the text.
 */
package com.uxcam;

public abstract class ErrorFormatter {
    public static String format(Exception e, StringBuilder sb) {
        return sb.append(e.getMessage()).toString();
    }
}

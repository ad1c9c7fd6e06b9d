/*
 * Starts a new StringBuilder with three strings concatenated, ready for more appending.
 */
package com.uxcam;

public abstract class MessageBuilder {
    public static StringBuilder build(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }
}

/*
 * Single-method supplier of a size in bytes, such as the length of a log file.
 */
package com.uxcam.internals;

public interface SizeSource {
    long getSizeBytes();
}

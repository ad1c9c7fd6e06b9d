/*
 * Declares an empty final class with no fields or methods.
 */
package com.uxcam.internals;

public final class FrameSource {
}

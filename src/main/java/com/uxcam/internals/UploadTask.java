/*
 * Final class with no fields or methods of its own.
 */
package com.uxcam.internals;

public final class UploadTask {
}

/*
 * Declares an empty interface with no methods.
 */
package com.uxcam.internals;

public interface UploadMarker {
}

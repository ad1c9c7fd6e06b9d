/*
 * Callback interface that receives two YuvFrame values, named app and sys, together.
 */
package com.uxcam.internals;

public interface PairChangeListener {
    void onPairChanged(YuvFrame app, YuvFrame sys);
}

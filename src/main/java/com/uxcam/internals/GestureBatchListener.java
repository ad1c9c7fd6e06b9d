package com.uxcam.internals;

/**
 * Marker interface that declares no methods.
 * The type of GestureStats.listener, which hears a finished batch of taps; RageTapListener is its
 * one kind.
 */
public interface GestureBatchListener {
}

package com.uxcam.shared.state;

import android.graphics.Rect;

/**
 * The screen bounds of a sensitive view at the moment its screen was left.
 */
public final class TransitionOcclusionRect {

    private final Rect rect;

    public TransitionOcclusionRect(Rect rect) {
        this.rect = rect;
    }

    public Rect getRect() {
        return rect;
    }
}

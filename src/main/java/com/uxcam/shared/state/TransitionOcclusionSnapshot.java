package com.uxcam.shared.state;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * The occlusion bounds of a screen that is being left, of its views and of its composables.
 */
public final class TransitionOcclusionSnapshot {

    private final List<TransitionOcclusionRect> viewRects;
    private final List<Rect> composeRects;

    public TransitionOcclusionSnapshot(List<TransitionOcclusionRect> viewRects, List<Rect> composeRects) {
        this.viewRects = new ArrayList<>(viewRects);
        this.composeRects = new ArrayList<>(composeRects);
    }

    public List<TransitionOcclusionRect> getViewRects() {
        return viewRects;
    }

    public List<Rect> getComposeRects() {
        return composeRects;
    }
}

package com.uxcam.screenaction.models;

import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A native view found on the screen, with its bounds on the screen, whether it reacts to touches
 * and in which directions it can scroll.
 */
public class UXCamView {

    private final WeakReference<View> view;
    private final Rect rect;
    private final boolean isResponsive;
    private final boolean isScrollableUp;
    private final boolean isScrollableDown;
    private final boolean isScrollableLeft;
    private final boolean isScrollableRight;

    public UXCamView(View view, Rect rect) {
        this.view = new WeakReference<>(view);
        this.rect = rect;
        this.isResponsive = view.isClickable() || view.isLongClickable() || view.hasOnClickListeners();
        // Named by the scroll a swipe gives: a swipe up (or left) moves the content towards its end.
        this.isScrollableUp = view.canScrollVertically(1);
        this.isScrollableDown = view.canScrollVertically(-1);
        this.isScrollableRight = view.canScrollHorizontally(1);
        this.isScrollableLeft = view.canScrollHorizontally(-1);
    }

    public WeakReference<View> getView() {
        return view;
    }

    public Rect getRect() {
        return rect;
    }

    public boolean isResponsive() {
        return isResponsive;
    }

    public boolean isScrollableUp() {
        return isScrollableUp;
    }

    public boolean isScrollableDown() {
        return isScrollableDown;
    }

    public boolean isScrollableLeft() {
        return isScrollableLeft;
    }

    public boolean isScrollableRight() {
        return isScrollableRight;
    }
}

package com.uxcam.screenaction.models;

import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

/**
 * The root view of one window, its bounds on the screen and the window's layout parameters.
 */
public class ViewRootData {

    private final View view;
    private final Rect rect;
    private final WindowManager.LayoutParams layoutParams;

    public ViewRootData(View view, Rect rect, WindowManager.LayoutParams layoutParams) {
        this.view = view;
        this.rect = rect;
        this.layoutParams = layoutParams;
    }

    public View getView() {
        return view;
    }

    public Rect getRect() {
        return rect;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }
}

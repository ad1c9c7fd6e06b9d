package com.uxcam.screenaction.models;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A view that is hidden from recordings, as seen by gesture handling: whether the app marked it
 * itself, and whether gestures on it are dropped.
 */
public class UXCamOccludeView {

    private final boolean isManual;
    private WeakReference<View> view = new WeakReference<>(null);
    private boolean stopTrackingGestures;
    private String activityName;

    public UXCamOccludeView(boolean isManual) {
        this.isManual = isManual;
    }

    public boolean isManual() {
        return isManual;
    }

    public WeakReference<View> getView() {
        return view;
    }

    public void setView(WeakReference<View> view) {
        this.view = view;
    }

    public boolean isStopTrackingGestures() {
        return stopTrackingGestures;
    }

    public void setStopTrackingGestures(boolean stopTrackingGestures) {
        this.stopTrackingGestures = stopTrackingGestures;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }
}

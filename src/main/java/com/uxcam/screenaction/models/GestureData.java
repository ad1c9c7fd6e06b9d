package com.uxcam.screenaction.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One recorded gesture. Codes: 0 tap, 1 double tap, 2 swipe up, 3 swipe down, 4 swipe left,
 * 5 swipe right, 6 long press, 10 orientation change, 11 scroll trail, 12 scroll point. x and y are
 * relative to the recorded frame, rawX and rawY to the screen; time is in session seconds.
 */
public class GestureData {

    public int gesture;
    public float time;
    public int x;
    public int y;
    public final int rawX;
    public final int rawY;
    public final long timestampMs;
    public int orientation = -1;
    private String activityName;
    public ScreenAction screenAction;
    private boolean isResponsive;
    private boolean isRage;
    private ArrayList<GestureData> trail = new ArrayList<>();

    public GestureData(int gesture, float time, int x, int y, int rawX, int rawY, long timestampMs) {
        this.gesture = gesture;
        this.time = time;
        this.x = x;
        this.y = y;
        this.rawX = rawX;
        this.rawY = rawY;
        this.timestampMs = timestampMs;
    }

    public int getGesture() {
        return gesture;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public boolean isResponsive() {
        return isResponsive;
    }

    public void setResponsive(boolean responsive) {
        isResponsive = responsive;
    }

    public boolean isRage() {
        return isRage;
    }

    public void setRage(boolean rage) {
        isRage = rage;
    }

    public boolean isSwipe() {
        return gesture >= 2 && gesture <= 5;
    }

    public List<GestureData> getTrail() {
        return trail;
    }

    public void setTrail(ArrayList<GestureData> trail) {
        this.trail = trail == null ? new ArrayList<GestureData>() : trail;
    }

    /**
     * Moves the frame-relative position by the recorded frame's offset on the screen.
     */
    public void decreaseOffset(int xOffset, int yOffset) {
        x -= xOffset;
        y -= yOffset;
    }

    /**
     * Shifts the gesture and its trail points back by the timeline's offset.
     */
    public void decreaseTimeOffset(float offset) {
        time -= offset;
        for (GestureData point : trail) {
            point.time -= offset;
        }
    }

    /**
     * A copy with its own trail list holding the same points.
     */
    public GestureData copy() {
        GestureData copy = new GestureData(gesture, time, x, y, rawX, rawY, timestampMs);
        copy.orientation = orientation;
        copy.activityName = activityName;
        copy.screenAction = screenAction;
        copy.isResponsive = isResponsive;
        copy.isRage = isRage;
        copy.trail = new ArrayList<>(trail);
        return copy;
    }

    /**
     * Brings the trail into the form both platforms record: every point is a scroll point (12)
     * and a point repeating the previous position is dropped.
     */
    public void processTrailToMatchWithIos() {
        ArrayList<GestureData> processed = new ArrayList<>();
        GestureData previous = null;
        for (GestureData point : trail) {
            if (previous != null && previous.x == point.x && previous.y == point.y) continue;
            GestureData copy = point.copy();
            copy.gesture = 12;
            copy.trail = new ArrayList<>();
            processed.add(copy);
            previous = point;
        }
        trail = processed;
    }

    @Override
    public String toString() {
        return "GestureData(" + gesture + ", " + time + ", " + x + ", " + y + ", screen=" + activityName
                + ", responsive=" + isResponsive + ", rage=" + isRage + ", trail=" + trail.size() + ")";
    }
}

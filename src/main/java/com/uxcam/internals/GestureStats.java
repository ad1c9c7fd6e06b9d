package com.uxcam.internals;

import com.uxcam.screenaction.models.GestureData;

import java.util.ArrayList;

public final class GestureStats {

    public final int gestureType;
    public final int count;
    public Marker3 marker;
    public ArrayList gestures;
    public int score;
    public final float threshold;

    public GestureStats(int gestureType, float threshold, int count) {
        this.gestureType = gestureType;
        this.threshold = threshold;
        this.count = count;
        this.marker = null;
        this.gestures = new ArrayList();
    }

    public final void addGesture(GestureData gestureData) {
        gestures.add(gestureData);
        // This reads the type of the incoming gesture and shadows the field of the same name.
        int gestureType = gestureData.getGesture();
        // Type 0 adds 1 and type 1 adds 2. Other types are kept in the list but add nothing to
        // score.
        if (gestureType == 0) {
            score++;
        } else if (gestureType == 1) {
            score += 2;
        }
    }
}

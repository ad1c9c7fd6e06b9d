/*
 * Collects every GestureData passed to addGesture in a list and keeps a weighted count of them by
 * gesture type. It also holds fixed limits (minCount, maxInterval and maxDistance) and a batch
 * listener that starts null.
 */
package com.uxcam.internals;

import com.uxcam.screenaction.models.GestureData;

import java.util.ArrayList;

public final class GestureStats {

    public final int minCount;
    public final int maxDistance;
    public GestureBatchListener listener;
    public ArrayList<GestureData> gestures;
    /**
     * Only grows here; nothing in this class resets it or clears gestures.
     */
    public int count;
    public final float maxInterval;

    public GestureStats(int minCount, float maxInterval, int maxDistance) {
        this.minCount = minCount;
        this.maxInterval = maxInterval;
        this.maxDistance = maxDistance;
        this.listener = null;
        this.gestures = new ArrayList<>();
    }

    public final void addGesture(GestureData gestureData) {
        gestures.add(gestureData);
        int gestureType = gestureData.getGesture();
        // Type 0 adds 1 and type 1 adds 2. Other types are kept in the list but add nothing to
        // count.
        if (gestureType == 0) {
            count++;
        } else if (gestureType == 1) {
            count += 2;
        }
    }
}

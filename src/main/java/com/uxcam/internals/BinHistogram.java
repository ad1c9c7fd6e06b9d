/*
 * Keeps one count per bin defined by the break points and serializes the break points and counts
 * as JSON arrays under "bin" and "data".
 */
package com.uxcam.internals;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BinHistogram {

    public final int[] counts; // Fixed array for counts
    public final int[] binBreakPoints;

    public BinHistogram(int[] binBreakPoints) {
        if (binBreakPoints.length == 0)
            throw new IllegalArgumentException("binBreakPoints[] cannot be empty.");

        this.binBreakPoints = binBreakPoints;
        // There is one more count than break points; for example, two break points give three
        // counts.
        this.counts = new int[binBreakPoints.length + 1];

        Arrays.fill(this.counts, 0);

    }


    /**
     * A JSON error is only printed, and the object is returned with whatever was put before the
     * failure.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray binArray = new JSONArray();
        for (int num : binBreakPoints) {
            binArray.put(num);
        }

        JSONArray dataArray = new JSONArray();

        for (int i = 0; i < counts.length; i++) {
            dataArray.put(counts[i]);
        }
        try {
            json.put("bin", binArray);
            json.put("data", dataArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}

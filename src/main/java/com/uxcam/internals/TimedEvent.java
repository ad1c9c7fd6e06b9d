/*
 * Event carrying a fixed timestamp and JSON payload, plus a mutable weight that starts at 0.
 */
package com.uxcam.internals;

import org.json.JSONObject;

public final class TimedEvent extends Event {

    public final long timestamp;
    public final JSONObject payload;
    public float weight;

    public TimedEvent(long timestamp, JSONObject payload) {
        this.timestamp = timestamp;
        this.payload = payload;
        this.weight = 0.0f;
    }
}

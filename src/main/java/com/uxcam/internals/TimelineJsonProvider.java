package com.uxcam.internals;

import org.json.JSONArray;

/**
 * Builds the session's timeline as JSON; TimelineJsonBuilder implements it.
 */
public interface TimelineJsonProvider {
    JSONArray buildTimelineJson();
}

package com.uxcam.screenaction.models;

import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The element a gesture touched: its name, its bounds on the screen, the view (when it is a
 * native view) and an identifier that stays the same for the same element.
 */
public class ScreenAction {

    public final String name;
    public final Rect rect;
    public final UXCamView uxCamView;
    public final String identifierString;

    public ScreenAction(String name, Rect rect, UXCamView uxCamView, String identifierString) {
        this.name = name;
        this.rect = rect;
        this.uxCamView = uxCamView;
        this.identifierString = identifierString;
    }

    /**
     * The form written into the timeline: name, identifier and bounds [left, top, right, bottom].
     */
    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("id", identifierString);
            if (rect != null) {
                json.put("rect", new JSONArray().put(rect.left).put(rect.top).put(rect.right).put(rect.bottom));
            }
        } catch (JSONException e) {
            // Only non-finite numbers are refused, and none are put here
        }
        return json;
    }

    @Override
    public String toString() {
        return name + " " + rect;
    }
}

package com.uxcam.internals;

import org.json.JSONObject;

/**
 * Mutable holder for one JSONObject; the field is null until assigned.
 */
public final class JsonContainer {
    public JSONObject json;
}

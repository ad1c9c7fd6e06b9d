/*
 * Wraps a private SharedPreferences file for string, int, boolean and long values. Cancelled
 * sessions are kept as one JSON object mapping session id to session number under
 * "cancel_session_ids", read and rewritten whole on each change. With a null context prefs stays
 * null, every write is skipped and reads return defaults. Writes use apply(), which updates memory
 * at once and saves to disk in the background.
 */
package com.uxcam.internals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public final class PreferencesStore {

    public SharedPreferences prefs;

    /**
     * @param context: context of the application
     */
    public PreferencesStore(Context context) {
        if (context != null) {
            this.prefs = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE);
        }
    }

    public final void putString(String key, String value) {
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    public final String getString(String key) {
        // Without prefs this returns an empty string, but a missing key returns null, so the
        // callers below check for both.
        return prefs == null ? "" : prefs.getString(key, null);
    }

    public final void remove(String key) {
        if (prefs != null) {
            prefs.edit().remove(key).apply();
        }
    }

    /**
     * Loads the JSON map, drops the id and writes the rest back; nothing is written when no data
     * is stored, and parse errors are swallowed.
     */
    public final void removeCancelledSession(String sessionId) {
        try {
            String data = getString("cancel_session_ids");
            if (data != null && !data.isEmpty()) {
                JSONObject json = new JSONObject(data);
                json.remove(sessionId);
                putString("cancel_session_ids", json.toString());
            }
        } catch (Exception ignored) {
        }
    }


    public final void putInt(String key, int value) {
        if (prefs != null) {
            prefs.edit().putInt(key, value).apply();
        }
    }

    public final void putBoolean(String name, boolean value) {
        if (prefs != null) {
            prefs.edit().putBoolean(name, value).apply();
        }
    }

    public final int getInt(String key) {
        // A missing key and absent prefs both give 0, so a stored 0 looks the same.
        return prefs == null ? 0 : prefs.getInt(key, 0);
    }

    public final void putMobileDataUsed(long mobileDataUsed) {
        if (prefs != null) {
            prefs.edit().putLong("mobile_data_used_size", mobileDataUsed).apply();
        }
    }

    /**
     * Starts a fresh object when nothing is stored; a repeated id is overwritten, e.g. adding
     * ("a", 3) then ("a", 5) leaves only a mapped to 5.
     */
    public final void addCancelledSession(String sessionId, int sessionNumber) {
        try {
            String data = getString("cancel_session_ids");
            JSONObject json = (data != null && !data.isEmpty()) ? new JSONObject(data) : new JSONObject();
            json.put(sessionId, sessionNumber);
            putString("cancel_session_ids", json.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the JSON as a HashMap; empty or unparsable data, or a value getInt cannot read,
     * yields an empty map instead of an error.
     */
    public final HashMap getCancelledSessions() {
        try {
            String data = getString("cancel_session_ids");
            if (data == null || data.isEmpty()) {
                return new HashMap<>();
            }

            JSONObject json = new JSONObject(data);
            HashMap<String, Integer> result = new HashMap<>();

            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, json.getInt(key));
            }

            return result;

        } catch (Exception e) {
            return new HashMap<>();
        }
    }
}

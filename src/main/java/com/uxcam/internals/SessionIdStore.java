/*
 * Loads up to three saved session ids from SharedPreferences. They are stored under
 * "last_session_id" as a JSON array string and kept in a fixed array. Slots with no saved id hold
 * empty strings, and toString prints every slot with its index for logging.
 */
package com.uxcam.internals;

import android.content.SharedPreferences;

import java.util.Arrays;

import org.json.JSONArray;

public final class SessionIdStore {
    public static SessionIdStore instance;
    public final SharedPreferences preferences;
    public final String[] lastSessionIds;

    public SessionIdStore(SharedPreferences sharedPreferences) {
        this.preferences = sharedPreferences;
        this.lastSessionIds = new String[3];
        // Pre-fills empty strings so that slots left unloaded are never null.
        Arrays.fill(lastSessionIds, "");
        String ids = preferences.getString("last_session_id", null);
        if (ids != null) {
            try {
                JSONArray jsonArray = new JSONArray(ids);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Entries past the third throw ArrayIndexOutOfBoundsException, which the catch
                    // below absorbs, so only the first three are kept.
                    lastSessionIds[i] = jsonArray.getString(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final String toString() {
        StringBuilder logString = new StringBuilder();
        for (int i = 0; i < lastSessionIds.length; i++) {
            logString.append("index:").append(i).append(" => ").append(lastSessionIds[i]).append(" ; ");
        }
        return "SManager{ " + logString + " }";
    }
}

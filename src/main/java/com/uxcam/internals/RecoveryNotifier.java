/*
 * Persists and clears a crash-recovery record for a video recording in private SharedPreferences.
 * saveState writes the session id, video path, type, encoding flags and a timestamp in one
 * synchronous commit, and clearState wipes the whole preference file. Both methods log failures
 * instead of throwing.
 */
package com.uxcam.internals;

import android.content.Context;
import android.content.SharedPreferences;

import com.uxcam.screenaction.log.Verbose;

import java.io.File;

public abstract class RecoveryNotifier {
    private static final String PREFS_NAME = "uxcam_video_crash_recovery";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_VIDEO_PATH = "video_path";
    private static final String KEY_VIDEO_TYPE = "video_type";
    private static final String KEY_ENCODING_STARTED = "encoding_started";
    private static final String KEY_ENCODING_COMPLETED = "encoding_completed";
    private static final String KEY_TIMESTAMP = "timestamp";

    public static void saveState(Context context, String sessionId, File videoFilePath, boolean encodingCompleted, int videoType) {
        try {
            // Returns silently when the context or session id is null, which leaves any earlier
            // record unchanged.
            if (context == null || sessionId == null) return;

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A null file stores a null path, and a videoType of 0 stores "mp4" without consulting
            // VideoType. commit writes synchronously and returns whether it succeeded.
            boolean success = prefs.edit()
                    .putString(KEY_SESSION_ID, sessionId)
                    .putString(KEY_VIDEO_PATH, videoFilePath != null ? videoFilePath.getAbsolutePath() : null)
                    .putString(KEY_VIDEO_TYPE, videoType != 0 ? VideoType.nameOf(videoType) : "mp4")
                    .putBoolean(KEY_ENCODING_STARTED, true)
                    .putBoolean(KEY_ENCODING_COMPLETED, encodingCompleted)
                    .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
                    .commit();
            if (!success) {
                Verbose.debugW("Failed to commit video recovery state for session " + sessionId, Verbose.LogTag.SCREEN_RECORDING);
            }
        } catch (Exception e) {
            Verbose.debugE(e + "Error saving video recovery state", Verbose.LogTag.SCREEN_RECORDING);
        }
    }

    public static void clearState(Context context) {
        if (context == null) return;
        try {
            // clear removes every key in this preference file, not only the keys saveState writes.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        } catch (Exception e) {
            Verbose.debugE(e + "Error clearing video recovery state", Verbose.LogTag.SCREEN_RECORDING);
        }
    }
}

/*
 * Flat, serializable snapshot of an upload session that stores File objects as path strings and
 * maps field by field onto JSON keys. fromSession takes a snapshot, applyToSession copies values
 * back onto a session, and toJson and fromJson round-trip the record, filling defaults for absent
 * keys. Identity is the local session id alone, so equals and hashCode treat two manifests for the
 * same session as equal whatever their other fields hold.
 */
package com.uxcam.internals;

import java.io.File;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class UploadManifest {
    /**
     * The only field used by equals and hashCode.
     */
    public String localSessionId;
    public String backendSessionId;
    public boolean hasVideo;
    public boolean dataReady;
    public boolean videoReady;

    // File paths instead of File objects
    public String dataFile;
    public String videoFile;

    public boolean videoEncrypted;
    public boolean uploadedData;
    public boolean uploadedVideo;
    public long createdAt;
    public long lastUpdated;
    public String lastError;
    public boolean pairTimeoutReached;
    public String sessionFolder;
    /**
     * SessionStatus name as text; applyToSession parses it back.
     */
    public String status;
    /**
     * cancelled and cancelReason exist only in the manifest and its JSON; neither fromSession nor
     * applyToSession touches them.
     */
    public boolean cancelled;
    public int cancelReason;

    /**
     * lastUpdated is always set to now, and retryCount is not carried. pairTimeoutReached is true
     * only when more than timeoutMs has passed since createdAt: with the default 3,600,000 ms, a
     * session created 3,600,001 ms ago gives true and one created exactly 3,600,000 ms ago gives
     * false.
     */
    public static UploadManifest fromSession(UploadSession session) {
        UploadManifest manifest = new UploadManifest();
        manifest.localSessionId = session.localSessionId;
        manifest.backendSessionId = session.backendSessionId;
        manifest.hasVideo = session.hasVideo;
        manifest.dataReady = session.dataReady;
        manifest.videoReady = session.videoReady;
        manifest.dataFile = session.dataFile != null ? session.dataFile.getAbsolutePath() : null;
        manifest.videoFile = session.videoFile != null ? session.videoFile.getAbsolutePath() : null;
        manifest.videoEncrypted = session.videoEncrypted;
        manifest.uploadedData = session.uploadedData;
        manifest.uploadedVideo = session.uploadedVideo;
        manifest.createdAt = session.createdAt;
        manifest.lastUpdated = System.currentTimeMillis();
        manifest.lastError = session.lastError;
        manifest.pairTimeoutReached = System.currentTimeMillis() - session.createdAt > session.timeoutMs;
        manifest.sessionFolder = session.sessionFolder != null ? session.sessionFolder.getAbsolutePath() : null;
        // A null session status is recorded as WAITING_FOR_DATA.
        manifest.status = session.status != null ? session.status.name() : SessionStatus.WAITING_FOR_DATA.name();
        return manifest;
    }

    /**
     * Copies flags, createdAt and lastError onto the session; lastUpdated, retryCount and
     * pairTimeoutReached are not copied back.
     */
    public void applyToSession(UploadSession session) {
        session.hasVideo = hasVideo;
        session.dataReady = dataReady;
        session.videoReady = videoReady;
        session.createdAt = createdAt;
        session.uploadedData = uploadedData;
        session.uploadedVideo = uploadedVideo;
        session.videoEncrypted = videoEncrypted;
        session.lastError = lastError;
        // An absent or empty backend id keeps whatever the session already holds.
        if(backendSessionId != null && !backendSessionId.isEmpty()) session.backendSessionId = backendSessionId;
        // The folder is set from the data file's parent, then overridden by the video file's
        // parent, then by an explicit sessionFolder, so the last non-null source wins.
        if (dataFile != null) {
            File file = new File(dataFile);
            session.dataFile = file;
            if (file.getParentFile() != null) {
                session.sessionFolder = file.getParentFile();
            }
        }
        if (videoFile != null) {
            File file = new File(videoFile);
            session.videoFile = file;
            if (file.getParentFile() != null) {
                session.sessionFolder = file.getParentFile();
            }
        }
        if (sessionFolder != null) {
            // setSessionFolder also fills a still-null backend id from the folder on disk.
            session.setSessionFolder(new File(sessionFolder));
        }

        if (status != null) {
            SessionStatus sessionStatus = null;
            try {
                // An unknown status name falls back to WAITING_FOR_DATA instead of failing.
                sessionStatus = SessionStatus.valueOf(status);
            } catch (IllegalArgumentException e) {
                sessionStatus = SessionStatus.WAITING_FOR_DATA;
            }
            if (sessionStatus != null) {
                session.status = sessionStatus;
            }
        }
    }

    /**
     * Two manifests whose ids are both null also compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UploadManifest)) return false;
        UploadManifest that = (UploadManifest) o;
        return Objects.equals(localSessionId, that.localSessionId);
    }

    @Override
    public int hashCode() {
        return localSessionId != null ? localSessionId.hashCode() : 0;
    }

    /**
     * A lastUpdated of 0 is written as the current time and a null status as WAITING_FOR_DATA.
     * JSONObject.put drops keys whose value is null, and fromJson reads their absence back as
     * null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("localSessionId", localSessionId);
        json.put("backendSessionId", backendSessionId);
        json.put("hasVideo", hasVideo);
        json.put("dataReady", dataReady);
        json.put("videoReady", videoReady);
        json.put("dataFile", dataFile);
        json.put("videoFile", videoFile);
        json.put("videoEncrypted", videoEncrypted);
        json.put("uploadedData", uploadedData);
        json.put("uploadedVideo", uploadedVideo);
        json.put("createdAt", createdAt);
        json.put("lastUpdated", lastUpdated == 0 ? System.currentTimeMillis() : lastUpdated);
        json.put("lastError", lastError);
        json.put("pairTimeoutReached", pairTimeoutReached);
        json.put("sessionFolder", sessionFolder);
        json.put("status", status == null ? SessionStatus.WAITING_FOR_DATA.name() : status);
        json.put("cancelled", cancelled);
        json.put("cancelReason", cancelReason);
        return json;
    }

    /**
     * Missing keys take defaults: hasVideo true, every other flag false, createdAt now,
     * lastUpdated equal to createdAt, status WAITING_FOR_DATA, cancelReason 0. Example:
     * {"localSessionId":"a"} gives createdAt and lastUpdated both equal to the current time.
     */
    public static UploadManifest fromJson(JSONObject json) {
        UploadManifest manifest = new UploadManifest();
        manifest.localSessionId = json.optString("localSessionId", null);
        manifest.backendSessionId = json.optString("backendSessionId", null);
        manifest.hasVideo = json.optBoolean("hasVideo", true);
        manifest.dataReady = json.optBoolean("dataReady", false);
        manifest.videoReady = json.optBoolean("videoReady", false);
        manifest.dataFile = json.optString("dataFile", null);
        manifest.videoFile = json.optString("videoFile", null);
        manifest.videoEncrypted = json.optBoolean("videoEncrypted", false);
        manifest.uploadedData = json.optBoolean("uploadedData", false);
        manifest.uploadedVideo = json.optBoolean("uploadedVideo", false);
        manifest.createdAt = json.optLong("createdAt", System.currentTimeMillis());
        manifest.lastUpdated = json.optLong("lastUpdated", manifest.createdAt);
        manifest.lastError = json.optString("lastError", null);
        manifest.pairTimeoutReached = json.optBoolean("pairTimeoutReached", false);
        manifest.sessionFolder = json.optString("sessionFolder", null);
        manifest.status = json.optString("status", SessionStatus.WAITING_FOR_DATA.name());
        manifest.cancelled = json.optBoolean("cancelled", false);
        manifest.cancelReason = json.optInt("cancelReason", 0);
        return manifest;
    }
}

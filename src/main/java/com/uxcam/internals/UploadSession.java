/*
 * Mutable per-session upload state keyed by local session id: readiness and upload flags for the
 * data and video files, retry and error bookkeeping, a session folder and a status. The only logic
 * is setSessionFolder, which records a folder and, while no backend id is known, tries to read one
 * from that folder.
 */
package com.uxcam.internals;

import com.uxcam.screenaction.log.Verbose;
import com.uxcam.screenaction.utils.Util;

import java.io.File;

public final class UploadSession {
    public final String localSessionId; // To be used as a primary key

    public String backendSessionId;
    public boolean dataReady = false;
    public boolean videoReady = false;
    public File dataFile;
    public File videoFile;
    public boolean videoEncrypted = false;
    public long createdAt;

    // Flag to indicate if the session has video
    public boolean hasVideo = true;

    // Upload status
    public boolean uploadedData = false;
    public boolean uploadedVideo = false; // Video file

    // Retry handling
    public int retryCount = 0;
    public long lastUpdated = 0;
    public String lastError;

    // For unpaired timeout detection
    public long timeoutMs = 60 * 60 * 1000; // default 1 hour

    public File sessionFolder;

    public SessionStatus status = SessionStatus.WAITING_FOR_DATA;

    public UploadSession(long createdAt, String localSessionId) {
        this.localSessionId = localSessionId;
        this.createdAt = createdAt;
    }

    /**
     * Null and empty strings both count as absent.
     */
    public boolean hasBackendSessionId() {
        return backendSessionId != null && !backendSessionId.isEmpty();
    }

    public void setSessionFolder(File folder) {
        this.sessionFolder = folder;
        // Only a null id triggers the disk read; an existing empty-string id is kept as is.
        if (folder != null && backendSessionId == null) {
            try {
                String backendSessionIdFromDisk = Util.getBackendSessionIdByDir(folder);
                if (backendSessionIdFromDisk != null && !backendSessionIdFromDisk.isEmpty()) {
                    this.backendSessionId = backendSessionIdFromDisk;
                }
            } catch (Exception e) {
                // A read failure is logged and the folder stays recorded.
                Verbose.debugE("Failed to read backend session ID from disk for folder: " + folder.getAbsolutePath(), Verbose.LogTag.DEFAULT);
            }
        }
    }
}

/*
 * Immutable description of a session's video file: local and backend ids, the file and its size,
 * an encryption flag and the session folder. equals and hashCode both use all six fields, so
 * instances behave as value keys.
 */
package com.uxcam.internals;

import java.io.File;
import java.util.Objects;

public final class VideoData {
    public final String localSessionId;
    public final String backendSessionId;
    public final File file;
    public final long fileSize;
    public final boolean isEncrypted;
    public final File sessionFolder;

    public VideoData(String localSessionId, String backendSessionId, File file, long fileSize, boolean isEncrypted, File sessionFolder) {
        this.localSessionId = localSessionId;
        this.backendSessionId = backendSessionId;
        this.file = file;
        this.fileSize = fileSize;
        this.isEncrypted = isEncrypted;
        this.sessionFolder = sessionFolder;
    }

    /**
     * Reference fields use Objects.equals, so two null ids or files compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VideoData videoData = (VideoData) o;
        return fileSize == videoData.fileSize &&
                isEncrypted == videoData.isEncrypted &&
                Objects.equals(localSessionId, videoData.localSessionId) &&
                Objects.equals(backendSessionId, videoData.backendSessionId) &&
                Objects.equals(file, videoData.file) &&
                Objects.equals(sessionFolder, videoData.sessionFolder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(localSessionId, backendSessionId, file, fileSize, isEncrypted, sessionFolder);
    }

    @Override
    public String toString() {
        // Ids are wrapped in quotes, so a null id prints as 'null' inside them.
        return "VideoData{" +
                "localSessionId='" + localSessionId + '\'' +
                ", backendSessionId='" + backendSessionId + '\'' +
                ", file=" + file +
                ", fileSize=" + fileSize +
                ", isEncrypted=" + isEncrypted +
                ", sessionFolder=" + sessionFolder +
                '}';
    }
}

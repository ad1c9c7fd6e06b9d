/*
 * Immutable value object describing one session's data file: its local and backend ids, the file
 * and its size, crash and video flags, and the session folder. Equality and hashing cover all
 * seven fields, so two instances built from the same values are interchangeable as map keys or set
 * members.
 */
package com.uxcam.internals;

import java.io.File;
import java.util.Objects;

public final class SessionData {
    public final String localSessionId;
    public final String backendSessionId;
    public final File file;
    public final long fileSize;
    public final boolean isCrashed;
    public final boolean hasVideo;
    public final File sessionFolder;

    public SessionData(String localSessionId, String backendSessionId, File file, long fileSize, boolean isCrashed, boolean hasVideo, File sessionFolder) {
        this.localSessionId = localSessionId;
        this.backendSessionId = backendSessionId;
        this.file = file;
        this.fileSize = fileSize;
        this.isCrashed = isCrashed;
        this.hasVideo = hasVideo;
        this.sessionFolder = sessionFolder;
    }

    /**
     * Reference fields go through Objects.equals, so two records that both lack a backend id
     * (null) still compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SessionData that = (SessionData) o;
        return fileSize == that.fileSize &&
                isCrashed == that.isCrashed &&
                hasVideo == that.hasVideo &&
                Objects.equals(localSessionId, that.localSessionId) &&
                Objects.equals(backendSessionId, that.backendSessionId) &&
                Objects.equals(file, that.file) &&
                Objects.equals(sessionFolder, that.sessionFolder);
    }

    /**
     * Objects.hash over exactly the fields equals compares, so equal instances always share a
     * hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(localSessionId, backendSessionId, file, fileSize, isCrashed, hasVideo, sessionFolder);
    }

    /**
     * Both id strings are wrapped in quotes, so a null id prints as 'null' inside them.
     */
    @Override
    public String toString() {
        return "SessionData{" +
                "localSessionId='" + localSessionId + '\'' +
                ", backendSessionId='" + backendSessionId + '\'' +
                ", file=" + file +
                ", fileSize=" + fileSize +
                ", isCrashed=" + isCrashed +
                ", hasVideo=" + hasVideo +
                ", sessionFolder=" + sessionFolder +
                '}';
    }
}

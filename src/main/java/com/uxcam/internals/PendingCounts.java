/*
 * Immutable value of three counts with field-by-field equality, a matching hashCode and a readable
 * toString.
 */
package com.uxcam.internals;

public final class PendingCounts {

    public final int sessions;
    public final int videos;
    public final int debugLogs;

    public PendingCounts(int sessions, int videos, int debugLogs) {
        this.sessions = sessions;
        this.videos = videos;
        this.debugLogs = debugLogs;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof PendingCounts)) {
            return false;
        }

        PendingCounts other = (PendingCounts) object;

        if (sessions != other.sessions) {
            return false;
        }
        if (videos != other.videos) {
            return false;
        }
        return debugLogs == other.debugLogs;
    }

    @Override
    public int hashCode() {
        // Only the three fields feed the hash, so equal objects always hash equally.
        int result = Integer.hashCode(sessions);
        // Folds videos in through HashCodeHelper.combine with the previous result times 31, then
        // debugLogs is added without a further multiply.
        result = HashCodeHelper.combine(videos, result * 31, 31);
        result = result + Integer.hashCode(debugLogs);
        return result;
    }

    @Override
    public String toString() {
        return "PendingCounts(sessions=" + sessions + ", videos=" + videos + ", debugLogs=" + debugLogs + ")";
    }
}

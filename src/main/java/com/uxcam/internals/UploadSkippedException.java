/*
 * Checked exception with a fixed message; reason holds the same text without the prefix, so
 * callers can report it on its own.
 */
package com.uxcam.internals;

/**
 * Exception thrown when a file upload is skipped due to mobile data restrictions.
 */
public final class UploadSkippedException extends Exception {
    public final String reason;

    public UploadSkippedException() {
        super("File upload skipped: Mobile data restricted to text files only");
        this.reason = "Mobile data restricted to text files only";
    }
}

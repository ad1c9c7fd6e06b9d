/*
 * Result value recording whether data and video were uploaded, with value equality on both flags.
 */
package com.uxcam.internals;

public final class UploadSuccess extends UploadResult {
    public final boolean hasDataUploaded;

    public final boolean hasVideoUploaded;

    public UploadSuccess(boolean dataUploaded, boolean videoUploaded) {
        this.hasDataUploaded = dataUploaded;
        this.hasVideoUploaded = videoUploaded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UploadSuccess)) return false;
        UploadSuccess that = (UploadSuccess) o;
        return hasDataUploaded == that.hasDataUploaded &&
                hasVideoUploaded == that.hasVideoUploaded;
    }

    @Override
    public int hashCode() {
        // Example: (true, false) gives 1231 * 31 + 1237 = 38161 + 1237 = 39398.
        int result = Boolean.hashCode(hasDataUploaded) * 31;
        return Boolean.hashCode(hasVideoUploaded) + result;
    }

    @Override
    public String toString() {
        return "Success(dataUploaded=" + hasDataUploaded +
                ", videoUploaded=" + hasVideoUploaded + ")";
    }
}

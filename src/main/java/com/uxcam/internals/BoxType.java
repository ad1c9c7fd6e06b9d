package com.uxcam.internals;

/**
 * The four-character type code of an MP4 (ISO BMFF) box.
 */
public final class BoxType {
    public final String fourcc;

    public BoxType(String fourcc) {
        this.fourcc = fourcc;
    }

    @Override
    public String toString() {
        return fourcc;
    }
}

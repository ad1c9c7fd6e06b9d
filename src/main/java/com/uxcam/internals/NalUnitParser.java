package com.uxcam.internals;

import org.jcodec.codecs.h264.H264Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Splits Annex B H.264 data into NAL units.
 */
public final class NalUnitParser {

    /**
     * Moves the SPS and PPS units at the front of an access unit into the lists (without start
     * code or NAL header byte, the form {@link AvcConfigurationBox} writes) and advances the
     * buffer past them, so it keeps only the slices.
     */
    public static void extractParameterSets(ByteBuffer in, ArrayList<ByteBuffer> sps, ArrayList<ByteBuffer> pps) {
        H264Utils.wipePS(in, sps, pps);
    }

    /**
     * Returns the next NAL unit after a start code, without the start code, and advances the
     * buffer past it; null when no unit is left.
     */
    public static ByteBuffer nextNal(ByteBuffer buffer) {
        return H264Utils.nextNALUnit(buffer);
    }
}

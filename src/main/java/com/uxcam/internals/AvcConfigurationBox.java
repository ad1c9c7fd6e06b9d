/*
 * Builds the avcC box of an MP4 video track. The constructor fixes the profile, the level and the
 * SPS and PPS lists, and writeBody serializes them into the caller's buffer in the layout the AVC
 * configuration record requires.
 */
package com.uxcam.internals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AvcConfigurationBox extends BaseStreamer {

    public final int profile;
    public final int profileCompatibility;
    public final int level;
    public List spsList = new ArrayList();
    public final List ppsList;

    public AvcConfigurationBox(int avcProfile, int level, List sps, List pps) {
        super(new BoxType("avcC"));
        this.profile = avcProfile;
        this.profileCompatibility = 0;
        this.level = level;
        this.spsList = sps;
        this.ppsList = pps;
    }

    @Override
    public final void writeBody(ByteBuffer byteBuffer) {
        byteBuffer.put((byte) 1); // Configuration version
        byteBuffer.put((byte) this.profile); // Profile
        byteBuffer.put((byte) this.profileCompatibility); // Profile compatibility
        byteBuffer.put((byte) this.level); // Level
        // -1 writes 0xFF: the reserved bits are set and length size minus one is 3, which means
        // four-byte NAL length prefixes.
        byteBuffer.put((byte) -1); // Length size minus one, Mandatory

        // The SPS count must fit in the low five bits (0 to 31), and the top three reserved bits
        // are forced to 1.
        byteBuffer.put((byte) (0xE0 | this.spsList.size())); // 3 bits reserved, 5 bits number of SPS
        Iterator sps = this.spsList.iterator();
        while (sps.hasNext()) {
            ByteBuffer sequenceParameterSetData = (ByteBuffer) sps.next();
            // The length covers the header byte written next plus the payload's remaining bytes;
            // for example, 20 remaining bytes gives 21.
            byteBuffer.putShort((short) (sequenceParameterSetData.remaining() + 1)); // Length of this SPS
            byteBuffer.put((byte) 103); // SPS NAL unit type
            ByteBufferCopy.copy(byteBuffer, sequenceParameterSetData);
        }

        // This count byte has no reserved bits, and the cast keeps only the low eight bits of the
        // list size.
        byteBuffer.put((byte) this.ppsList.size()); // Number of PPS

        Iterator pps = this.ppsList.iterator();
        while (pps.hasNext()) {
            ByteBuffer pictureParameterSetData = (ByteBuffer) pps.next();
            byteBuffer.putShort((short) (pictureParameterSetData.remaining() + 1)); // Length of this PPS
            byteBuffer.put((byte) 104); // PPS NAL unit type
            ByteBufferCopy.copy(byteBuffer, pictureParameterSetData);
        }
    }
}

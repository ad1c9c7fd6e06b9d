/*
 * Reports whether any listed encoder supports the MIME type in hardware, scanning every codec and
 * returning at the first match.
 */
package com.uxcam.internals;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.Locale;

public final class HardwareEncoderCheck {

    public static boolean hasHardwareEncoder(String mime) {
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] infos = list.getCodecInfos();

        for (MediaCodecInfo info : infos) {
            if (!info.isEncoder()) {
                continue;
            }
            try {
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(mime);
                if (caps == null) {
                    continue;
                }
                boolean isHw;
                // From Android Q the platform flag decides; before that, names starting with
                // omx.google. or c2.android. count as software and every other encoder as
                // hardware.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    isHw = info.isHardwareAccelerated();
                } else {
                    String nameLower = info.getName().toLowerCase(Locale.ROOT);
                    boolean isSoftware = nameLower.startsWith("omx.google.")
                            || nameLower.startsWith("c2.android.");
                    isHw = !isSoftware;
                }
                if (isHw) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                // no codec for this type — keep looking.
            }
        }
        // Also false when the device lists no encoders at all.
        return false;
    }
}

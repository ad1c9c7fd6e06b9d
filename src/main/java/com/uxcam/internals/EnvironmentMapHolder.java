/*
 * Maps each Environment ordinal to a case number: 1, 2 and 3 for RELEASE, BETA and ALPHA, and 0
 * for any other constant. Each catch leaves an entry at 0 if that constant is absent at runtime.
 */
package com.uxcam.internals;

import com.uxcam.env.Environment;

public abstract class EnvironmentMapHolder {
    public static final int[] CASE_BY_ORDINAL;

    static {
        int[] ordinals = new int[Environment.values().length];
        try {
            ordinals[Environment.RELEASE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Environment.BETA.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Environment.ALPHA.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        CASE_BY_ORDINAL = ordinals;
    }
}

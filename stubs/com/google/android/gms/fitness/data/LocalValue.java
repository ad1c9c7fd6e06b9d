// Stand-in for Google Fit's on-device Recording API (play-services-fitness, not served): see FitnessLocal.
package com.google.android.gms.fitness.data;

public final class LocalValue {
    private final float value;

    LocalValue(float value) {
        this.value = value;
    }

    public int asInt() {
        return Math.round(value);
    }
}

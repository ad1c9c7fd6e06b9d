// Stand-in for Google Fit's on-device Recording API (play-services-fitness, not served): see FitnessLocal.
package com.google.android.gms.fitness.data;

public final class LocalDataPoint {
    private final float value;

    public LocalDataPoint(float value) {
        this.value = value;
    }

    public LocalValue getValue(LocalField field) {
        return new LocalValue(value);
    }
}

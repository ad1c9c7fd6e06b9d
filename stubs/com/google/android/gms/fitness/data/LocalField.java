// Stand-in for Google Fit's on-device Recording API (play-services-fitness, not served): see FitnessLocal.
package com.google.android.gms.fitness.data;

public final class LocalField {
    public static final LocalField FIELD_STEPS = new LocalField();

    private LocalField() {
    }
}

// Stand-in for Google Fit's on-device Recording API (play-services-fitness, not served): see FitnessLocal.
package com.google.android.gms.fitness.data;

public final class LocalDataType {
    public static final LocalDataType TYPE_STEP_COUNT_DELTA = new LocalDataType(DataType.TYPE_STEP_COUNT_DELTA.getName());

    private final String name;

    private LocalDataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

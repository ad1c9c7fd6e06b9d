// Stand-in for Google Fit's on-device Recording API (play-services-fitness, not served): see FitnessLocal.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.LocalDataSet;
import com.google.android.gms.fitness.data.LocalDataType;

import java.util.Collections;

public final class LocalDataReadResponse {
    private final LocalDataSet dataSet;

    public LocalDataReadResponse(LocalDataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** The points read of a data type (none for a type the request did not read). */
    public LocalDataSet getDataSet(LocalDataType dataType) {
        return dataSet.getDataType() == dataType ? dataSet : new LocalDataSet(dataType, Collections.emptyList());
    }
}

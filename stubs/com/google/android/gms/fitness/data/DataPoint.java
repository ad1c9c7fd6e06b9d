// Stand-in for Google Fit's data model (play-services-fitness, not served): see com.google.android.gms.fitness.Fitness.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataSource dataSource;
    private final DataSource originalDataSource;
    private final long startMillis;
    private final long endMillis;
    private final Value value;

    public DataPoint(DataSource dataSource, DataSource originalDataSource, long startMillis, long endMillis, Value value) {
        this.dataSource = dataSource;
        this.originalDataSource = originalDataSource;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.value = value;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataSource getOriginalDataSource() {
        return originalDataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    /** The value of one of the data type's fields. */
    public Value getValue(Field field) {
        // The field argument is ignored, so the point's one value comes back for any field, while
        // the real DataPoint gives the value of the named field.
        return value;
    }
}

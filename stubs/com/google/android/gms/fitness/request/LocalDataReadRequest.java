// Stand-in for Google Fit's on-device Recording API (play-services-fitness, not served): see FitnessLocal.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.LocalDataType;

import java.util.concurrent.TimeUnit;

public final class LocalDataReadRequest {
    private LocalDataType dataType;
    private long startMillis;
    private long endMillis;

    public LocalDataType getDataType() {
        return dataType;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final LocalDataReadRequest request = new LocalDataReadRequest();

        public Builder read(LocalDataType dataType) {
            request.dataType = dataType;
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            request.startMillis = unit.toMillis(start);
            request.endMillis = unit.toMillis(end);
            return this;
        }

        public LocalDataReadRequest build() {
            if (request.endMillis <= request.startMillis) {
                throw new IllegalStateException("Empty or reversed range: " + request.startMillis + " to " + request.endMillis);
            }
            return request;
        }
    }
}

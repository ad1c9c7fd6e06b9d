// Stand-in for Google Fit's read request (play-services-fitness, not served): the data types to aggregate, a time
// range and how to bucket it. See com.google.android.gms.fitness.Fitness.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    private final List<DataType> aggregatedDataTypes = new ArrayList<>();
    private final List<DataSource> aggregatedDataSources = new ArrayList<>();
    private long startMillis;
    private long endMillis;
    private int bucketType;
    private long bucketMillis;

    public List<DataType> getAggregatedDataTypes() {
        return aggregatedDataTypes;
    }

    public List<DataSource> getAggregatedDataSources() {
        return aggregatedDataSources;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public int getBucketType() {
        return bucketType;
    }

    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(bucketMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final DataReadRequest request = new DataReadRequest();

        public Builder aggregate(DataSource dataSource, DataType outputDataType) {
            request.aggregatedDataSources.add(dataSource);
            return this;
        }

        /**
         * The output type is ignored, and the data comes back under the input type.
         */
        public Builder aggregate(DataType inputDataType, DataType outputDataType) {
            request.aggregatedDataTypes.add(inputDataType);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            request.startMillis = unit.toMillis(start);
            request.endMillis = unit.toMillis(end);
            return this;
        }

        /** One bucket per activity whose recorded time reaches minDuration. */
        public Builder bucketByActivityType(int minDuration, TimeUnit unit) {
            request.bucketType = Bucket.TYPE_ACTIVITY_TYPE;
            request.bucketMillis = unit.toMillis(minDuration);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            request.bucketType = Bucket.TYPE_TIME;
            request.bucketMillis = unit.toMillis(duration);
            return this;
        }

        /** The device holds all of its data, so there is nothing more to ask a server for. */
        public Builder enableServerQueries() {
            return this;
        }

        /**
         * This checks nothing, while the real builder rejects a request that has no valid time
         * range, or one that aggregates without a bucketing strategy.
         */
        public DataReadRequest build() {
            return request;
        }
    }
}

// Stand-in for Google Fit's data model (play-services-fitness, not served): see com.google.android.gms.fitness.Fitness.
package com.google.android.gms.fitness.data;

public final class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private DataType dataType;
    private int type;
    private String streamName = "";
    private String appPackageName;
    private Device device;

    public DataType getDataType() {
        return dataType;
    }

    public int getType() {
        return type;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public Device getDevice() {
        return device;
    }

    /** type:data type:app[:manufacturer:model:uid]:stream */
    public String getStreamIdentifier() {
        String deviceId = device == null ? "" : ":" + device.getManufacturer() + ":" + device.getModel() + ":" + device.getUid();
        return (type == TYPE_RAW ? "raw" : "derived") + ":" + dataType.getName() + ":" + appPackageName + deviceId + ":" + streamName;
    }

    public static final class Builder {
        private final DataSource source = new DataSource();

        public Builder setDataType(DataType dataType) {
            source.dataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            source.type = type;
            return this;
        }

        public Builder setStreamName(String streamName) {
            source.streamName = streamName;
            return this;
        }

        public Builder setAppPackageName(String appPackageName) {
            source.appPackageName = appPackageName;
            return this;
        }

        public Builder setDevice(Device device) {
            source.device = device;
            return this;
        }

        /**
         * This checks nothing and hands back the one instance it filled, while the real builder
         * refuses a source that has no data type.
         */
        public DataSource build() {
            return source;
        }
    }
}

package com.lanrilix.android.googlefit.helpers;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;
import com.lanrilix.android.googlefit.models.FitDataDevice;
import com.lanrilix.android.googlefit.models.FitDataField;
import com.lanrilix.android.googlefit.models.FitDataPoint;
import com.lanrilix.android.googlefit.models.FitDataSet;
import com.lanrilix.android.googlefit.models.FitDataSource;
import com.lanrilix.android.googlefit.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Converts Google Fit read results into model objects, then into React Native maps and arrays. The
 * model pass drops empty buckets and data sets, but the React Native pass keeps every element it
 * is given.
 */
public class ParseHelper {

    /**
     * Google fit data from {@link DataReadResponse} parse to {@link FitData} list.
     *
     * @param readResponse {@link DataReadResponse}
     * @return list of {@link FitData}
     */
    public static List<FitData> parseData(DataReadResponse readResponse) {

        // The result is never null. A null response or a response with no buckets gives an empty
        // list.
        List<FitData> sessionData = new ArrayList<>();
        if (readResponse != null) {
            List<Bucket> buckets = readResponse.getBuckets();
            if (buckets != null && !buckets.isEmpty()) {
                for (Bucket bucket : buckets) {
                    FitData fitData = parseToFitData(bucket);
                    // A bucket is kept only if it has at least one data set. parseToFitData leaves
                    // fitDataSets unassigned when there are none, so both null and empty are
                    // checked.
                    if (fitData.fitDataSets != null && !fitData.fitDataSets.isEmpty()) {
                        sessionData.add(fitData);
                    }
                }
            }
        }
        return sessionData;
    }

    /**
     * Parse to  {@link FitData} from {@link Bucket}
     *
     * @param bucket {@link Bucket}
     * @return {@link FitData}
     */
    public static FitData parseToFitData(Bucket bucket) {

        if (bucket == null) {
            // A null bucket yields a FitData with no data sets, and parseData then drops it.
            return new FitData();
        }
        FitData fitData = new FitData();
        fitData.activity = bucket.getActivity();
        // Times are epoch milliseconds and are passed to React Native in that unit.
        fitData.startTime = bucket.getStartTime(TimeUnit.MILLISECONDS);
        fitData.endTime = bucket.getEndTime(TimeUnit.MILLISECONDS);
        List<FitDataSet> fitDataSets = parseToFitDataSet(bucket);
        // An empty list is not assigned, so fitDataSets keeps whatever default FitData gives it.
        if (!fitDataSets.isEmpty()) {
            fitData.fitDataSets = fitDataSets;
        }
        return fitData;
    }

    /**
     * Parse to  {@link FitDataSet} from {@link Bucket}
     *
     * @param bucket {@link Bucket}
     * @return {@link List<FitDataSet>}
     */
    public static List<FitDataSet> parseToFitDataSet(Bucket bucket) {

        List<FitDataSet> fitDataSets = new ArrayList<>();
        if (bucket != null && bucket.getDataSets() != null && !bucket.getDataSets().isEmpty()) {

            for (DataSet dataSet : bucket.getDataSets()) {
                FitDataSet fitDataSetItem = parseToFitDataSetItem(dataSet);
                // Data sets with no points are skipped, so every kept set holds at least one
                // point.
                if (fitDataSetItem.dataPoints != null && !fitDataSetItem.dataPoints.isEmpty()){
                    fitDataSets.add(fitDataSetItem);
                }

            }
        }
        return fitDataSets;
    }

    /**
     * Parse to  {@link FitDataSet} from {@link DataSet}
     *
     * @param dataSet {@link DataSet}
     * @return {@link FitDataSet}
     */
    public static FitDataSet parseToFitDataSetItem(DataSet dataSet) {

        FitDataSet fitDataSetItem = new FitDataSet();
        if (dataSet == null) {
            return fitDataSetItem;
        }
        fitDataSetItem.dataPoints = parseToFitDataPoint(dataSet);
        return fitDataSetItem;
    }

    /**
     * Parse to  {@link FitDataPoint} list from {@link DataSet}
     *
     * @param dataSet {@link DataSet}
     * @return {@link List<FitDataPoint>}
     */
    public static List<FitDataPoint> parseToFitDataPoint(DataSet dataSet) {

        List<FitDataPoint> fitDataPoint = new ArrayList<>();
        // A null dataSet returns an empty list. getDataPoints() is called without a null check.
        if (dataSet == null || dataSet.getDataPoints().isEmpty()) {
            return fitDataPoint;
        }
        for (DataPoint dataPoint : dataSet.getDataPoints()) {
            FitDataPoint fitDataPointItem = parseToFitDataPointItem(dataPoint);
            fitDataPoint.add(fitDataPointItem);
        }
        return fitDataPoint;
    }

    /**
     * Parse to  {@link FitDataPoint} from {@link DataPoint}
     *
     * @param dataPoint {@link DataPoint}
     * @return {@link FitDataPoint}
     */
    public static FitDataPoint parseToFitDataPointItem(DataPoint dataPoint) {

        FitDataPoint fitDataPointItem = new FitDataPoint();
        if (dataPoint == null) {
            return fitDataPointItem;
        }
        fitDataPointItem.startTime = dataPoint.getStartTime(TimeUnit.MILLISECONDS);
        fitDataPointItem.endTime = dataPoint.getEndTime(TimeUnit.MILLISECONDS);
        fitDataPointItem.fitDataSource = parseToFitDataSource(dataPoint.getDataSource());
        fitDataPointItem.originalFitDataSource = parseToFitDataSource(dataPoint.getOriginalDataSource());
        // Fields are listed from the point's data type, one entry for each field the type defines.
        fitDataPointItem.fitDataFields = parseToFitDataField(dataPoint, dataPoint.getDataType());
        return fitDataPointItem;
    }

    /**
     * Parse to  {@link FitDataSource} from {@link DataSource}
     *
     * @param dataSource {@link DataSource}
     * @return {@link FitDataSource}
     */
    public static FitDataSource parseToFitDataSource(DataSource dataSource) {

        FitDataSource fitDataSource = new FitDataSource();
        if (dataSource == null) {
            return fitDataSource;
        }
        fitDataSource.appPKGName = dataSource.getAppPackageName();
        // name and streamName both take getStreamName(), so the two keys always carry the same
        // value.
        fitDataSource.name = dataSource.getStreamName();
        fitDataSource.streamId = dataSource.getStreamIdentifier();
        fitDataSource.streamName = dataSource.getStreamName();
        // Any source type other than TYPE_RAW is labelled "TYPE_DERIVED".
        fitDataSource.type = dataSource.getType() == DataSource.TYPE_RAW ? "TYPE_RAW" : "TYPE_DERIVED";
        fitDataSource.fitDataDevice = parseToFitDataDevice(dataSource.getDevice());
        return fitDataSource;
    }

    /**
     * Parse to  {@link FitDataDevice} from {@link Device}
     *
     * @param device {@link Device}
     * @return {@link FitDataDevice}
     */
    public static FitDataDevice parseToFitDataDevice(Device device) {

        FitDataDevice fitDataDevice = new FitDataDevice();
        if (device == null) {
            return fitDataDevice;
        }
        // Utils turns the numeric device type into text.
        fitDataDevice.deviceType = Utils.getDataSourceTypeString(device.getType());
        fitDataDevice.deviceManufacturer = device.getManufacturer();
        fitDataDevice.deviceModel = device.getModel();
        fitDataDevice.deviceUID = device.getUid();
        return fitDataDevice;
    }

    /**
     * Parse to  {@link FitDataField} list from {@link DataType}
     *
     * @param dataPoint {@link DataPoint}
     * @param dataType  {@link DataType}
     * @return {@link List<FitDataField>}
     */
    public static List<FitDataField> parseToFitDataField(DataPoint dataPoint, DataType dataType) {

        List<FitDataField> fitDataField = new ArrayList<>();
        if (dataType == null || dataType.getFields() == null || dataType.getFields().isEmpty()) {
            return fitDataField;
        }
        for (Field field : dataType.getFields()) {
            // The value is looked up on dataPoint for each field the type defines.
            FitDataField fitDataFieldItem = parseToFitDataFieldItem(field, dataPoint.getValue(field));
            fitDataField.add(fitDataFieldItem);
        }
        return fitDataField;
    }

    /**
     * Parse to  {@link FitDataField} from {@link Field} and {@link Value}
     *
     * @param field {@link Field}
     * @param value {@link Value}
     * @return {@link FitDataField}
     */
    public static FitDataField parseToFitDataFieldItem(Field field, Value value) {

        FitDataField fitDataField = new FitDataField();
        // A missing field or value leaves both name and value unset.
        if (field == null || value == null) {
            return fitDataField;
        }
        fitDataField.name = field.getName();
        // Values are passed on as text whatever their numeric format, so consumers parse numbers
        // themselves.
        fitDataField.value = value.toString();
        return fitDataField;
    }

    /**
     * Parse to {@link WritableArray} from {@link List<FitData>}
     * @param fitData {@link List<FitData>}
     * @return {@link WritableArray}
     */
    public static WritableArray parseDataRN(List<FitData> fitData) {

        // Null or empty input gives an empty array, never null.
        WritableArray fitDataArray = new WritableNativeArray();
        if (fitData == null || fitData.isEmpty()) {
            return fitDataArray;
        }
        for (FitData data : fitData) {
            WritableMap fitDataItem = parseToFitDataRN(data);
            fitDataArray.pushMap(fitDataItem);
        }
        return fitDataArray;
    }

    /**
     * Parse to {@link WritableMap} from {@link FitData}
     * @param fitData {@link FitData}
     * @return {@link WritableMap}
     */
    public static WritableMap parseToFitDataRN(FitData fitData) {

        if (fitData == null) {
            return new WritableNativeMap();
        }
        WritableMap fitDataItem = new WritableNativeMap();
        fitDataItem.putString("activity", fitData.activity);
        // Millisecond longs become doubles. Doubles hold whole numbers exactly up to 2^53 (about
        // 9.0e15), far above epoch millis such as 1.7e12, so no precision is lost.
        fitDataItem.putDouble("start_time", fitData.startTime);
        fitDataItem.putDouble("end_time", fitData.endTime);
        fitDataItem.putArray("data_set", parseToFitDataSetRN(fitData));
        return fitDataItem;
    }

    /**
     * Parse to {@link WritableArray} from {@link FitData}
     * @param fitData {@link FitData}
     * @return {@link WritableArray}
     */
    public static WritableArray parseToFitDataSetRN(FitData fitData) {

        WritableArray fitDataSetArray = new WritableNativeArray();
        if (fitData == null || fitData.fitDataSets == null) {
            return fitDataSetArray;
        }
        for (FitDataSet fitDataSet : fitData.fitDataSets) {
            WritableMap fitDataSetItem = parseToFitDataSetItemRN(fitDataSet);
            fitDataSetArray.pushMap(fitDataSetItem);
        }
        return fitDataSetArray;
    }

    /**
     * Parse to {@link WritableMap} from {@link FitDataSet}
     * @param fitDataSet {@link FitDataSet}
     * @return {@link WritableMap}
     */
    public static WritableMap parseToFitDataSetItemRN(FitDataSet fitDataSet) {

        WritableMap fitDataSetItem = new WritableNativeMap();
        if (fitDataSet == null) {
            return fitDataSetItem;
        }
        fitDataSetItem.putArray("data_point", parseToFitDataPointRN(fitDataSet));
        return fitDataSetItem;
    }

    /**
     * Parse to {@link WritableArray} from {@link FitDataSet}
     * @param fitDataSet {@link FitDataSet}
     * @return {@link WritableArray}
     */
    public static WritableArray parseToFitDataPointRN(FitDataSet fitDataSet) {

        WritableArray fitDataPointArray = new WritableNativeArray();
        if (fitDataSet == null) {
            return fitDataPointArray;
        }
        // Assumes dataPoints is non-null. Sets that come through parseData always have at least
        // one point.
        for (FitDataPoint fitDataPoint : fitDataSet.dataPoints) {
            WritableMap fitDataPointItem = parseToFitDataPointItemRN(fitDataPoint);
            fitDataPointArray.pushMap(fitDataPointItem);
        }
        return fitDataPointArray;
    }

    /**
     * Parse to {@link WritableMap} from {@link FitDataPoint}
     * @param fitDataPoint {@link FitDataPoint}
     * @return {@link WritableMap}
     */
    public static WritableMap parseToFitDataPointItemRN(FitDataPoint fitDataPoint) {

        WritableMap fitDataPointItem = new WritableNativeMap();
        if (fitDataPoint == null) {
            return fitDataPointItem;
        }
        fitDataPointItem.putDouble("start_time", fitDataPoint.startTime);
        fitDataPointItem.putDouble("end_time", fitDataPoint.endTime);
        fitDataPointItem.putMap("data_source", parseToFitDataSourceRN(fitDataPoint.fitDataSource));
        fitDataPointItem.putMap("original_data_source", parseToFitDataSourceRN(fitDataPoint.originalFitDataSource));
        fitDataPointItem.putArray("fields", parseToFitDataFieldRN(fitDataPoint));
        return fitDataPointItem;
    }

    /**
     * Parse to {@link WritableMap} from {@link FitDataSource}
     * @param fitDataSource {@link FitDataSource}
     * @return {@link WritableMap}
     */
    public static WritableMap parseToFitDataSourceRN(FitDataSource fitDataSource) {

        WritableMap fitDataSourceItem = new WritableNativeMap();
        if (fitDataSource == null) {
            return fitDataSourceItem;
        }
        fitDataSourceItem.putString("app_pkg_name", fitDataSource.appPKGName);
        fitDataSourceItem.putString("name", fitDataSource.name);
        fitDataSourceItem.putString("stream_id", fitDataSource.streamId);
        fitDataSourceItem.putString("stream_name", fitDataSource.streamName);
        fitDataSourceItem.putString("type", fitDataSource.type);
        // The key is "fitDataDevice", unlike the snake_case keys beside it, and consumers read it
        // under that exact name.
        fitDataSourceItem.putMap("fitDataDevice", parseToFitDataDeviceRN(fitDataSource.fitDataDevice));

        return fitDataSourceItem;
    }

    /**
     * Parse to {@link WritableMap} from {@link FitDataDevice}
     * @param fitDataDevice {@link FitDataDevice}
     * @return {@link WritableMap}
     */
    public static WritableMap parseToFitDataDeviceRN(FitDataDevice fitDataDevice) {

        WritableMap fitDataDeviceItem = new WritableNativeMap();
        if (fitDataDevice == null) {
            return fitDataDeviceItem;
        }
        fitDataDeviceItem.putString("device_type", fitDataDevice.deviceType);
        fitDataDeviceItem.putString("device_manufacturer", fitDataDevice.deviceManufacturer);
        fitDataDeviceItem.putString("device_model", fitDataDevice.deviceModel);
        fitDataDeviceItem.putString("device_uid", fitDataDevice.deviceUID);
        return fitDataDeviceItem;
    }

    /**
     * Parse to {@link WritableArray} from {@link FitDataPoint}
     * @param fitDataPoint {@link FitDataPoint}
     * @return {@link WritableArray}
     */
    public static WritableArray parseToFitDataFieldRN(FitDataPoint fitDataPoint) {

        WritableArray fitDataFieldArray = new WritableNativeArray();
        if (fitDataPoint == null || fitDataPoint.fitDataFields == null || fitDataPoint.fitDataFields.isEmpty()) {
            return fitDataFieldArray;
        }
        for (FitDataField fitDataField : fitDataPoint.fitDataFields) {
            WritableMap fitDataFieldItem = parseToFitDataFieldItemRN(fitDataField);
            fitDataFieldArray.pushMap(fitDataFieldItem);
        }

        return fitDataFieldArray;
    }

    /**
     * Parse to {@link WritableMap} from {@link FitDataField}
     * @param fitDataField {@link FitDataField}
     * @return {@link WritableMap}
     */
    public static WritableMap parseToFitDataFieldItemRN(FitDataField fitDataField) {

        WritableMap fitDataFieldItem = new WritableNativeMap();
        if (fitDataField == null) {
            return fitDataFieldItem;
        }
        fitDataFieldItem.putString("name", fitDataField.name);
        fitDataFieldItem.putString("value", fitDataField.value);
        return fitDataFieldItem;
    }

    /**
     * Parse to  {@link FitDataDaily} from {@link DataReadResponse}
     *
     * @param readResponse {@link DataReadResponse}
     * @param time the time the daily date is formatted from
     * @return {@link FitDataDaily}
     */
    public static FitDataDaily parseDataDaily(DataReadResponse readResponse, long time) {

        // The date is set before the null checks, so even an empty result carries it.
        FitDataDaily fitDataDaily = new FitDataDaily();
        fitDataDaily.date = Utils.getFormattedTimeDate(time);
        if (readResponse == null) {
            return fitDataDaily;
        }
        List<FitData> sessionData = parseData(readResponse);
        // parseData never returns null, so only the empty case applies here.
        if (sessionData == null || sessionData.size() == 0) {
            return fitDataDaily;
        }
        for (FitData fitData : sessionData){
            if (fitData.fitDataSets == null || fitData.fitDataSets.size() == 0){
                continue;
            }
            for (FitDataSet fitDataSet : fitData.fitDataSets){

                if (fitDataSet.dataPoints == null || fitDataSet.dataPoints.size() == 0){
                    continue;
                }
                for (FitDataPoint fitDataPoint : fitDataSet.dataPoints){

                    if (fitDataPoint.fitDataFields == null || fitDataPoint.fitDataFields.size() == 0){
                        continue;
                    }
                    for (FitDataField fitDataField : fitDataPoint.fitDataFields){

                        // Only "steps", "distance" and "calories" are copied. Each match
                        // overwrites the previous one, so the last value in bucket, set and point
                        // order wins and nothing is summed.
                        switch (fitDataField.name){
                            case "steps":
                                fitDataDaily.steps = fitDataField.value;
                                break;
                            case "distance":
                                fitDataDaily.distance = fitDataField.value;
                                break;
                            case "calories":
                                fitDataDaily.calories = fitDataField.value;
                                break;
                            default:
                        }
                    }
                    // The sources likewise come from the last point that has one.
                    if(fitDataPoint.fitDataSource != null) {
                        fitDataDaily.fitDataSource = fitDataPoint.fitDataSource;
                    }
                    if(fitDataPoint.originalFitDataSource != null) {
                        fitDataDaily.originalFitDataSource = fitDataPoint.originalFitDataSource;
                    }
                }
            }
        }

        return fitDataDaily;
    }
}

/*
 * Where readings come from: app package, stream ids, type and device.
 */
package com.lanrilix.android.googlefit.models;

public class FitDataSource {
    public String appPKGName;
    public String name;
    public String streamId;
    public String streamName;
    public String type;
    public FitDataDevice fitDataDevice;
}

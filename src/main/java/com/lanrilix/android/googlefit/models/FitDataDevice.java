/*
 * The device behind a FitDataSource: type, maker, model and id.
 */
package com.lanrilix.android.googlefit.models;

public class FitDataDevice {
    public String deviceType;
    public String deviceManufacturer;
    public String deviceModel;
    public String deviceUID;
}

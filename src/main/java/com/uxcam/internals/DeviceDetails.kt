package com.uxcam.internals

 /**
  * platform defaults to "android"; screenResolution and timezone may be null.
  */
 data class DeviceDetails(
    /** Unique identifier for the device */
    val deviceId: String,
    /** Device type classification (e.g., "mobile", "tablet") */
    val deviceType: String,
    /** Device model name (e.g., "Galaxy S21", "iPhone 12 Pro") */
    val deviceModel: String,
    /** Operating system version (e.g., "12.0", "iOS 15.1") */
    val osVersion: String,
    /** Platform name */
    val platform: String = "android",
    /** Screen resolution (e.g., "1080x2400", "828x1792") */
    val screenResolution: String?,
    /** Device timezone identifier (e.g., "America/New_York", "Europe/London") */
    val timezone: String?
) {
    /**
     * The output is labelled DeviceInfo, not DeviceDetails, and includes the full deviceId.
     */
    override fun toString(): String =
        "DeviceInfo(deviceId=$deviceId, deviceType=$deviceType, deviceModel=$deviceModel, " +
            "osVersion=$osVersion, platform=$platform, screenResolution=$screenResolution, " +
            "timezone=$timezone)"
}

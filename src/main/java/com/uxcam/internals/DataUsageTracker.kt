/*
 * Decides whether a session folder may be uploaded on the current connection. Wi-Fi always passes.
 * Mobile passes only when a positive monthly limit is set and the folder fits in what remains of
 * it. Every other case is refused. Before any of this, the stored month is compared with the
 * current one, and the usage counter in shared preferences is reset to zero when they differ.
 * Nothing in this class adds to that counter; it is only read here.
 */
package com.uxcam.internals

import android.content.Context
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.Util
import java.io.File
import java.util.Calendar

/**
 * Tracks mobile data usage to ensure it stays within monthly limits.
 */
class DataUsageTracker(
    private val networkManager: NetworkManager
) {

    /**
     * Checks whether the session can be uploaded on the current network within the monthly mobile data limit.
     */
    fun canUpload(context: Context, file: File): Boolean {
        val networkType = networkManager.getNetworkType(context)
        val sharedPreferences = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
        // A missing key reads as 0, which never equals a month from 1 to 12, so the first call
        // always resets the quota.
        val monthFromStore = sharedPreferences?.getInt("current_month", 0) ?: 0

        // Calendar.MONTH is zero-based, so +1 gives 1 for January through 12 for December. Only
        // the month number is stored, so the year plays no part in the comparison.
        val currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1

        if (monthFromStore != currentMonth) {
            PreferencesStore(context).putInt("current_month", currentMonth)
            PreferencesStore(context).putMobileDataUsed(0L)
            Verbose.debugD("New Month $currentMonth, resetting quota")
        }

        // Handle mobile data
        if (networkType == ConnectionType.MOBILE && DataModelConfig.mobileDataLimitMb > 0) {
            // Measures the whole parent folder, not only the given file, so every file in the
            // session folder counts against the quota.
            val fileSize = Util.folderSize(file.parentFile)
            // Converted to Long before multiplying, so the product is computed in Long; for
            // example, 10 MB gives 10,485,760 bytes.
            val mobileDataLimitInBytes = DataModelConfig.mobileDataLimitMb.toLong() * 1024 * 1024
            val sharedPrefs = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
            val currentUsage = sharedPrefs?.getLong("mobile_data_used_size", 0L) ?: 0L

            Verbose.w(
                "Used mobile data: $currentUsage",
                Verbose.LogTag.SESSION
            )

            // With a limit of 10,485,760 and usage of 9,000,000, 1,485,760 bytes remain: a
            // 2,000,000-byte folder is refused and a 1,000,000-byte folder passes. If usage is
            // above the limit, the remainder is negative and every folder is refused.
            if (fileSize > mobileDataLimitInBytes - currentUsage) {
                val message = "Session upload failed with reason: due to monthly mobile data limit " +
                        "which is set to $mobileDataLimitInBytes kb"
                Verbose.e(
                    message,
                    Verbose.LogTag.SESSION
                )

                val fields = HashMap<String, String>()
                val title = "[ #event# ]".replace("#event#", "Monthly Data Limit Reached")
                fields["site_of_error"] = "DataUsageTrackerImpl::isBelowDataSizeLimit"
                fields["data_limit_kb"] = mobileDataLimitInBytes.toString()
                TelemetryLogger.logWarning(title, fields)

                return false
            } else {
                return true
            }

        } else if (networkType == ConnectionType.WIFI) {
            return true
        }

        // Reached for MOBILE when no positive limit is set, and for every connection type other
        // than MOBILE and WIFI.
        Verbose.e(
            "Session upload failed with reason: due to 3G / WIFI policy",
            Verbose.LogTag.SESSION
        )

        return false
    }
}

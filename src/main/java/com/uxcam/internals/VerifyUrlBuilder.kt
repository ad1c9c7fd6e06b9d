package com.uxcam.internals

import android.content.pm.PackageManager
import com.uxcam.screenaction.utils.Util

class VerifyUrlBuilder {
  private val manifestReader = ManifestVerificationEnvironmentReader()

  private val endpoints = mapOf(
    "production" to "https://{subDomain}.{region}.verify.analytics.example/v4/verify",
    "staging" to "https://{subDomain}.{region}.staging-analytics.example/v4/verify",
  )

  fun buildVerifyUrl(region: String, subDomain: String): String {
    // Server region from the app manifest's meta-data, empty when absent
    var serverRegion = ""
    // Only NameNotFoundException is caught here; any other exception reaches the caller.
    try {
      val currentContext = Util.getCurrentContext()
      val applicationInfo = currentContext?.packageManager
        ?.getApplicationInfo(Util.getCurrentContext().packageName, PackageManager.GET_META_DATA)
      val metaData = applicationInfo?.metaData
      metaData?.getString("UXCamServerRegion")?.let { serverRegion = it }
    } catch (e: PackageManager.NameNotFoundException) {
      // Package not found: keep the empty region, production is used below
    }
    // An empty or unrecognised manifest region falls back to PRODUCTION.
    val env = ServerEnvironment.entries.find { it.key == serverRegion } ?: ServerEnvironment.PRODUCTION
    // An environment with no entry in endpoints gets the production URL. The system property
    // uxcam.verify.url (a URL, optionally with {region} and {subDomain}) points a run or a test at
    // another server, such as the backend stand-in on this machine.
    val endpointBase = System.getProperty("uxcam.verify.url") ?: endpoints[env.key] ?: endpoints["production"]!!
    return endpointBase
      .replace("{region}", region.ifBlank { "us" })
      .replace("{subDomain}", subDomain)
  }
}

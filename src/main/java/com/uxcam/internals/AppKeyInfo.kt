/*
 * Splits a key string into a bare key and an optional region suffix, then stores the last 10 hex
 * digits of the SHA-256 of both the full input and the bare key.
 */
package com.uxcam.internals

import java.security.MessageDigest

class AppKeyInfo(appKeyWithRegion: String) {

    var appKey: String = ""
    var region: String = "us" // Default
    var fullKeyHash: String = ""
    var appKeyHash: String = ""

    init {
        val parts = appKeyWithRegion.split("-")
        var regionCode: String? = parts.lastOrNull()?.lowercase()

        // The last dash segment counts as a region only if it has 2 or 3 letters or digits and is
        // not the whole input, so "ab-cd-EU" gives region "eu" and key "ab-cd", while "abcd" keeps
        // "us".
        if (regionCode != null && regionCode.length in 2..3 && regionCode.all { it.isLetterOrDigit() } && parts.size > 1) {
            region = regionCode
            appKey = parts.dropLast(1).joinToString("-")
        } else {
            appKey = appKeyWithRegion // fallback
        }

        val digestAppKeyRegion = MessageDigest.getInstance("SHA-256").digest(appKeyWithRegion.toByteArray(Charsets.UTF_8))
        fullKeyHash = digestAppKeyRegion.joinToString("") { "%02x".format(it) }.takeLast(10)

        val digestAppKey = MessageDigest.getInstance("SHA-256").digest(appKey.toByteArray(Charsets.UTF_8))
        appKeyHash = digestAppKey.joinToString("") { "%02x".format(it) }.takeLast(10)
    }

}

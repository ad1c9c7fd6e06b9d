package com.uxcam.internals

import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenshot.di.ScreenshotModule

class VerificationHasher(val network: HttpClientHolder) {
    companion object {
        /**
         * Returns the verify URLs for the full-key hash and the app-key hash, both in the key's
         * region. RecordingComponents and the URL builder are created and cached on first use.
         */
        fun hashPair(
            appKey: String
        ): Pair<String, String> {
            val key = AppKeyInfo(appKey)
            
            // Get VerifyUrlBuilder from RecordingComponents
            val components = RecordingComponents.INSTANCE ?: RecordingComponents(
                ScreenshotModule.getInstance(), 
                ScreenActionModule.getInstance()
            ).also { RecordingComponents.INSTANCE = it }
            
            val verifyUrlBuilder = components.verifyUrlBuilder ?: VerifyUrlBuilder().also { 
                components.verifyUrlBuilder = it 
            }
            
            val fullUrl = verifyUrlBuilder.buildVerifyUrl(key.region, key.fullKeyHash)

            val appUrl = verifyUrlBuilder.buildVerifyUrl(key.region, key.appKeyHash)
            
            return Pair(fullUrl, appUrl)
        }
    }
}

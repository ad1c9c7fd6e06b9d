package com.uxcam.screenshot.capture.di

import android.app.Activity
import android.app.Application
import com.uxcam.screenshot.capture.FrameCaptureAdapter
import com.uxcam.screenshot.capture.ResourcePoolManager
import com.uxcam.screenshot.di.ScreenshotModule

/**
 * The frame capture's single instance: one bitmap pool and the adapter that draws frames into it.
 */
class FrameCaptureModule private constructor() {
    private val resourcePoolManager = ResourcePoolManager()
    private val adapter by lazy { FrameCaptureAdapter(resourcePoolManager, ScreenshotModule.getInstance()) }

    /**
     * The adapter draws whichever activity it is given, so all activities share one.
     */
    fun getAdapter(activity: Activity): FrameCaptureAdapter = adapter

    fun getResourceManager(application: Application?): ResourcePoolManager? = resourcePoolManager

    companion object {
        private val instance = FrameCaptureModule()

        @JvmStatic
        fun getInstance(): FrameCaptureModule = instance
    }
}

package com.uxcam.internals

/** Helper shared by all app-launch trackers (AppLaunchTracker.sharedHelper); it holds no state. */
class SharedHelper

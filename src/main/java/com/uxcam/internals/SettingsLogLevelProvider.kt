package com.uxcam.internals

/**
 * Source of the settings' log level handed to [DynamicLogLevelFilter]; the level itself is
 * DataModelConfig.logLevel, which SettingsApplier writes from the verified settings.
 */
object SettingsLogLevelProvider

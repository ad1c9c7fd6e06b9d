package com.uxcam.internals

import com.uxcam.screenshot.occlusion.OcclusionRulesRepository

/**
 * Where settings that change what is recorded are handed on: the occlusion rules in force
 * (RecordingComponents.eventDispatcher, built by SettingsApplier).
 */
internal class EventDispatcher(val occlusionRulesRepository: OcclusionRulesRepository)

package com.uxcam.internals

/** The environment part of a verification request. */
data class EnvironmentInfo(val type: EnvironmentType) {
    val name: String
        get() = type.name
}

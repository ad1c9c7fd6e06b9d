package com.uxcam.internals

/** The environment part of a verification request. */
data class Environment2(val type: EnvironmentType) {
    val name: String
        get() = type.name
}

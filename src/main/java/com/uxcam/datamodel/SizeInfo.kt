package com.uxcam.datamodel

/** A measured size in kilobytes. */
class SizeInfo {
    @JvmField
    var sizeKb: Double = 0.0
}

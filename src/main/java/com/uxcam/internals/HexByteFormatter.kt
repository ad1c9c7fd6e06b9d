package com.uxcam.internals

// Formats a byte as two lowercase hex digits
internal val HexByteFormatter: (Any?) -> String = { "%02x".format((it as Number).toByte()) }

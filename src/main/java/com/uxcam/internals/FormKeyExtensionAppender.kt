package com.uxcam.internals

import java.io.File

// Appends the file's extension to the `key` form field when it has none.
internal object FormKeyExtensionAppender : (MutableMap<String, String>, File) -> Unit {
    override fun invoke(formFields: MutableMap<String, String>, file: File) {
        val key = formFields["key"] ?: return
        // A dot anywhere, even in a directory segment like "v1.2/k", prevents appending.
        if (key.contains('.')) return
        val ext = file.extension
        if (ext.isNotEmpty()) formFields["key"] = "$key.$ext"
    }
}

/*
 * Maps a file name to its FileType, trying each enum constant's own matcher first and then
 * case-insensitive name rules, and throws when nothing fits.
 */
package com.uxcam.internals

internal object FileTypeResolver {

    fun resolveFileType(fileName: String): FileType {

        // Check enum-driven matching first
        FileType.values()
            .firstOrNull { it.matches(fileName) }
            ?.let { return it }

        val lowerName = fileName.lowercase()

        // For example, "Data_1.ZIP" lowercases to "data_1.zip" and resolves to DATA when no
        // constant matched.
        if (lowerName.startsWith("data") && lowerName.endsWith(".zip")) {
            return FileType.DATA
        }

        if (lowerName.startsWith("video") && lowerName.endsWith(".zip")) {
            return FileType.VIDEO
        }

        if (lowerName == "bundle.zip".lowercase()) {
            return FileType.BUNDLE
        }

        if (lowerName == "UXCamDebugLog.log".lowercase()) {
            return FileType.DEBUG_LOG
        }

        if (lowerName.startsWith("icon")) {
            return FileType.ICON
        }

        throw Exception("Unknown UXCam File, $fileName")
    }
}

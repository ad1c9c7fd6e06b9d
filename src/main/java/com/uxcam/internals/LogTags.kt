package com.uxcam.internals

internal object LogTags {
    /**
     * Caps the tag at 23 characters. For example, a 30-character anonymous class name keeps its
     * last 23 characters.
     */
    fun simpleTag(clazz: Any): String {
        if (!clazz.javaClass.isAnonymousClass) {
            val name = clazz.javaClass.simpleName
            return if (name.length > 23) {
                name.substring(0, 23)
            } else name
        } else {
            val name = clazz.javaClass.name
            // Anonymous classes have an empty simple name, so keep the end of the full name
            return if (name.length > 23) {
                name.substring(name.length - 23, name.length)
            } else {
                name
            }
        }

    }
}

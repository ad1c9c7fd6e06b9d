/*
 * Holds the set of file types treated as text for upload policy: icons, debug logs and bundles.
 */
package com.uxcam.internals;

import java.util.Set;

import kotlin.collections.SetsKt;

/**
 * File category definitions for upload policies.
 */
public abstract class FileCategories {

    public static final Set textCategories;

    static {
        // Built once in the static initializer; the Kotlin setOf result is read-only, and
        // membership follows FileType equality.
        textCategories = SetsKt.setOf(new FileType[]{FileType.ICON, FileType.DEBUG_LOG, FileType.BUNDLE});
    }
}

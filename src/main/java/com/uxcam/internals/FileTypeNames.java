/*
 * Fixed lookup from FileType constants to their string names, built once as a read-only Kotlin
 * map.
 */
package com.uxcam.internals;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public abstract class FileTypeNames {
    /**
     * Declared as a raw Map, so a lookup returns Object and callers must cast it to String.
     */
    public static final Map names = MapsKt.mapOf(
            TuplesKt.to(FileType.DATA, "data"),
            TuplesKt.to(FileType.VIDEO, "video"),
            TuplesKt.to(FileType.ICON, "icon"),
            TuplesKt.to(FileType.DEBUG_LOG, ""),
            TuplesKt.to(FileType.BUNDLE, "bundle"));
}

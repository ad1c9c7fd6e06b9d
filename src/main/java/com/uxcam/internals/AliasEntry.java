package com.uxcam.internals;

/**
 * Data-reference entry type of 'alis' and 'cios'.
 */
public final class AliasEntry {
    public static int flagValue;
}

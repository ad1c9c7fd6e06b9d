package com.uxcam.internals;

/**
 * Base of the data-reference type table.
 */
public class ReferenceMap {
    public static int reference;
}

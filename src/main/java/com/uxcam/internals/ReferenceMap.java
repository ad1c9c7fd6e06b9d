package com.uxcam.internals;

import java.util.HashMap;

/**
 * Base of the data-reference type table.
 */
public class ReferenceMap {
    public static int reference;

    /** Four-character entry type to the class of that entry, filled by the subclass. */
    public final HashMap mappings = new HashMap();
}

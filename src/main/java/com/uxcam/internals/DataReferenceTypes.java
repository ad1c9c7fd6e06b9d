package com.uxcam.internals;

/**
 * Maps four-character codes to entry classes; "url " needs its trailing space.
 */
public final class DataReferenceTypes extends ReferenceMap {
    public DataReferenceTypes() {
        mappings.put("url ", DefaultBase.class);
        mappings.put("alis", AliasEntry.class);
        mappings.put("cios", AliasEntry.class);
    }
}

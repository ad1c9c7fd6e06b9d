package com.uxcam.internals;

import java.util.HashMap;

/**
 * Maps four-character entry types to classes. 'alis' and 'cios' share AliasEntry.
 */
public final class DataReferenceTypes extends ReferenceMap {
    public DataReferenceTypes() {
        HashMap hashMap = new HashMap();
        hashMap.put("url ", DefaultBase.class);
        int flagValue = AliasEntry.flagValue;
        hashMap.put("alis", AliasEntry.class);
        hashMap.put("cios", AliasEntry.class);
    }
}

/*
 * Mutable pair linking a tag screen name to its FragmentData; toString prints both fields, using
 * labels that differ from the field names.
 */
package com.uxcam.internals;

public final class FragmentDataAssociation {

    public String tagScreenName;

    public FragmentData fragmentData;

    @Override
    public String toString() {
        return "UXCamFragmentDataAssociate{" +
                "tagScreenName='" + tagScreenName + '\'' +
                ", uxCamFragmentData=" + fragmentData +
                '}';
    }
}

/*
 * Holds two independent, initially empty lists of untyped objects.
 */
package com.uxcam.internals;

import java.util.ArrayList;

public final class ListPair {
    public final ArrayList<Object> first = new ArrayList();
    public final ArrayList<Object> second = new ArrayList();
}

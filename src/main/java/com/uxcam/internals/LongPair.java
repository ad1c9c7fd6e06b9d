/*
 * Immutable pair of long values, stored by CallPair with each request.
 */
package com.uxcam.internals;

public final class LongPair {

    public final long first;
    public final long second;

    public LongPair(long first, long second) {
        this.first = first;
        this.second = second;
    }
}

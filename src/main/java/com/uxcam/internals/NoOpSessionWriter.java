/*
 * Implements SessionWriter with an onAnr that does nothing.
 */
package com.uxcam.internals;

import android.util.Pair;

public final class NoOpSessionWriter implements SessionWriter {
    @Override
    public final void onAnr(Pair pair, long trace) {
    }
}

/*
 * Holds a coroutine Job, initially null, with a fixed tick interval.
 */
package com.uxcam.internals;

import kotlinx.coroutines.Job;

public final class JobHolder {

    public Job job;
    public final int tickIntervalMs;

    public JobHolder(int tickIntervalMs) {
        this.tickIntervalMs= tickIntervalMs;
    }
}

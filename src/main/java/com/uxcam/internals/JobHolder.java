package com.uxcam.internals;

import kotlinx.coroutines.Job;

public final class JobHolder {

    /**
     * Not set by the constructor, so it stays null until something assigns a Job.
     */
    public Job job;
    public final int capacity;

    public JobHolder(int capacity) {
        this.capacity= capacity;
    }
}

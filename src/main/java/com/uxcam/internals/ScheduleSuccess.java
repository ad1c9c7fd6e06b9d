/*
 * Stateless success result for scheduling, shared through a single INSTANCE.
 */
package com.uxcam.internals;

public final class ScheduleSuccess extends ScheduleResult {
    public static final ScheduleSuccess INSTANCE = new ScheduleSuccess();
}

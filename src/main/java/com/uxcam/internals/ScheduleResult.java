/*
 * Empty abstract base for the results of a scheduling attempt; ScheduleSuccess is one subtype.
 */
package com.uxcam.internals;

public abstract class ScheduleResult {
}

/*
 * Empty marker interface that declares no methods.
 */
package com.uxcam.internals;

public interface TimelineRepository {
}

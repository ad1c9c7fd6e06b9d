/*
 * Empty abstract base for stop outcomes such as AlreadyStopping and NotRunning.
 */
package com.uxcam.internals;

public abstract class StopStatus {
}

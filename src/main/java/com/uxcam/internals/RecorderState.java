/*
 * Declares an empty abstract class that IdleState and StoppedState extend.
 */
package com.uxcam.internals;

public abstract class RecorderState {
}

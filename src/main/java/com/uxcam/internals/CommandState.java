/*
 * Empty abstract base for command state singletons such as idle and active.
 */
package com.uxcam.internals;

public abstract class CommandState {
}

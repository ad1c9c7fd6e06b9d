/*
 * Empty marker interface; implementing types gain no methods through it.
 */
package com.uxcam.internals;

public interface Cancellable {
}

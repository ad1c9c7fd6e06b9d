/*
 * Empty abstract base for start outcomes such as Proceeding, Queued and AlreadyStarting.
 */
package com.uxcam.internals;

public abstract class StartStatus {
}

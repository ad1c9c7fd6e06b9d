/*
 * Abstract base that builds its SyncSampleBox parent with a null argument.
 */
package com.uxcam.internals;

public abstract class BaseSessionTask extends SyncSampleBox {
	protected BaseSessionTask() {
		super(null);
	}
}

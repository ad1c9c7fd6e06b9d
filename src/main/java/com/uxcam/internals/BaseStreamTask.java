/*
 * Abstract base that builds its BaseStreamer parent with a null argument.
 */
package com.uxcam.internals;

public abstract class BaseStreamTask extends BaseStreamer {
	protected BaseStreamTask() {
		super(null);
	}
}

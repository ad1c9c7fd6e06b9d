/*
 * Holds one PipelineContextSwitcher reference, fixed at construction.
 */
package com.uxcam.internals;

public final class ReferenceHolder {
    public final PipelineContextSwitcher switcher;

    public ReferenceHolder(PipelineContextSwitcher switcher) {
        this.switcher = switcher;
    }
}

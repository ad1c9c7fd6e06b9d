package com.uxcam.internals;

public final class ReferenceHolder {
    /**
     * Set once from the constructor argument; nothing here rejects null.
     */
    public final PipelineContextSwitcher buffer;

    public ReferenceHolder(PipelineContextSwitcher switcher) {
        buffer = switcher;
    }
}

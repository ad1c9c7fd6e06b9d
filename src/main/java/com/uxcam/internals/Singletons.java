/*
 * Static accessor returning the lazily created TrackedFileRegistry, cast from the holder's
 * getValue result.
 */
package com.uxcam.internals;

public abstract class Singletons {
    public static TrackedFileRegistry getInstance() {
        return (TrackedFileRegistry) TrackedFileRegistry.lazyInstance.getValue();
    }
}

package com.uxcam.internals;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class LazyRegistry {
    /**
     * Kotlin lazy built once on first access, synchronized by default.
     */
    public static final Lazy lazyValue = LazyKt.lazy(ComposeAvailabilityCheck.Companion.getInstance());
}

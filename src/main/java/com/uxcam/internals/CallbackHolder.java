/*
 * Holds one Kotlin single-argument function in a static, unsynchronized, mutable field.
 */
package com.uxcam.internals;

import kotlin.jvm.functions.Function1;

public final class CallbackHolder {

    public static Function1 callback;

}

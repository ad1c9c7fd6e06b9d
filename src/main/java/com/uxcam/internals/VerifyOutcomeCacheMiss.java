/*
 * Stateless VerifyOutcome with one shared INSTANCE, unlike the success and failure outcomes, which
 * carry data.
 */
package com.uxcam.internals;

public final class VerifyOutcomeCacheMiss extends VerifyOutcome {
    public static final VerifyOutcomeCacheMiss INSTANCE = new VerifyOutcomeCacheMiss();
}

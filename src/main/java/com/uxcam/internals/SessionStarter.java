package com.uxcam.internals;

/**
 * The type of the SDK's session starter (SdkStarter); it declares no members.
 */
public interface SessionStarter {
}

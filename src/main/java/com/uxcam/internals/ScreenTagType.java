/*
 * Lists where a screen tag comes from: activity or fragment, manual or automatic, or plain manual.
 */
package com.uxcam.internals;

public enum ScreenTagType {
    ACTIVITY_MANUAL,
    ACTIVITY_AUTO,
    FRAGMENT_MANUAL,
    FRAGMENT_AUTO,
    MANUAL
}

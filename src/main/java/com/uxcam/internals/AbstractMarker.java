/*
 * Empty abstract base type with no members, used only as a shared supertype.
 */
package com.uxcam.internals;

public abstract class AbstractMarker {
}

/*
 * Declares a final class with no fields, constructors or methods.
 */
package com.uxcam.internals;

public final class EmptyMarker2 {
}

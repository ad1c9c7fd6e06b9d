/*
 * Final class with no members beyond its implicit default constructor.
 */
package com.uxcam.internals;

public final class Placeholder {
}

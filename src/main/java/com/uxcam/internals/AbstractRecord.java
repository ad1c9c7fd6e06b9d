/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.uxcam.internals;

public abstract class AbstractRecord {
}

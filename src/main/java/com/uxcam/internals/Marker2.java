/*
 * Empty marker interface with no members; implementers gain no behavior from it.
 */
package com.uxcam.internals;

public interface Marker2 {}

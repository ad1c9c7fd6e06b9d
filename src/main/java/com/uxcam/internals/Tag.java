/*
 * Empty marker interface; it declares no methods.
 */
package com.uxcam.internals;

public interface Tag {

}

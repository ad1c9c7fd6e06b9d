/*
 * Marker interface with no methods; implementing it adds nothing.
 */
package com.uxcam.internals;

public interface Observer {

}

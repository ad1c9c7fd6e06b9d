/*
 * Callback interface that receives one string event per notification.
 */
package com.uxcam.internals;

public interface SessionEventListener {
     void onEvent(String event);
}

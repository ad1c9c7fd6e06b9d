/*
 * Callback interface that hands a ScreenVideoController to its one listener method.
 */
package com.uxcam.internals;

public interface ControllerListener {

    void onController(ScreenVideoController screenVideoController);

}

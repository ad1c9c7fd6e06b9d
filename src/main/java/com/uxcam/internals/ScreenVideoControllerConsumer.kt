/*
 * Adapts a ControllerListener to a function type, forwarding each controller to onController.
 */
package com.uxcam.internals

internal class ScreenVideoControllerConsumer(

    private val listener: ControllerListener

) : (ScreenVideoController) -> Unit {

    override fun invoke(controller: ScreenVideoController) {

        listener.onController(controller)

    }

}

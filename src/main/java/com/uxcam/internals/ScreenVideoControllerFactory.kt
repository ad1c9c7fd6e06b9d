/*
 * A function object that builds a new ScreenVideoController on each call, with one shared instance
 * kept in the companion.
 */
package com.uxcam.internals

internal class ScreenVideoControllerFactory : () -> ScreenVideoController {

    override fun invoke(): ScreenVideoController {
        return ScreenVideoController()
    }

    companion object {
        val factory = ScreenVideoControllerFactory()
    }
}

package com.uxcam.screenaction.tracker

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.uxcam.screenaction.ScreenActionProvider
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.models.UXCamView
import com.uxcam.screenaction.utils.Util

/**
 * Scans the current activity's layout into the views repository.
 *
 * @param framework the app's UI framework; a Flutter app draws its own widgets, so nothing is
 * scanned there.
 */
class ScreenActionTracker(
    private val framework: String?,
    private val screenActionViewsRepository: ScreenActionViewsRepository
) {

    /**
     * Stores every shown view of the activity's window, parents before their children.
     */
    fun loopLayout() {
        if (framework == "flutter") return
        val activity = Util.getCurrentContext() as? Activity ?: return
        val decorView = activity.window?.peekDecorView() ?: return
        val views = ArrayList<UXCamView>()
        collect(decorView, views)
        screenActionViewsRepository.setViews(views)
    }

    private fun collect(view: View, views: MutableList<UXCamView>) {
        if (!view.isShown) return
        views.add(UXCamView(view, ScreenActionProvider.screenRect(view)))
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                collect(view.getChildAt(i), views)
            }
        }
    }

    companion object {
        @JvmStatic
        fun getViewArrayList(): ArrayList<UXCamView> =
            ScreenActionModule.getInstance().screenActionViewsRepository.getViews()

        /**
         * Forgets the scanned views, as after a back press they belong to a screen that is gone.
         */
        @JvmStatic
        fun resetCounter() {
            ScreenActionModule.getInstance().screenActionViewsRepository.clear()
        }
    }
}

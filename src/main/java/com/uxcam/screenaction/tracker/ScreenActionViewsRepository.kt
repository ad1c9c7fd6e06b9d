package com.uxcam.screenaction.tracker

import com.uxcam.screenaction.models.UXCamView

/**
 * The views of the current screen as the last layout scan found them.
 */
class ScreenActionViewsRepository {
    @Volatile
    private var views: List<UXCamView> = emptyList()

    fun setViews(found: List<UXCamView>) {
        views = ArrayList(found)
    }

    fun getViews(): ArrayList<UXCamView> = ArrayList(views)

    fun clear() {
        views = emptyList()
    }
}

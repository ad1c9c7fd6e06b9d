/*
 * Fragment lifecycle callbacks that act only while the session data flag is enabled. On resume,
 * screen tracking of the fragment is deferred to a posted task, and at most one task is queued at
 * a time. On pause, a dialog hands the screen back to the visible fragment or to a fallback tag.
 * Every pause then lowers the shared active-fragment count and refreshes the ignore list when it
 * reaches zero.
 */
package com.uxcam.internals

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenshot.di.ScreenshotModule

class FragmentResumeTracker(uxConfigRepository: UXConfigHolder) : FragmentManager.FragmentLifecycleCallbacks() {

    /**
     * True while a tracking task is posted but has not yet run; it stops more resumes from
     * queueing further tasks.
     */
    var isPendingTracking = false

    /**
     * Set on every resume, so the posted task tracks the most recently resumed fragment rather
     * than the one that queued it.
     */
    lateinit var currentFragment: Fragment


    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        super.onFragmentResumed(fm, f)

        this.currentFragment = f

        if (RecordingComponents.INSTANCE == null) {
            RecordingComponents.INSTANCE = RecordingComponents(
                ScreenshotModule.getInstance(),
                ScreenActionModule.getInstance()
            )
        }
        var dataFlag = RecordingComponents.INSTANCE!!.getSessionDataFlag()
        // When the session data flag is off, a resume does nothing beyond recording
        // currentFragment.
        if (dataFlag.enabled) {
            // Coalesces resumes: if A and then B resume before the task runs, only one
            // trackFragment call happens, and it uses B.
            if (!this.isPendingTracking) {
                this.isPendingTracking = true

                val task = Runnable {
                    try {

                        if (RecordingComponents.INSTANCE == null) {
                            RecordingComponents.INSTANCE = RecordingComponents(
                                ScreenshotModule.getInstance(),
                                ScreenActionModule.getInstance()
                            )
                        }
                        val components = RecordingComponents.INSTANCE!!
                        val screenTracker: FragmentScreenTracker =
                            components.getFragmentScreenTracker()
                        screenTracker.trackFragment(fm, this.currentFragment)
                    } finally {
                        // Cleared in finally so a throwing trackFragment cannot block all later
                        // tracking.
                        this.isPendingTracking = false
                    }
                }
                val decorView = currentFragment.view
                // Uses the fragment's view queue when it has a view; a fragment without a view
                // falls back to the main looper.
                if (decorView != null) {
                    decorView.post(task)
                } else {
                    Handler(Looper.getMainLooper()).post(task)
                }
            }
        }
    }

    override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
        super.onFragmentPaused(fm, f)

        if (RecordingComponents.INSTANCE == null) {
            RecordingComponents.INSTANCE = RecordingComponents(
                ScreenshotModule.getInstance(),
                ScreenActionModule.getInstance()
            )
        }

        var dataFlag = RecordingComponents.INSTANCE!!.getSessionDataFlag()
        if (dataFlag.enabled) {
            if (RecordingComponents.INSTANCE == null) {
                RecordingComponents.INSTANCE = RecordingComponents(
                    ScreenshotModule.getInstance(),
                    ScreenActionModule.getInstance()
                )
            }
            val components = RecordingComponents.INSTANCE!!
            val screenTracker: FragmentScreenTracker =
                components.getFragmentScreenTracker()


            val isDialog = f is DialogFragment

            // Only dialog pauses retag the screen; other fragments go straight to the active-count
            // update.
            if (isDialog) {
                val topFragment =
                    screenTracker.fragmentLifecycleDataProvider.findVisibleFragment(fm)

                if (topFragment != null) {
                    val topName = topFragment.javaClass.simpleName
                    screenTracker.screenTagRepository.updateIgnoreList()
                    screenTracker.recordScreen(fm, topName)

                } else {
                    var topName: String? =
                        screenTracker.managerHelper.currentScreenName
                    val repository = screenTracker.screenTagRepository
                    val timestamps =
                        repository.stateHolder.pendingTags

                    // A pending tag takes precedence over currentScreenName, and an empty string
                    // is used when neither exists, so tagScreen always receives a non-null name.
                    if (timestamps != null && timestamps.isNotEmpty()) {
                        topName = timestamps[0]
                    } else if (topName == null) {
                        topName = ""
                    }

                    ScreenTagger.tagScreen(topName!!)
                }
            }

            // Mark the fragment inactive; refresh once no tracked fragment remains active
            val tagRepository = screenTracker.screenTagRepository
            val stateHolder = tagRepository.stateHolder
            stateHolder.isFragmentActive = false
            // Only an exact drop to zero refreshes; for example 2 to 1 does nothing, and 1 to 0
            // refreshes the ignore list.
            if (--stateHolder.activeFragmentCount == 0) {
                tagRepository.updateIgnoreList()
            }
        }
    }


}

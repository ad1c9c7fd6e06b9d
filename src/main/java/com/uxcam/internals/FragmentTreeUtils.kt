/*
 * Recursive walks over a FragmentManager's fragment tree. Each method visits fm.fragments in order
 * and descends into a fragment's children through the child-manager lookup on RecordingComponents'
 * fragment data holder, skipping that branch when the lookup gives null. The RecordingComponents
 * singleton is created on first need inside each loop. isAllInLayout checks the
 * inflated-from-layout state at every depth, and collectFragmentNames maps each fragment to its
 * simple class name. findVisibleFragment picks a visible fragment, preferring later and deeper
 * ones, and countResumedFragments totals resumed fragments across all depths.
 */
package com.uxcam.internals

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenshot.di.ScreenshotModule

object FragmentTreeUtils {

    @JvmStatic
    fun isAllInLayout(fm: FragmentManager): Boolean {
        // Returns false at the first fragment not in layout or the first child subtree that fails;
        // an empty manager yields true.
        fm.fragments.forEach { fragment ->
            if (!fragment.isInLayout) {
                return false
            }

            if (RecordingComponents.INSTANCE == null) {
                RecordingComponents.INSTANCE =
                    RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
            }
            val components = RecordingComponents.INSTANCE!!
            components.getFragmentDataHolder().getChildManagerOrNull(fragment)?.let {
                if (!isAllInLayout(it)) return false
            }
        }
        return true
    }

    /**
     * Traverses the fragment tree and returns a map of
     * Fragment -> simple class name
     */
    @JvmStatic
    fun collectFragmentNames(fm: FragmentManager?): HashMap<Fragment, String> {
        val fragmentMap = HashMap<Fragment, String>()

        // A null manager returns an empty map; nested names are merged in from a recursive call
        // that builds its own map.
        fm?.fragments?.forEach { fragment ->
            // root fragment
            fragmentMap[fragment] = fragment.javaClass.simpleName

            // child fragments
            try {
                if (RecordingComponents.INSTANCE == null) {
                    RecordingComponents.INSTANCE =
                        RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
                }
                val components = RecordingComponents.INSTANCE!!
                components.getFragmentDataHolder().getChildManagerOrNull(fragment)?.let {
                    if (it.fragments.isNotEmpty()) {
                        // The recursion reads childFragmentManager directly; if that throws, the
                        // catch below drops only this fragment's children, since its own name is
                        // already in the map.
                        fragmentMap.putAll(collectFragmentNames(fragment.childFragmentManager))
                    }
                }
            } catch (e: Exception) {
                // fragment not attached or detached; ignore
            }
        }

        return fragmentMap
    }

    /**
     * Finds the deepest visible fragment in the fragment tree.
     */
    @JvmStatic
    fun findVisibleFragment(fm: FragmentManager?): Fragment? {
        var visibleFragment: Fragment? = null

        // Later siblings override earlier ones. If fragments A then B are both visible, B wins,
        // and a visible fragment inside B's non-empty child manager wins over B.
        fm!!.fragments.forEach { fragment ->
            if (fragment.isVisible) {
                visibleFragment = fragment
            }

            if (RecordingComponents.INSTANCE == null) {
                RecordingComponents.INSTANCE =
                    RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
            }
            val components = RecordingComponents.INSTANCE!!
            components.getFragmentDataHolder().getChildManagerOrNull(fragment)?.let { childFragmentManager ->
                if (childFragmentManager.fragments.isNotEmpty()) {
                    // A visible fragment found under a non-empty child manager replaces the
                    // current value; a null child result keeps it.
                    visibleFragment = findVisibleFragment(fragment.childFragmentManager) ?: visibleFragment
                }
            }
        }

        return visibleFragment
    }

    @JvmStatic
    fun countResumedFragments(fm: FragmentManager): Int {
        var count = 0

        fm.fragments.forEach { fragment ->
            if (fragment.isResumed) {
                // Each resumed fragment adds 1 and its child subtree adds its own total; a resumed
                // parent with two resumed children gives 3.
                count++
            }

            if (RecordingComponents.INSTANCE == null) {
                RecordingComponents.INSTANCE =
                    RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
            }
            val components = RecordingComponents.INSTANCE!!
            components.getFragmentDataHolder().getChildManagerOrNull(fragment)?.let {
                count += countResumedFragments(it)
            }
        }

        return count
    }
}

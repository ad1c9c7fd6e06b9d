/*
 * Builds a FragmentData tree recursively: each node is named from nameMap, and the builder
 * descends into every child that has a nested fragment manager.
 */
package com.uxcam.internals

import androidx.fragment.app.Fragment
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenshot.di.ScreenshotModule

object FragmentTreeBuilder {

    fun buildFragmentTree(
        children: List<Fragment>,
        parent: Fragment,
        nameMap: Map<Fragment, String>?
    ): FragmentData {

        val fragmentData = FragmentData().apply {
            // nameMap must be non-null or this throws; a parent missing from the map gets a null
            // name.
            name = nameMap!![parent]
        }

        val childDataList = mutableListOf<FragmentData>()

        for (child in children) {

            if (RecordingComponents.INSTANCE == null) {
                RecordingComponents.INSTANCE = RecordingComponents(
                    ScreenshotModule.getInstance(),
                    ScreenActionModule.getInstance()
                )
            }

            val nestedFragmentManager =
                RecordingComponents.INSTANCE!!.getFragmentDataHolder()
                    .getChildManagerOrNull(child)

            // A child without a nested manager gets no node at all, not even an empty leaf.
            if (nestedFragmentManager != null) {

                val nestedFragments = nestedFragmentManager.fragments

                val childTree =
                    buildFragmentTree(
                        nestedFragments,
                        child,
                        nameMap
                    )

                childDataList += childTree
            }
        }

        // Always assigned, so a fragment with no qualifying children gets an empty list.
        fragmentData.children = childDataList
        return fragmentData
    }
}

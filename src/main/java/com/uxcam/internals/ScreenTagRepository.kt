/*
 * Keeps the ignore list held in FragmentTagState. updateIgnoreList gathers the current tags, and
 * on its first call also the carried and pending tags. It passes them to addToIgnoreList, then
 * copies the current tags into previousTags and clears them.
 */
package com.uxcam.internals

/**
 * Manages the screen tag ignore list
 */
class ScreenTagRepository(
    val stateHolder: FragmentTagState,
) {
    var ignoreListBuilt: Boolean = false
    val tagBuffer = ArrayList<String>()
    val tagQueue = ArrayList<String>()
    val previousTags = ArrayList<String>()

    /**
     * Update ignore list with current and pending tags
     */
    fun updateIgnoreList() {
        val tagsToIgnore = ArrayList<String>()
        tagsToIgnore.addAll(stateHolder.currentTags!!)

        val pendingTags = ArrayList<String>()
        // The flag flips once, so carried and pending tags join only on the first call.
        if (!ignoreListBuilt) {
            pendingTags.addAll(stateHolder.carriedTags!!)
            pendingTags.addAll(stateHolder.pendingTags!!)
            ignoreListBuilt = true
        }

        tagsToIgnore.addAll(pendingTags)

        if (tagsToIgnore.size > 0) {
            addToIgnoreList(tagsToIgnore)
        }
        previousTags.clear()
        previousTags.addAll(stateHolder.currentTags!!)
        stateHolder.currentTags.clear()
    }

    /**
     * Add tags to ignore list with appropriate counts
     */
    fun addToIgnoreList(ignoreList: ArrayList<String>) {
        stateHolder.ignoreList.addAll(ignoreList)
        ignoreList.forEach {
            // Duplicate tags stay in the list, while their map entry is just set again to the same
            // ignoreCount.
            stateHolder.ignoreCounts[it] = stateHolder.ignoreCount
        }
    }
}

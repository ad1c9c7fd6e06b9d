/*
 * Turns fragment visibility changes into screen tags. trackFragment updates the active-fragment
 * state in the repository's state holder, moving the count down for dialog fragments and up for
 * others, and then calls recordScreen. recordScreen builds a tag from the first pending tag or the
 * tagger's current name. It adds a hash suffix when any top-level fragment has a child manager.
 * The tag then goes to the local list, to recordedTags when recording applies, and to
 * ScreenTagger.tagScreen, and is stored with its fragment tree in fragmentAssociations.
 */
package com.uxcam.internals

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenshot.di.ScreenshotModule

class FragmentScreenTracker(
    private val fragmentDataHash: Sha256Hasher,
    val fragmentLifecycleDataProvider: FragmentTreeUtils,
    val managerHelper: ScreenTagger,
    val screenTagRepository: ScreenTagRepository,
) {
    var fragmentManager: FragmentManager? = null
    var currentScreenName = "unknown"
    private val screenTags = mutableListOf("")
    private var shouldRecord = true

    /**
     * Whether the Fragment library is present in the classpath
     */
    private val hasFragmentLibrary: Boolean =
        try {
            Class.forName("androidx.fragment.app.Fragment")
            true
        } catch (e: ClassNotFoundException) {
            false
        }

    // Track Fragment visibility changes
    fun trackFragment(
        fragmentManager: FragmentManager?,
        fragment: Fragment?,
    ) {
        // Throws on a null fragment, so a null fragment never reaches the state updates below.
        fragment!!
        // Ignore NavHostFragment
        if (fragment::class.java.simpleName == "NavHostFragment") {
            return
        }

        // A dialog moves the count down and any other fragment moves it up; with the count at 1, a
        // dialog brings it to 0 and folds the collected tags into the ignore list.
        if (fragment is DialogFragment) {
            screenTagRepository.stateHolder.isFragmentActive = false
            screenTagRepository.stateHolder.activeFragmentCount -= 1

            // Zero here means activeFragmentCount was 1 on entry.
            if (screenTagRepository.stateHolder.activeFragmentCount == 0) {
                // Add collected tags to the ignore list
                screenTagRepository.updateIgnoreList()
            }
        } else {
            screenTagRepository.stateHolder.isFragmentActive = true
            screenTagRepository.stateHolder.activeFragmentCount += 1
        }
        val fragmentName = fragment::class.java.simpleName
        recordScreen(fragmentManager, fragmentName)
    }

    fun recordScreen(
        fragmentManager: FragmentManager?,
        fragmentName: String,
    ) {
        try {
            // Returns before any state change when recording is disabled.
            if (!FlagHolder.enabled) return
            // True when all fragments are in layout or more than one is resumed; false with no
            // manager, though a null manager then fails at the `!!` below and ends in the catch
            // block with only a debug log.
            val shouldRecordScreen =
                fragmentManager?.let {
                    fragmentLifecycleDataProvider.isAllInLayout(it) ||
                        fragmentLifecycleDataProvider.countResumedFragments(it) > 1
                } ?: false

            // Fallback order is the first pending tag, then the tagger's current name, then an
            // empty string; pending tags ["Home"] give "Home".
            val screenName = screenTagRepository.stateHolder.pendingTags?.getOrNull(0) ?: managerHelper.currentScreenName ?: ""

            val className = StringBuilder(screenName)
            val fragmentNames = fragmentLifecycleDataProvider.collectFragmentNames(fragmentManager)

            val fragmentData = FragmentData()
            fragmentData.name = screenName
            val fragments = ArrayList<FragmentData>()
            val activeFragments = fragmentManager!!.fragments
            for (fragment in activeFragments) {
                // Lazily create the shared recording components
                if (RecordingComponents.INSTANCE == null) {
                    RecordingComponents.INSTANCE =
                        RecordingComponents(
                            ScreenshotModule.getInstance(),
                            ScreenActionModule.getInstance(),
                        )
                }
                val recordingComponents = RecordingComponents.INSTANCE!!
                // A fragment without a child manager adds nothing, so the list holds one tree per
                // top-level fragment that has one.
                val childFragmentManager =
                    recordingComponents.getFragmentDataHolder().getChildManagerOrNull(fragment)
                // Build the tree of child fragments
                childFragmentManager?.let {
                    val childFragments =
                        it.fragments
                    val createFragmentTree =
                        FragmentTreeBuilder.buildFragmentTree(
                            childFragments,
                            fragment,
                            fragmentNames,
                        )
                    fragments.add(createFragmentTree)
                }
            }
            fragmentData.fragments = fragments
            // The whole tree's text is hashed only when all fragments are in layout; otherwise
            // only the fragment's class name is, so different trees under one name then hash
            // alike.
            val collectFragmentNames = if (fragmentLifecycleDataProvider.isAllInLayout(fragmentManager!!)) fragmentData.toString() else fragmentName
            val dataHash = fragmentDataHash.hashString(collectFragmentNames)
            Verbose.debugD(String.format("all fraagmments %s ", fragmentData.fragments.size))
            // Adds a suffix only if at least one tree was built: "Home" becomes "Home_" plus the
            // hash, otherwise it stays "Home".
            if (fragmentData.fragments.isNotEmpty()) {
                className.append("_").append(dataHash)
            }
            Verbose.debugD(String.format("all fraagmments %s ", fragmentData.fragments.size))
            val name = className.toString()
            screenTags.add(name)
            // Every name reaches the local list and the tagger, but recordedTags gets it only when
            // shouldRecordScreen holds.
            if (shouldRecordScreen) {
                screenTagRepository.stateHolder.recordedTags.add(name)
            }
            ScreenTagger.tagScreen(name)
            val fragmentDataAssociation =
                FragmentDataAssociation().apply {
                    tagScreenName = name
                    this.fragmentData = fragmentData
                }

            // Links the final tag to the fragment tree it was built from.
            screenTagRepository.stateHolder.fragmentAssociations.add(fragmentDataAssociation)
        } catch (e: Exception) {
            Verbose.debugE(String.format("new fragment screen view failed %s", e.message) ?: "")
        }
    }
}

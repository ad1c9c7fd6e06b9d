/*
 * Checks how a recording session, run through RecordingSession, turns activity starts, fragment
 * transactions and manual tags into timeline entries. Each test starts a fresh session, changes
 * the screen by opening activities, committing fragments or calling tagScreenName, and then
 * advances the main looper's clock so that entries get their times. It then reads the timeline
 * names or a tracker's state. The excluded-activity list lives in DataModelConfig and outlives a
 * single test, so the @After step empties it.
 */
package com.uxcam.internals

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.uxcam.UXCam
import com.uxcam.datamodel.DataModelConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTaggingCoordinatorTest {

    class SecondActivity : FragmentActivity()

    class ExcludedActivity : FragmentActivity()

    class ShownFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            TextView(requireContext()).apply { text = "shown" }
    }

    /**
     * excludedActivities is static, so without this step ExcludedActivity would stay excluded for
     * every later test in the same process.
     */
    @After
    fun clearExclusions() {
        DataModelConfig.excludedActivities.clear()
    }

    @Test
    fun activitiesAndAFragmentGetOneEntryEachAndAnExcludedActivityNone() = RecordingSession().use { session ->
        DataModelConfig.excludedActivities.add(ExcludedActivity::class.java.simpleName)
        // The exclusion is added before any activity opens, so starting ExcludedActivity later
        // adds no entry.
        val second = session.open(SecondActivity::class.java, from = session.main)
        second.get().supportFragmentManager.beginTransaction().add(android.R.id.content, ShownFragment()).commitNow()
        // Advances the looper clock so that the fragment screen has a duration before the excluded
        // activity opens on top of it.
        session.idleFor(1500)
        session.open(ExcludedActivity::class.java, from = second)

        val timeline = session.timeline()
        // A fragment screen is named by the activity's simple name, an underscore, and the hash of
        // the fragment's class name.
        val fragmentScreen = "SecondActivity_" + Sha256Hasher().hashString("ShownFragment")
        // There are only three entries: the excluded activity's start adds none, so the fragment
        // screen stays last.
        assertEquals(listOf("MainActivity", "SecondActivity", fragmentScreen), timeline.map { it.getString("an") })
        // Each entry lasts until the next one starts.
        assertEquals(1.5, timeline[1].getDouble("at") - timeline[0].getDouble("at"), 0.1)
        // The session's setup idles 1500 ms on MainActivity before SecondActivity opens, so both
        // the gap between the first two at values and MainActivity's vt come to about 1.5.
        assertEquals(timeline[1].getDouble("at") - timeline[0].getDouble("at"), timeline[0].getDouble("vt"), 0.001)
        // The fragment entry keeps its fragment list under fd, with the shown fragment first.
        val fragments = timeline[2].getJSONObject("fd").getJSONArray("fragments")
        assertEquals("ShownFragment", fragments.getJSONObject(0).getString("name"))
    }

    @Test
    fun hiddenFragmentAfterTheShownOneKeepsItVisibleAndADialogIsRecordedInactive() = RecordingSession().use { session ->
        val second = session.open(SecondActivity::class.java, from = session.main)
        val fm = second.get().supportFragmentManager
        val shown = ShownFragment()
        val hidden = ShownFragment()
        // Both fragments go into the same container in one transaction, and the second one is
        // hidden.
        fm.beginTransaction().add(android.R.id.content, shown).add(android.R.id.content, hidden).hide(hidden).commitNow()
        // Gives the hidden fragment a child, so the check below also shows that this child does
        // not make the hidden fragment count as the visible one.
        hidden.childFragmentManager.beginTransaction().add(Fragment(), "child").commitNow()
        session.idleFor(100)
        assertSame(shown, FragmentTreeUtils.findVisibleFragment(fm))

        // show() commits asynchronously, so the looper is idled before the fragment state is read.
        DialogFragment().show(fm, "dialog")
        session.idleFor(100)
        assertFalse(session.components.getFragmentScreenTracker().screenTagRepository.stateHolder.isFragmentActive)
    }

    @Test
    fun manualTagNamesTheCurrentScreen() = RecordingSession().use { session ->
        UXCam.tagScreenName("Checkout")
        session.idleFor(10)
        assertEquals(listOf("MainActivity", "Checkout"), session.screens())
    }

    @Test
    fun tagWhileTheActivityHasNoFocusWaitsForFocus() = RecordingSession().use { session ->
        session.main.windowFocusChanged(false)
        UXCam.tagScreenName("Basket")
        session.idleFor(10)
        assertFalse("Basket" in session.screens())

        session.main.windowFocusChanged(true)
        session.idleFor(10)
        assertEquals(listOf("MainActivity", "Basket"), session.screens())
    }

    @Test
    fun repeatedNameOnTheSameActivityIsTaggedOnce() = RecordingSession().use { session ->
        UXCam.tagScreenName("Cart")
        session.idleFor(1500)
        // This second call uses the same name on the same activity 1.5 s later, and it adds no
        // second Cart entry.
        UXCam.tagScreenName("Cart")
        session.idleFor(10)
        assertEquals(listOf("MainActivity", "Cart"), session.screens())
    }
}

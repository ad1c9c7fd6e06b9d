/*
 * Drives a RecordingSession on MainActivity, with native graphics, to check recorded gestures. It
 * covers tap and swipe rows, rage taps, occlusion of a password field in both captured frames and
 * tap payloads, and gestures dropped on a screen occluded without gestures. In the gesture rows
 * read here, columns 0 and 1 are x and y, 3 is the type, 7 is the rage flag and 8 is a view
 * object. `capturePixel` captures a frame through the running session's pipeline and maps a view
 * point onto the bitmap.
 */
package com.uxcam.internals

import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import com.uxcam.UXCam
import com.uxcam.screenshot.model.UXCamOcclusion
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GestureTrackerTest {

    /**
     * The first child of the content view, used as the target for taps.
     */
    private fun RecordingSession.title(): View =
        main.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    @Test
    fun tapAndSwipeAreRecordedOnTheScreenAndRapidTapsAreARageTap() = RecordingSession().use { session ->
        val title = session.title()
        val (x, y) = session.center(title)
        session.tap(title)
        session.swipe(title, x to y + 100, x to y - 100)

        val rows = session.gestures("MainActivity")
        // Type 0 marks a tap.
        val tap = rows.first { it.getInt(3) == 0 }
        assertEquals(listOf(x.toInt(), y.toInt()), listOf(tap.getInt(0), tap.getInt(1)))
        assertTrue(tap.getJSONObject(8).getString("name").isNotEmpty())
        // The scroll trail (11) is followed by the swipe up (2) where the finger left.
        assertEquals(listOf(11, 2), rows.map { it.getInt(3) }.filter { it != 0 })
        // The swipe row holds the point where the finger lifted, 100 px above the centre.
        assertEquals(y.toInt() - 100, rows.last().getInt(1))

        repeat(3) { session.tap(title) }
        session.swipe(title, 1f to 1f, 1f to 1f)
        val rage = session.gestures("MainActivity").map { it.getInt(7) }
        // Rows in order: the first tap, the scroll trail, the swipe, the three quick taps (all
        // flagged as rage) and the touch at (1, 1).
        assertEquals(listOf(0, 0, 0, 1, 1, 1, 0), rage)
        // The three rapid taps also give exactly one rageTap event, carrying the activity name.
        val events = session.components.getTimeProvider().events.map { (it as TimedEvent).payload }
        assertEquals(listOf("rageTap" to "MainActivity"), events.map { it.getString("name") to it.getJSONObject("params").getString("activity") })
    }

    @Test
    fun passwordFieldOccludedThroughTheFacadeIsBlackInTheFrameAndItsTapCarriesNoText() = RecordingSession().use { session ->
        val title = session.title()
        // White backgrounds mean any black in the frame can only come from occlusion.
        title.setBackgroundColor(Color.WHITE)
        val password = EditText(session.main.get()).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setText("hunter2")
            setBackgroundColor(Color.WHITE)
        }
        (title.parent as ViewGroup).addView(password, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120, Gravity.BOTTOM))
        // Lets the added field lay out before its centre is measured.
        session.idleFor(100)

        // With false, the tap on the field is still recorded. After the call with true below, a
        // tap adds no row and the count stays at 1.
        UXCam.occludeSensitiveView(password, false)
        val (x, y) = session.center(password)
        assertEquals(Color.BLACK, session.capturePixel(x, y))
        val (titleX, titleY) = session.center(title)
        assertNotEquals(Color.BLACK, session.capturePixel(titleX, titleY))
        session.tap(password)
        val tap = session.gestures("MainActivity").single()
        // The tap's view object must not carry the field's text.
        assertFalse(tap.getJSONObject(8).toString().contains("hunter2"))

        UXCam.occludeSensitiveView(password, true)
        session.tap(password)
        assertEquals(1, session.gestures("MainActivity").size)
    }

    @Test
    fun gesturesOnAScreenOccludedWithoutGesturesAreDropped() = RecordingSession(configure = { builder ->
        builder.occlusions(listOf(UXCamOcclusion(listOf("Payment"), isWithoutGesture = true)))
    }).use { session ->
        UXCam.tagScreenName("Payment")
        // Idles 1.5 s between tagging and the tap, so the tap lands on the Payment screen.
        session.idleFor(1500)
        session.tap(session.title())
        assertEquals(0, session.gestures("Payment").size)
    }

    /** The colour at ([x], [y]) of a frame the running session's pipeline captures. */
    private fun RecordingSession.capturePixel(x: Float, y: Float): Int {
        // The `!!` fails the test if there is no running pipeline context.
        val capturer = components.pipelineHost.currentContext.get()!!.bitmapProducer
        val frame = AtomicReference<CaptureResult?>()
        // Runs on its own thread, leaving the test thread free to run waitFor until the frame is
        // set.
        thread { frame.set(runBlocking { capturer.captureFrame(main.get(), "MainActivity", null, null, null, true) }) }
        waitFor("a frame") { frame.get() != null }
        val bitmap = frame.get()!!.bitmap
        // Scales view coordinates to the bitmap. For a decor view 1080 wide and a bitmap 540 wide,
        // x = 400 reads column 200.
        return bitmap.getPixel(x.toInt() * bitmap.width / main.get().window.decorView.width, y.toInt() * bitmap.height / main.get().window.decorView.height)
    }
}

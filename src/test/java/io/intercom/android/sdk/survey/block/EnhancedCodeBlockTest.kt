/*
 * Compose UI tests for the code block under Robolectric: highlighted HTML must become styled text
 * with a language label and line numbers, copying must put the trimmed code on the clipboard and
 * swap the copy icon for a check until 1.5 s pass, the expand button must appear only once an
 * expand callback is given, and the expanded dialog must show the block and report closing. Each
 * test sets content inside IntercomTheme and finds nodes by text or content description; drawn
 * renders the window to a bitmap whose shadow description names the drawables drawn.
 */
package io.intercom.android.sdk.survey.block

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.intercom.android.sdk.blocks.lib.models.Block
import io.intercom.android.sdk.ui.theme.IntercomTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EnhancedCodeBlockTest {
    /**
     * The rule hosts the content in a ComponentActivity, and setContent is called once per test.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Three lines ending in a newline; the highlighted form wraps the same text in span classes
     * that map to the theme's syntax colors.
     */
    private val code = "fun main() {\n    println(1)  // one\n}\n"
    private val highlighted = "<span class=\"hljs-keyword\">fun</span> <span class=\"hljs-title function_\">main</span>() {\n" +
        "    println(<span class=\"hljs-number\">1</span>)  <span class=\"hljs-comment\">// one</span>\n}\n"

    // Robolectric's bitmaps record what was drawn on them, such as the drawable resources.
    private fun drawn(): String {
        val view = rule.activity.window.decorView
        // Relies on the window having been laid out, since createBitmap rejects a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return shadowOf(bitmap).description
    }

    @Test
    fun showsHighlightedCodeWithLanguageAndLineNumbers() {
        rule.setContent { IntercomTheme { EnhancedCodeBlock(Block("code", "kotlin", code, highlighted)) } }

        rule.onNodeWithText("kotlin").assertIsDisplayed()
        // The trailing newline adds no fourth line, so three lines give the numbers 1 to 3.
        rule.onNodeWithContentDescription("Line numbers 1 to 3").assertTextEquals("1\n2\n3")
        val shown = rule.onNodeWithText("fun main", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single()
        // The tags are gone and each space of the leading four and of the double gap appears as a
        // non-breaking space.
        assertEquals("fun main() {\n\u00A0\u00A0\u00A0\u00A0println(1)\u00A0\u00A0// one\n}\n", shown.text)
        val syntax = IntercomTheme.colors.syntax
        // The last span covering the index wins, so an inner span's color overrides an enclosing
        // one.
        val colorAt = { index: Int -> shown.spanStyles.last { index >= it.start && index < it.end }.item.color }
        assertEquals(syntax.keyword, colorAt(0))
        assertEquals(syntax.title, colorAt(shown.text.indexOf("main")))
        // The first "1" in the shown text is the one inside println(1).
        assertEquals(syntax.number, colorAt(shown.text.indexOf("1")))
    }

    @Test
    fun copyPutsTrimmedCodeOnClipboardAndShowsCheck() {
        rule.setContent { IntercomTheme { EnhancedCodeBlock(Block("code", "kotlin", code, highlighted)) } }
        assertTrue(drawn().contains("drawable/intercom_ic_copy"))

        rule.onNodeWithContentDescription("Copy code").performClick()
        rule.waitForIdle()

        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the trailing newline is dropped before the code reaches the clipboard.
        assertEquals(code.trimEnd(), clipboard.primaryClip!!.getItemAt(0).text)
        val copied = drawn()
        assertTrue(copied.contains("drawable/intercom_ic_check") && !copied.contains("drawable/intercom_ic_copy"))
        // Moves the test clock 1.5 s, after which the copy icon must be drawn again.
        rule.mainClock.advanceTimeBy(1_500)
        rule.waitForIdle()
        assertTrue(drawn().contains("drawable/intercom_ic_copy"))
    }

    @Test
    fun expandShowsAndCallsOnExpandOnlyWhenGiven() {
        // Held as state so that changing it recomposes the same content; Inline() with no onExpand
        // must show no expand button.
        var mode by mutableStateOf<CodeBlockMode>(CodeBlockMode.Inline())
        rule.setContent { IntercomTheme { EnhancedCodeBlock(Block("code", "kotlin", code, ""), mode = mode) } }
        rule.onNodeWithContentDescription("Expand code").assertDoesNotExist()

        var expanded = 0
        mode = CodeBlockMode.Inline(onExpand = { expanded++ })
        rule.onNodeWithContentDescription("Expand code").performClick()

        // One click gives exactly one call.
        assertEquals(1, expanded)
    }

    @Test
    fun expandedDialogShowsBlockAndCloseDismisses() {
        var dismissed = 0
        rule.setContent {
            IntercomTheme { ExpandedCodeBlockDialog(Block("code", "bash", "echo <one> && echo two", ""), onDismiss = { dismissed++ }) }
        }

        rule.onNodeWithText("bash").assertIsDisplayed()
        // The text with < and & must be shown as given.
        rule.onNodeWithText("echo <one> && echo two").assertIsDisplayed()
        rule.onNodeWithContentDescription("Line numbers 1 to 1").assertIsDisplayed()
        // Inside the dialog there is no further expand button.
        rule.onNodeWithContentDescription("Expand code").assertDoesNotExist()
        rule.onNodeWithContentDescription("Close expanded code").performClick()

        assertEquals(1, dismissed)
    }
}

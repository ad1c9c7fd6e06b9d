/*
 * Renders a code Block in the Intercom EnhancedCodeBlock inside IntercomTheme on an empty
 * ComponentActivity, then prints the unmerged semantics tree of the screen. The test has no
 * assertions; its printed output is what shows how the block is laid out.
 */
package events.theconqueror

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import io.intercom.android.sdk.blocks.lib.models.Block
import io.intercom.android.sdk.survey.block.EnhancedCodeBlock
import io.intercom.android.sdk.ui.theme.IntercomTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The code block example: three lines of Kotlin, highlighted, with their language label, on a
 * Compose screen; prints what the screen shows. Run: see README.
 */
@RunWith(RobolectricTestRunner::class)
class CodeBlockExample {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun run() {
        val block = Block(
            type = "code",
            language = "kotlin",
            text = "fun greet(name: String): String {\n    return \"Hello, \$name!\"\n}",
            highlightedHtml = "<span class=\"hljs-keyword\">fun</span> <span class=\"hljs-title\">greet</span>" +
                "(name: String): String {\n    <span class=\"hljs-keyword\">return</span> " +
                "<span class=\"hljs-string\">&quot;Hello, \$name!&quot;</span>\n}",
        )
        rule.setContent { IntercomTheme { EnhancedCodeBlock(block = block) } }
        // useUnmergedTree = true prints every semantics node instead of merging children into
        // their parents.
        println(rule.onRoot(useUnmergedTree = true).printToString())
    }
}

/*
 * Renders a code block from a Block. It takes the block's highlighted HTML, or its raw text
 * escaped when that HTML is blank, and parses it once with HtmlCompat. The parsed result feeds
 * three things: a styled string for display, a plain string for copying, and a line count for the
 * gutter. The header copies the plain string to the clipboard and sets copiedRecently, which a
 * LaunchedEffect clears after COPY_CONFIRMATION_DURATION_MS; it also shows an expand or close
 * button depending on the mode. The body puts a line-number gutter beside non-wrapping,
 * horizontally scrollable code inside a vertically scrolled box. ExpandedCodeBlockDialog reuses
 * the same composable in Expanded mode inside a full-width Dialog.
 */
package io.intercom.android.sdk.survey.block

import android.content.ClipData
import android.text.TextUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.toClipEntry
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.text.HtmlCompat
import com.intercom.twig.Twig
import io.intercom.android.sdk.blocks.lib.models.Block
import io.intercom.android.sdk.logger.LumberMill
import io.intercom.android.sdk.ui.IntercomPreviews
import io.intercom.android.sdk.ui.R
import io.intercom.android.sdk.ui.theme.IntercomTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val TWIG: Twig = LumberMill.getLogger()
/**
 * How long, in milliseconds, the copy button shows the check icon after a copy before it goes back
 * to the copy icon.
 */
private const val COPY_CONFIRMATION_DURATION_MS = 1_500L
private val CODE_BLOCK_CORNER_RADIUS = 8.dp
/**
 * Height cap in inline mode only; taller code scrolls vertically inside CodeBlockBody instead of
 * growing the block.
 */
private val CODE_BLOCK_MAX_HEIGHT = 300.dp
private val HEADER_ICON_SIZE = 16.dp
private val EXPANDED_DIALOG_MARGIN = 16.dp

/**
 * Code block with a header (language, copy and expand/close actions) and a
 * line-numbered, scrollable body.
 */
@Composable
fun EnhancedCodeBlock(
    block: Block,
    modifier: Modifier = Modifier,
    mode: CodeBlockMode = CodeBlockMode.Inline(),
    shape: Shape? = null,
    onLayoutResult: (TextLayoutResult) -> Unit = {},
) {
    val codeBlockColor = IntercomTheme.colors.container.codeBlock
    val borderColor = IntercomTheme.colors.border.neutral
    val defaultTextColor = IntercomTheme.colors.text.default
    val mutedTextColor = IntercomTheme.colors.text.muted
    val mutedIconColor = IntercomTheme.colors.icon.muted
    val syntaxColors = IntercomTheme.colors.syntax
    // Monospace keeps the padStart-aligned gutter digits and the code columns lined up, and gutter
    // and code share this style so each number sits on the same row as its line.
    val codeTypography = IntercomTheme.typography.type04.copy(fontFamily = FontFamily.Monospace)
    // The same resolved shape is used for clip and border below, so the outline and the clipped
    // background corners match.
    val resolvedShape = shape ?: RoundedCornerShape(CODE_BLOCK_CORNER_RADIUS)

    // A blank highlightedHtml counts as absent, and the raw block text is used instead, escaped so
    // that fromHtml below shows it as written.
    val highlighted = block.highlightedHtml.takeIf { it.isNotBlank() }
    val renderHtml = highlighted?.toSyntaxHighlightedHtml(
        syntaxColors,
        defaultTextColor,
    ) ?: TextUtils.htmlEncode(block.text)
    // The HTML passes through preserveCodeIndentation before parsing, and the legacy mode is used
    // for the conversion to a styled Spanned.
    val renderedCode = HtmlCompat.fromHtml(
        renderHtml.preserveCodeIndentation(),
        HtmlCompat.FROM_HTML_MODE_LEGACY,
    )
    val highlightedText = renderedCode.toAnnotatedString(LocalContext.current)
    // Plain-text copy of what is shown. Non-breaking spaces become normal spaces so pasted code is
    // ordinary text, and trailing whitespace is trimmed so a final newline adds no empty numbered
    // line. For example, "a\nb\n" becomes "a\nb", which gives 2 lines.
    val highlightedCode = renderedCode.toString().replace('\u00A0', ' ').trimEnd()
    // lines() also counts the text after the last break, so an empty string still gives 1. The
    // count is recomputed only when the plain text changes.
    val codeLineCount = remember(highlightedCode) { highlightedCode.lines().size }

    // Clipping before background rounds the background's corners; the border is drawn afterwards
    // with the same shape so it sits on the edge.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(resolvedShape)
            .background(codeBlockColor)
            .border(1.dp, borderColor, resolvedShape),
    ) {
        CodeBlockHeader(
            code = highlightedCode,
            language = block.language,
            iconTint = mutedIconColor,
            languageTextColor = mutedTextColor,
            mode = mode,
        )
        // Expanded mode switches the body from a height cap to filling the space left under the
        // header.
        CodeBlockBody(
            isExpanded = mode is CodeBlockMode.Expanded,
            codeLineCount = codeLineCount,
            blockContent = highlightedText,
            textColor = defaultTextColor,
            gutterTextColor = mutedTextColor,
            textStyle = codeTypography,
            onLayoutResult = onLayoutResult,
        )
    }
}

@Composable
private fun ColumnScope.CodeBlockBody(
    isExpanded: Boolean,
    codeLineCount: Int,
    blockContent: AnnotatedString,
    textColor: Color,
    gutterTextColor: Color,
    textStyle: androidx.compose.ui.text.TextStyle,
    onLayoutResult: (TextLayoutResult) -> Unit,
) {
    // One vertical scroll state for the whole Row, so the gutter and the code scroll together and
    // numbers stay beside their lines.
    val scrollState = rememberScrollState()

    // Expanded uses weight(1f) to take the Column's remaining height, which needs a parent with
    // bounded height, as the dialog gives through fillMaxSize. Inline wraps its content up to
    // CODE_BLOCK_MAX_HEIGHT.
    Box(
        modifier = (
            if (isExpanded) {
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
            } else {
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = CODE_BLOCK_MAX_HEIGHT)
            }
            ).verticalScroll(scrollState),
        contentAlignment = Alignment.TopStart,
    ) {
        // Code is always laid out left-to-right, even in RTL locales.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                LineNumberGutter(
                    lineCount = codeLineCount,
                    style = textStyle,
                    color = gutterTextColor,
                    modifier = Modifier.padding(start = 12.dp, end = 16.dp),
                )
                // Only the code text scrolls horizontally; the gutter stays fixed at the start of
                // the row.
                val textHorizontalScrollState = rememberScrollState()
                // softWrap false with visible overflow keeps each source line on exactly one row,
                // which the gutter numbering relies on.
                Text(
                    text = blockContent,
                    modifier = Modifier
                        .horizontalScroll(textHorizontalScrollState)
                        .padding(end = 16.dp),
                    color = textColor,
                    overflow = TextOverflow.Visible,
                    softWrap = false,
                    style = textStyle,
                    onTextLayout = onLayoutResult,
                )
            }
        }
    }
}

@Composable
private fun LineNumberGutter(
    lineCount: Int,
    style: androidx.compose.ui.text.TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val gutterNumberWidth = lineCount.toString().length
    // Keyed only on lineCount because the padding width derives from it. A count of 0 gives an
    // empty range and an empty gutter.
    val lineNumbersText = remember(lineCount) {
        (1..lineCount).joinToString(separator = "\n") { line ->
            line.toString().padStart(length = gutterNumberWidth)
        }
    }
    // Screen readers announce this one summary instead of every number in the gutter.
    val gutterDescription = remember(lineCount) {
        "Line numbers 1 to $lineCount"
    }
    Text(
        text = lineNumbersText,
        modifier = modifier.semantics {
            contentDescription = gutterDescription
        },
        color = color,
        style = style,
    )
}

@Composable
private fun CodeBlockHeader(
    code: String,
    language: String,
    iconTint: Color,
    languageTextColor: Color,
    mode: CodeBlockMode,
) {
    val clipboard = LocalClipboard.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Drives both the icon choice and the reset effect below.
    var copiedRecently by remember { mutableStateOf(false) }

    // Shows the check icon for a short while after copying.
    LaunchedEffect(copiedRecently) {
        if (copiedRecently) {
            delay(COPY_CONFIRMATION_DURATION_MS)
            copiedRecently = false
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = 16.dp,
                top = 4.dp,
                end = 4.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A weighted Spacer takes the label's place so the buttons stay pushed to the end when
        // there is no language.
        if (language.isBlank()) {
            Spacer(modifier = Modifier.weight(1f))
        } else {
            Text(
                text = language,
                modifier = Modifier.weight(1f),
                color = languageTextColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = IntercomTheme.typography.type05,
            )
        }

        // setClipEntry is a suspend call, so it runs in the composition's coroutine scope. Haptic
        // feedback and the check icon follow only after it returns. The plain trimmed text is
        // copied, not the styled string.
        val copyAction: () -> Unit = {
            scope.launch {
                clipboard.setClipEntry(ClipData.newPlainText("code", code).toClipEntry())
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                copiedRecently = true
            }
        }
        IconButton(
            onClick = copyAction,
            modifier = Modifier
                .size(32.dp)
                .semantics {
                    // The button carries the label and role; the inner icon's contentDescription
                    // is null so the action is announced once.
                    contentDescription = "Copy code"
                    role = Role.Button
                },
        ) {
            Icon(
                painter = painterResource(
                    id = if (copiedRecently) R.drawable.intercom_ic_check else R.drawable.intercom_ic_copy,
                ),
                contentDescription = null,
                modifier = Modifier.size(HEADER_ICON_SIZE),
                tint = iconTint,
            )
        }

        when (mode) {
            is CodeBlockMode.Inline -> {
                // The expand button appears only when the caller supplies onExpand; a null
                // callback hides it.
                mode.onExpand?.let { onExpand ->
                    IconButton(
                        onClick = onExpand,
                        modifier = Modifier
                            .size(32.dp)
                            .semantics {
                                contentDescription = "Expand code"
                                role = Role.Button
                            },
                    ) {
                        Icon(
                            painter = painterResource(id = R.drawable.intercom_ic_expand),
                            contentDescription = null,
                            modifier = Modifier.size(HEADER_ICON_SIZE),
                            tint = iconTint,
                        )
                    }
                }
            }

            is CodeBlockMode.Expanded -> {
                // Expanded mode always shows a close button, wired directly to the mode's onClose.
                IconButton(
                    onClick = mode.onClose,
                    modifier = Modifier
                        .size(32.dp)
                        .semantics {
                            contentDescription = "Close expanded code"
                            role = Role.Button
                        },
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.intercom_ic_close),
                        contentDescription = null,
                        modifier = Modifier.size(HEADER_ICON_SIZE),
                        tint = iconTint,
                    )
                }
            }
        }
    }
}

@Composable
fun ExpandedCodeBlockDialog(
    block: Block,
    onDismiss: () -> Unit,
) {
    // Turning off the platform default width lets the dialog content span the window width, which
    // the insets and margin below then bound.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        EnhancedCodeBlock(
            block = block,
            mode = CodeBlockMode.Expanded(
                onClose = onDismiss,
            ),
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(EXPANDED_DIALOG_MARGIN)
                .fillMaxSize(),
        )
    }
}

@IntercomPreviews
@Composable
fun EnhancedCodeBlockPreview() {
    // A blank highlightedHtml exercises the fallback path where the raw text is escaped. The
    // text's trailing newline is trimmed, so the gutter shows 6 lines.
    val previewBlock = Block(
        type = "code",
        language = "kotlin",
        text = "fun greet(name: String): String {\n" +
            "    // Prefix every greeting with \"Hello\".\n" +
            "    return \"\"\"Hello, ${'$'}name!\"\"\" + TEMPLATE_SUFFIX\n" +
            "}\n" +
            "\n" +
            "println(greet(\"Ada\"))\n",
        highlightedHtml = "",
    )

    IntercomTheme {
        EnhancedCodeBlock(block = previewBlock)
    }
}

@IntercomPreviews
@Composable
fun EnhancedCodeBlockHighlightedPreview() {
    val code = "fun greet(name: String): String {\n" +
        "    // Prefix every greeting with \"Hello\".\n" +
        "    return \"Hello, \$name!\" + TEMPLATE_SUFFIX\n" +
        "}\n" +
        "\n" +
        "println(greet(\"Ada\"))"
    IntercomTheme {
        EnhancedCodeBlock(
            block = Block(
                type = "code",
                language = "kotlin",
                text = code,
                highlightedHtml = TextUtils.htmlEncode(code),
            ),
            modifier = Modifier.padding(16.dp),
        )
    }
}

@IntercomPreviews
@Composable
fun EnhancedCodeBlockLongPreview() {
    // Eighteen lines give a two-digit gutter width and exceed the inline height cap, so the body
    // scrolls vertically.
    val code = (1..18).joinToString("\n") { "println(\"Fortune-shaped line $it\")" }
    IntercomTheme {
        EnhancedCodeBlock(
            block = Block(
                type = "code",
                language = "kotlin",
                text = code,
                highlightedHtml = TextUtils.htmlEncode(code),
            ),
            modifier = Modifier
                .padding(16.dp)
                .height(300.dp),
        )
    }
}

@IntercomPreviews
@Composable
fun EnhancedCodeBlockNewlineDelimitedPreview() {
    // Joins to "echo before\n\n\necho after\n". Trimming drops the final break, leaving 4 numbered
    // lines, two of them blank.
    val code = listOf(
        "echo before",
        "",
        "",
        "echo after",
        "",
    ).joinToString("\n")
    IntercomTheme {
        EnhancedCodeBlock(
            block = Block(
                type = "code",
                language = "bash",
                text = code,
                highlightedHtml = TextUtils.htmlEncode(code),
            ),
            modifier = Modifier.padding(16.dp),
        )
    }
}

@IntercomPreviews
@Composable
fun EnhancedCodeBlockWidePreview() {
    val code = "fun greet(name: String): String {\n" +
        "    // Prefix every greeting with \"Hello\".\n" +
        "    return \"Hello, \$name!\" + TEMPLATE_SUFFIX\n" +
        "}\n" +
        "\n" +
        "println(greet(\"Ada\"))\n"
    IntercomTheme {
        EnhancedCodeBlock(
            block = Block(
                type = "code",
                language = "bash",
                text = code,
                highlightedHtml = TextUtils.htmlEncode(code),
            ),
            modifier = Modifier
                .padding(16.dp)
                .width(360.dp),
        )
    }
}

@IntercomPreviews
@Composable
fun EnhancedCodeBlockRtlPreview() {
    // Only the header follows RTL here; the body forces LTR for the gutter and code.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        val code = "println(title)"
        IntercomTheme {
            EnhancedCodeBlock(
                block = Block(
                    type = "code",
                    language = "kotlin",
                    text = code,
                    highlightedHtml = TextUtils.htmlEncode(code),
                ),
                modifier = Modifier.padding(16.dp),
            )
        }
    }
}

@IntercomPreviews
@Composable
fun ExpandedCodeBlockPreview() {
    val code = "fun greet(name: String): String {\n" +
        "    // Prefix every greeting with \"Hello\".\n" +
        "    return \"Hello, \$name!\" + TEMPLATE_SUFFIX\n" +
        "}\n" +
        "\n" +
        "println(greet(\"Ada\"))\n"
    IntercomTheme {
        EnhancedCodeBlock(
            block = Block(
                type = "code",
                language = "kotlin",
                text = code,
                highlightedHtml = TextUtils.htmlEncode(code),
            ),
            mode = CodeBlockMode.Expanded(onClose = {}),
            modifier = Modifier
                .padding(16.dp)
                .height(360.dp),
        )
    }
}

package io.intercom.android.sdk.survey.block

import android.content.Context
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import io.intercom.android.sdk.ui.theme.SyntaxColors

// A highlighter's token span, such as <span class="hljs-keyword">; group 1 is the first class name.
private val TOKEN_SPAN = Regex("<span(?:\\s+class=\"([^\"]*)\")?[^>]*>")

// The spaces fromHtml would drop or collapse: any at the start of a line and each run of two or more.
private val SPACE_RUN = Regex("^ +| {2,}")

/**
 * Turns the token spans of highlighted HTML into font colours that fromHtml understands: each
 * span gets the syntax colour of its class, or the default text colour.
 */
internal fun String.toSyntaxHighlightedHtml(
    syntaxColors: SyntaxColors,
    defaultTextColor: Color,
): String = replace(TOKEN_SPAN) { match ->
    val color = when (match.groupValues[1].substringBefore(' ').removePrefix("hljs-")) {
        "keyword", "built_in", "literal", "type" -> syntaxColors.keyword
        "string", "regexp" -> syntaxColors.string
        "comment", "quote" -> syntaxColors.comment
        "number" -> syntaxColors.number
        "title", "function" -> syntaxColors.title
        else -> defaultTextColor
    }
    "<font color=\"#%06X\">".format(color.toArgb() and 0xFFFFFF)
}.replace("</span>", "</font>")

/**
 * fromHtml drops line breaks and collapses spaces: each line break becomes <br> and each space of a
 * run of spaces (two or more, or any at the start of a line) a non-breaking space.
 */
internal fun String.preserveCodeIndentation(): String = lines().joinToString("<br>") { line ->
    line.replace(SPACE_RUN) { "&nbsp;".repeat(it.value.length) }
}

/**
 * The text with the colour spans that fromHtml set.
 */
@Suppress("UNUSED_PARAMETER")
internal fun Spanned.toAnnotatedString(context: Context): AnnotatedString = buildAnnotatedString {
    val spanned = this@toAnnotatedString
    append(spanned.toString())
    spanned.getSpans(0, spanned.length, ForegroundColorSpan::class.java).forEach { span ->
        addStyle(SpanStyle(color = Color(span.foregroundColor)), spanned.getSpanStart(span), spanned.getSpanEnd(span))
    }
}

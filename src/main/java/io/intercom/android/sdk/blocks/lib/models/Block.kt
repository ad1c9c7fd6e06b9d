package io.intercom.android.sdk.blocks.lib.models

/**
 * One content block of a message or survey. A code block carries its language, its raw text and,
 * when the server highlighted it, the same code as HTML with one span per token.
 */
class Block(
    val type: String,
    val language: String,
    val text: String,
    val highlightedHtml: String,
)

package io.intercom.android.sdk.survey.block

/**
 * Where a code block is shown: inline in the content, with an expand action when [Inline.onExpand]
 * is given, or expanded to fill a dialog, with a close action.
 */
sealed class CodeBlockMode {
    class Inline(val onExpand: (() -> Unit)? = null) : CodeBlockMode()

    class Expanded(val onClose: () -> Unit) : CodeBlockMode()
}

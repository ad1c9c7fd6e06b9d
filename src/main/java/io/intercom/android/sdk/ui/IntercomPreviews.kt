package io.intercom.android.sdk.ui

/**
 * Marks a composable that previews a component.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class IntercomPreviews

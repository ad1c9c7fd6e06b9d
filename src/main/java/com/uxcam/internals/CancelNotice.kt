/*
 * Holds one constant, ALREADY_CANCELLED; nothing else is declared.
 */
package com.uxcam.internals

enum class CancelNotice {
    ALREADY_CANCELLED
}

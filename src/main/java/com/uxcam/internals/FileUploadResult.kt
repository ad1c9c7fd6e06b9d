/*
 * Holds an upload outcome as a success flag plus an optional error message, with value equality on
 * both fields and a string form that lists both.
 */
package com.uxcam.internals

class FileUploadResult(
    val errorMessage: String?,
    val success: Boolean,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FileUploadResult) return false
        if (success != other.success) return false
        if (errorMessage != other.errorMessage) return false
        return true
    }

    /**
     * A null error message adds 0, so the hash then depends only on the success flag.
     */
    override fun hashCode(): Int = success.hashCode() * 31 + (errorMessage?.hashCode() ?: 0)

    override fun toString(): String = "FileUploadResult(success=$success, errorMessage=$errorMessage)"
}

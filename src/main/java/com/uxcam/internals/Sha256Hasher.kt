/*
 * Produces a short fingerprint of a string: the first six lowercase hex characters of its UTF-8
 * SHA-256 digest, with null or blank input giving an empty string.
 */
package com.uxcam.internals

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class Sha256Hasher : StringHasher {
    fun hashString(input: String?): String {
        if (input.isNullOrBlank()) return ""

        val fullHash = try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(input.toByteArray(Charsets.UTF_8))
            hashBytes.bytesToHex()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            input.hashCode().toString() // fallback
        }
        // If SHA-256 is unavailable, the decimal hashCode text is cut the same way, and minOf
        // guards against strings shorter than six characters.
        return fullHash.substring(0, minOf(fullHash.length, 6))
    }

    companion object {
        @JvmStatic
        fun ByteArray.bytesToHex(): String {
            val sb = StringBuilder(2 * size)
            for (b in this) {
                // Masking with 0xff turns a signed byte into 0..255, so -1 gives "ff", and the
                // padding below makes 10 give "0a" rather than "a".
                val hex = (b.toInt() and 0xff).toString(16)
                if (hex.length == 1) sb.append('0')
                sb.append(hex)
            }
            return sb.toString()
        }
    }
}

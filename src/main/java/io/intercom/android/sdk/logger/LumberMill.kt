package io.intercom.android.sdk.logger

import com.intercom.twig.Twig

/**
 * Hands out the SDK's logger.
 */
object LumberMill {
    private val twig = Twig()

    fun getLogger(): Twig = twig
}

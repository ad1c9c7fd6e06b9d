/*
 * Supplies a factory that builds a new PayloadRecordParser from the owner's appContext each time
 * it is called.
 */
package com.uxcam.internals

internal class PayloadRecordParserProvider(private val owner: DirectUploader) : () -> PayloadRecordParser {
    override fun invoke(): PayloadRecordParser = PayloadRecordParser(owner.appContext)
}

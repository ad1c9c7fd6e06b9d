/*
 * Records in the shared AtomicBoolean that the callback ran, ignoring the cause.
 */
package com.uxcam.internals

import java.util.concurrent.atomic.AtomicBoolean

class MarkCalledCallback(val called: AtomicBoolean) : (Throwable?) -> Unit
{
  override fun invoke(cause: Throwable?)
  {
    called.set(true)
  }
}

/*
 * Holds one FrameSource, exposed read-only as contextProvider.
 */
package com.uxcam.internals

class ContextProviderHolder(val contextProvider: FrameSource)

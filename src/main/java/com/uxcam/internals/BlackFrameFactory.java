/*
 * Builds a FramePacket for a placeholder black frame. The packet is created in state
 * READY_FOR_ENCODING with the label BlackFrame. It gets a fresh frame id, fallback timestamps when
 * none are given, and a ScreenContext for an unknown screen with no views.
 */
package com.uxcam.internals;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

import com.uxcam.ServiceHandler;

import kotlin.collections.CollectionsKt;

/**
 * Builds placeholder black frames.
 */
public final class BlackFrameFactory {

  public static FramePacket createBlackFrame(
    Long captureTimeNanosMonotonic,
    Long captureTimeMillisRelative,
    int flags
  ) {
    // Takes the next value of FramePacket.nextFrameId; the same id also labels the ScreenContext.
    long frameId = FramePacket.nextFrameId.incrementAndGet();
    // A set flag bit means the argument is replaced by its default
    Long captureNanos = (flags & 0x10) != 0 ? null : captureTimeNanosMonotonic;
    // With flags 0x50 both times fall back; with 0 both arguments are used as given, and a null
    // argument also selects the fallback.
    Long captureMillis = (flags & 0x40) == 0 ? captureTimeMillisRelative : null;

    // Falls back to the monotonic elapsedRealtimeNanos clock; wallTs fills both context timestamps
    // and the packet's timestamp.
    long wallTs = captureNanos != null ? captureNanos.longValue() : SystemClock.elapsedRealtimeNanos();
    long nowMs = System.currentTimeMillis();
    long sessionStart = ServiceHandler.startTime;
    // A session start of zero or less counts as unset, and the current wall time takes its place
    // in the context.
    long effectiveSessionStart = sessionStart > 0 ? sessionStart : nowMs;
    // Defaults to elapsedRealtime minus the session start, e.g. 50000 and 20000 give 30000; with
    // no session it is 0.
    long captureMillisEffective = captureMillis != null
        ? captureMillis.longValue()
        : (sessionStart > 0 ? SystemClock.elapsedRealtime() - sessionStart : 0L);

    ScreenInfo screenInfo = new ScreenInfo(
      "unknown",
      0,
      false,
      false,
      false,
      false,
      ScreenTagMode.AUTO,
      System.currentTimeMillis(),
      true
    );
    ScreenContext screenContext = new ScreenContext(
      frameId,
      screenInfo,
      CollectionsKt.emptyList(),
      wallTs,
      wallTs,
      null,
      effectiveSessionStart
    );

    return new FramePacket(
      frameId,
      null,
      0,
      1,
      wallTs,
      nowMs,
      captureMillisEffective,
      screenContext,
      screenInfo.getScreenName(),
      FrameState.READY_FOR_ENCODING,
      null,
      null,
      "BlackFrame",
      0L,
      null,
      null
    );
  }
}

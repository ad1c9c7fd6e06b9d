/*
 * Detects a blocked main thread. A background loop posts a reset task to the main looper and
 * sleeps for the interval, then treats a still-nonzero tick count as a stall and captures the main
 * thread's stacks into lastAnr. When the reset task finally runs, it records how long the main
 * thread took to reach it. If that time exceeds the threshold, the listener is told, unless a
 * debugger is attached.
 */
package com.uxcam.internals;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.uxcam.screenaction.log.Verbose;

public final class AnrWatchdog extends Thread {

    public static Pair lastAnr = null;
    public static final NoOpSessionWriter NO_OP_LISTENER = new NoOpSessionWriter();

    public final int thresholdMs;
    public final int intervalMs;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public SessionWriter listener = NO_OP_LISTENER;

    public volatile long ticks = 0;
    public volatile boolean anrDetected = false;
    public long pingSentAt = 0;
    public long blockedMs = 0;

    public final WatchdogResetTask resetTask = new WatchdogResetTask(this);

    public boolean running = true;

    public AnrWatchdog(int intervalMs, int thresholdMs) {
        this.intervalMs = intervalMs;
        this.thresholdMs = thresholdMs;
    }

    @Override
    public final void run() {
        setName("|ANR-Ticker|");

        long interval = (long) this.intervalMs;

        while (!isInterrupted() && running) {
            // A new ping is posted only after the last one was answered and ticks went back to
            // zero, so pings do not pile up while the main thread is blocked.
            boolean needPost = ticks == 0L;
            ticks += interval;
            if (needPost) {
                pingSentAt = System.currentTimeMillis();
                mainHandler.post(resetTask);
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }

            // anrDetected limits the stack capture to once per unanswered ping; the reset task
            // clears it.
            if (ticks != 0L && !anrDetected) {
                anrDetected = true;
                JsonParsedThread parsedThreads = ThreadDumper.captureThreads("main", true);
                lastAnr = new Pair<>(parsedThreads.threads, parsedThreads.topOfStack);
                Verbose.debugD("anr error found:: " + lastAnr, Verbose.LogTag.DEFAULT);
            }
            // blockedMs is written on the main thread, so it holds the wait of the last answered
            // ping; for example, with a 5000 ms threshold, a 6000 ms wait is reported as 6000.
            if (this.thresholdMs < blockedMs) {
                if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                    anrDetected = true;
                } else {
                    Verbose.debugD("anr listener called", Verbose.LogTag.DEFAULT);
                    listener.onAnr(lastAnr, blockedMs);
                    interval = (long) intervalMs;
                    anrDetected = true;
                    blockedMs = 0L;
                }
            }
        }
    }
}

package com.uxcam.internals;

/**
 * Posted to the main thread by the watchdog; when it runs, the tick counter is reset
 * and the time the main thread needed to reach it is recorded.
 */
public final class WatchdogResetTask implements Runnable {
    public final AnrWatchdog watchdog;

    public WatchdogResetTask(AnrWatchdog anrWatchdog) {
        this.watchdog = anrWatchdog;
    }

    @Override
    public final void run() {
        // Clearing ticks tells the watchdog that the main thread answered and lets it post the
        // next ping.
        this.watchdog.ticks = 0L;
        this.watchdog.anrDetected = false;
        this.watchdog.blockedMs = System.currentTimeMillis() - this.watchdog.pingSentAt;
    }
}

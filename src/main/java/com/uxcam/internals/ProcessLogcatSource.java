/*
 * Dumps and clears the device log by starting logcat child processes through ProcessBuilder.
 * openReader keeps the dump process in a volatile field so that close can later destroy it and
 * clear the field. reset starts a separate clearing process and waits for it.
 */
package com.uxcam.internals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * {@link StreamSource} that dumps the device logcat through {@link ProcessBuilder}.
 */
public final class ProcessLogcatSource implements StreamSource {

    public volatile Process process;

    @Override
    public BufferedReader openReader() throws IOException {
        // -d makes logcat dump the current log and exit, and -v epoch prefixes each line with a
        // seconds-since-epoch timestamp.
        String[] args = new String[]{"logcat", "-d", "-v", "epoch"};
        Process started = process = new ProcessBuilder(args).start();
        return new BufferedReader(new InputStreamReader(started.getInputStream()));
    }

    @Override
    public void reset() {
        Process resetProcess = null;
        try {
            String[] args = new String[]{"logcat", "-c"};
            resetProcess = new ProcessBuilder(args).start();
            resetProcess.waitFor();
        } catch (IOException | InterruptedException ignored) {
        } finally {
            if (resetProcess != null) {
                resetProcess.destroy();
            }
        }
    }

    @Override
    public void close() {
        Process current = process;
        if (current != null) {
            current.destroy();
            process = null;
        }
    }
}

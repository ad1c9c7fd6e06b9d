/*
 * Dumps and clears the device log by running logcat through Runtime.exec. The dump process is kept
 * in a volatile field for close to destroy and clear. reset runs a separate clearing process and
 * waits for it to end.
 */
package com.uxcam.internals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * {@link StreamSource} that dumps the device logcat through {@link Runtime#exec(String[])}.
 */
public final class RuntimeLogcatSource implements StreamSource {

    public volatile Process process;

    @Override
    public BufferedReader openReader() throws IOException {
        String[] args = new String[]{"logcat", "-d", "-v epoch"};
        Process started = process = Runtime.getRuntime().exec(args);
        return new BufferedReader(new InputStreamReader(started.getInputStream()));
    }

    @Override
    public void reset() {
        Process resetProcess = null;
        try {
            String[] args = new String[]{"logcat", "-c"};
            resetProcess = Runtime.getRuntime().exec(args);
            // waitFor blocks until the clear completes. I/O errors and interruption are swallowed,
            // and the finally block destroys any process that was started.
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
        // The volatile field is read once, so the null check and destroy act on the same process.
        Process current = process;
        if (current != null) {
            current.destroy();
            process = null;
        }
    }
}

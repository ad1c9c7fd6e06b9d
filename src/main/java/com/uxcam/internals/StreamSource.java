/*
 * Contract for opening a BufferedReader on a source, resetting and closing it.
 */
package com.uxcam.internals;

import java.io.BufferedReader;
import java.io.IOException;

public interface StreamSource {

    BufferedReader openReader() throws IOException;

    void reset();
    void close();
}

/*
 * Delegates every call straight to one FileChannel, so position, blocking and exceptions are
 * exactly the channel's own. The wrapper adds no buffering or state of its own.
 */
package com.uxcam.internals;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channel;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Wraps {@link FileChannel} as a {@link ByteChannel}.
 */
public final class FileChannelWrapper implements ByteChannel, Channel, Closeable, ReadableByteChannel, WritableByteChannel {
    /**
     * close() closes this channel too, so the channel must not be shared with code that still
     * needs it open.
     */
    public final FileChannel channel;

    public FileChannelWrapper(final FileChannel channel) {
        this.channel = channel;
    }

    @Override
    public final void close() throws IOException {
        this.channel.close();
    }

    @Override
    public final boolean isOpen() {
        return this.channel.isOpen();
    }

    @Override
    public final int read(ByteBuffer dst) throws IOException {
        // Returns the channel's byte count, -1 at end of file, and advances the channel's
        // position.
        return this.channel.read(dst);
    }

    @Override
    public final int write(ByteBuffer src) throws IOException {
        return this.channel.write(src);
    }
}

package de.zalteno.fs;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A device of fixed-size sectors that a file system lives on.
 */
public interface BlockDevice {

    /**
     * Offsets passed to read and write are bytes: callers pass LBA × 512.
     */
    long getSize() throws IOException;

    /**
     * Reads the buffer's remaining bytes at the device offset.
     */
    void read(long devOffset, ByteBuffer dest) throws IOException;

    /**
     * Writes the buffer's remaining bytes at the device offset.
     */
    void write(long devOffset, ByteBuffer src) throws ReadOnlyException, IOException;

    void flush() throws IOException;

    int getSectorSize() throws IOException;

    void close() throws IOException;

    boolean isClosed();

    boolean isReadOnly();
}

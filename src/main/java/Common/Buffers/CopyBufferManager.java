/*
 * One shared pool, reached through Instance, whose Get and Free are synchronized on that instance.
 */
package Common.Buffers;

import Common.CopyBufferAllocationException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

/**
 * Hands out copy buffers and takes them back, so that freed direct buffers are used again.
 */
public final class CopyBufferManager {

    private static final CopyBufferManager __Instance = new CopyBufferManager();

    private final ArrayDeque<CopyBuffer> __FreeBuffers = new ArrayDeque<CopyBuffer>();

    public static CopyBufferManager Instance() {
        return __Instance;
    }

    public synchronized CopyBuffer Get(int size) throws CopyBufferAllocationException {
        // First fit: the first free buffer with enough capacity is taken, so a 4096-byte request
        // may get a larger buffer.
        for (CopyBuffer buffer : __FreeBuffers) {
            if (buffer.ByteBuffer().capacity() >= size) {
                __FreeBuffers.remove(buffer);
                // clear resets the position and the limit to the full capacity but leaves the old
                // contents in place.
                buffer.ByteBuffer().clear();
                return buffer;
            }
        }
        try {
            return new CopyBuffer(ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN));
        } catch (OutOfMemoryError e) {
            // Running out of direct memory becomes a checked exception that callers must handle.
            throw new CopyBufferAllocationException("Cannot allocate a copy buffer of " + size + " bytes.");
        }
    }

    public synchronized void Free(CopyBuffer buffer) {
        // push puts the buffer at the head, so the most recently freed buffer is checked first.
        __FreeBuffers.push(buffer);
    }
}

package Common.Buffers;

import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

/**
 * A direct little-endian buffer of sectors and the result of the command that filled it. The data
 * runs from position 0 to the limit.
 */
public class CopyBuffer {

    private final ByteBuffer __Buffer;
    private SCSIResultWithData __Result;

    /**
     * Package-private, so only CopyBufferManager makes copy buffers.
     */
    CopyBuffer(ByteBuffer buffer) {
        __Buffer = buffer;
    }

    public ByteBuffer ByteBuffer() {
        return __Buffer;
    }

    public SCSIResultWithData Result() {
        return __Result;
    }

    /**
     * Copies dst.length bytes from the given offset of the buffer.
     */
    public void Get(byte[] dst, int offset) {
        // Works on a duplicate, so the buffer's position stays; fewer than dst.length bytes
        // between offset and limit throw.
        __Buffer.duplicate().position(offset).get(dst);
    }

    public void Fill(SCSIResultWithData result, int size) {
        __Result = result;
        // A size above the capacity throws.
        __Buffer.position(0).limit(size);
    }

    /**
     * Records the result for the size bytes that already stand in the buffer.
     */
    public void FillStaticByteBuffer(SCSIResultWithData result, int size) {
        Fill(result, size);
    }
}

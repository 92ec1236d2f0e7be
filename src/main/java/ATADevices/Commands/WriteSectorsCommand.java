/*
 * Holds the target LBA range and one of three data sources, each set by its own constructor.
 * GetByteBuffer gives subclasses a single ByteBuffer view of whichever source was given.
 */
package ATADevices.Commands;

import ATADevices.ATADisk;

import Common.Buffers.CopyBuffer;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

/**
 * Writes __LBCount sectors at __LBA from bytes, a copy buffer or a byte buffer; __Result tells how
 * it went.
 */
public abstract class WriteSectorsCommand implements Runnable {

    protected final ATADisk __Disk;
    protected byte[] __ByteData;
    protected CopyBuffer __CopyBuffer;
    protected ByteBuffer __DirectByteBuffer;
    protected final long __LBA;
    protected final int __LBCount;
    public SCSIResultWithData __Result;

    /**
     * Shared by the public constructors, each of which then sets one data field.
     */
    private WriteSectorsCommand(ATADisk disk, long LBA, int count) {
        __Disk = disk;
        __LBA = LBA;
        __LBCount = count;
    }

    public WriteSectorsCommand(ATADisk disk, byte[] data, long LBA, int count, int timeout) {
        this(disk, LBA, count);
        __ByteData = data;
    }

    public WriteSectorsCommand(ATADisk disk, CopyBuffer data, long LBA, int count, int timeout) {
        this(disk, LBA, count);
        __CopyBuffer = data;
    }

    public WriteSectorsCommand(ATADisk disk, ByteBuffer data, long LBA, int count, int timeout) {
        this(disk, LBA, count);
        __DirectByteBuffer = data;
    }

    protected ByteBuffer GetByteBuffer() {
        // The direct buffer is checked first and then the copy buffer, so the byte array is used
        // only when neither is set.
        if (__DirectByteBuffer != null)
            return __DirectByteBuffer;
        // The array is wrapped, not copied, so the write reads the caller's bytes as they stand.
        return __CopyBuffer != null ? __CopyBuffer.ByteBuffer() : ByteBuffer.wrap(__ByteData);
    }
}

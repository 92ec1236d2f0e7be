/*
 * Presents an ATA disk as a fixed 512-byte-sector block device for the external filesystem
 * library. Reads and writes check alignment and wait for the disk to be ready. Transfers up to 2
 * MiB go to the disk in one call, and larger ones are split into 2 MiB chunks by
 * IterateOverByteBuffer. Each driver return code becomes an SCSIResultWithData, which is stored on
 * the disk through SetLastReadResult or SetLastWriteResult rather than thrown, so callers must
 * query the disk to learn whether a transfer succeeded.
 */
package FileSystems;

import ATADevices.ATADisk;
import ATADevices.IDEBridge.IDEBridgeDisk;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import de.zalteno.fs.BlockDevice;
import de.zalteno.fs.ReadOnlyException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ATADiskBlockDevice implements BlockDevice {

    /**
     * Callback for one chunk: returns 0 to continue, or any non-zero driver code, which stops the
     * iteration and is passed back.
     */
    private interface IConsumeBuffer {
        int Consume(ByteBuffer buffer, long startOffset);
    }

    /**
     * Walks base from its position to its limit in chunks of at most 2 MiB (4096 sectors) without
     * moving base's own position. For example, 5 MiB remaining gives chunks at offsets 0, 2 MiB
     * and 4 MiB of 2, 2 and 1 MiB. Returns 0 if every chunk succeeded, otherwise the first
     * non-zero code.
     */
    private int IterateOverByteBuffer(ByteBuffer base, IConsumeBuffer action) {
        int result = 0;
        ByteBuffer view = base.slice();
        // offsets are relative to the slice, i.e. to base.position()
        int start = 0;
        int end = base.remaining();
        int stride = 1024 << 11; //2 mb
        while (start < end) {
            view.position(start).limit(start + Math.min(end - start, stride));
            // The extra slice makes each chunk start at position 0 with exactly the chunk's bytes
            // remaining, which the sector count in the callbacks depends on.
            result = action.Consume(view.slice(), start);
            if (result != 0)
                break;
            start = view.limit();
        }
        return result;
    }

    private final ATADisk __Disk;

    /**
     * Builds a result reporting zero transferred sectors, carrying the raw command code and the
     * ATA status and error bytes.
     */
    protected SCSIResultWithData SetZeroDataResult(SCSIResult scsiResult, int readCommandResult, ATAStatus status) {
        SCSIResultWithData res = new SCSIResultWithData(scsiResult, 0, readCommandResult, 0);
        res.SetStatus(status.StatusByte(), status.ErrorByte());
        return res;
    }

    private final boolean __RunRecoveryIfTimeout;

    private final int __Timeout;


    public ATADiskBlockDevice(ATADisk disk)  {
        if (disk == null)
            throw new IllegalArgumentException("disk");
        this.__Disk = disk;
        // Fixed at construction; nothing in this class reads it.
        this.__RunRecoveryIfTimeout = true;
        // Command timeout passed to each read, in the disk's time unit; writes are issued without
        // it.
        this.__Timeout = 20000;
    }

    public long getSize() throws IOException  {

        // The L suffix keeps the multiplication in long arithmetic, so large disks don't overflow.
        return __Disk.SectorCount() * 512L;
    }

    public void read(final long devOffset, ByteBuffer byteBuffer) throws IOException {
        int bytesPerSector;
        if (byteBuffer == null)
            throw new IllegalArgumentException("byteBuffer");
        // Only these alignment errors and a null buffer escape as exceptions; any failure inside
        // the try is logged and stored as the last read result.
        if (devOffset % 512 != 0 || byteBuffer.remaining() % 512 != 0)
            throw new IllegalArgumentException("devOffset or byteBuffer.remaining() are not sectors aligned!");
        bytesPerSector = getSectorSize();
        // With 512-byte sectors, offset 1048576 gives LBA 2048, and 8192 remaining bytes give 16
        // sectors.
        final long lba = devOffset / bytesPerSector;
        int lbCount = byteBuffer.remaining() / bytesPerSector;
        if (byteBuffer.remaining() % bytesPerSector > 0)
            lbCount++;
        SCSIResultWithData res = new SCSIResultWithData(SCSIResult.scsiError, 0);
        int result;
        ATAStatus status = new ATAStatus((byte) 0, (byte) 0);
        try {
            // A timeout while waiting for the drive is recorded as scsiTimeout with code 2, and
            // the finally block still runs after the return.
            ATAResultWithData waitRes = new ATAResultWithData(__Disk.WaitBeforeReadWrite(), 0);
            if (waitRes.IsTimeout()) {
                res = SetZeroDataResult(SCSIResult.scsiTimeout, 2, status);
                return;
            }
            result = 0;
            // Up to 2 MiB goes in one command; larger buffers are split so each command covers at
            // most 4096 sectors.
            if (byteBuffer.remaining() <= (1024 << 11)) {
                result = __Disk.DoReadSectors(
                        byteBuffer.slice(),
                        -1,
                        __Disk.LBA48Supported(),
                        true,
                        lba,
                        lbCount,
                        __Timeout);
            } else {
                final long deviceoffset = devOffset;

                result = IterateOverByteBuffer(byteBuffer, new IConsumeBuffer() {
                    public int Consume(ByteBuffer buffer, long startOffset) {
                        return __Disk.DoReadSectors(
                                buffer,
                                -1,
                                __Disk.LBA48Supported(),
                                true,
                                (deviceoffset + startOffset) / bytesPerSector, //address is in sectors, not in bytes
                                buffer.remaining() / bytesPerSector, //count of sectors
                                __Timeout);
                    }
                });

            }

            // The driver code packs the status register in bits 0-7 and the error register in bits
            // 8-15, and flags a timeout with bit 16 (65536).
            status = new ATAStatus((byte) (result & 0xFF), (byte) (result >> 8));
            int timeout = 65536;
            if ((result & timeout) == timeout) {
                res = SetZeroDataResult(SCSIResult.scsiTimeout, result, status);
            } else if (result < 0 || status.Error) {
                res = SetZeroDataResult(SCSIResult.scsiError, result, status);
            } else res = new SCSIResultWithData(SCSIResult.scsiOk, lbCount);
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            res = new SCSIResultWithData(e);
        } finally {
            // An abort overrides any other outcome and is cleared here, so the next operation
            // starts without the abort flag.
            if (__Disk.IsAborted()) {
                __Disk.CancelAbortCurrentOperation();
                res = new SCSIResultWithData(SCSIResult.scsiAborted, 0);
            }
            // On an IDE bridge a failed read is reported as a power-off result when the source or
            // target channel is unpowered, so the cause is not reported as a media error.
            if (__Disk instanceof IDEBridgeDisk && res.SCSIResult() != SCSIResult.scsiOk) {
                SCSIResult powerRes = __Disk.GetPowerOnChannel();
                if (powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff)
                    res = new SCSIResultWithData(powerRes, 0);
            }
            // Always recorded, including after a wait timeout or an exception.
            __Disk.SetLastReadResult(res.SCSIResult());

        }

    }

    public void write(long devOffset, ByteBuffer byteBuffer) throws ReadOnlyException, IOException, IllegalArgumentException {

        if (byteBuffer == null)
            throw new IllegalArgumentException("byteBuffer");
        if (devOffset % 512 != 0 || byteBuffer.remaining() % 512 != 0)
            throw new IllegalArgumentException("devOffset or byteBuffer.remaining() are not sectors aligned!");
        final int bytesPerSector = getSectorSize();
        final long lba = devOffset / bytesPerSector;
        int lbCount = byteBuffer.remaining() / bytesPerSector;
        if (byteBuffer.remaining() % bytesPerSector > 0)
            lbCount++;
        SCSIResultWithData res = new SCSIResultWithData(SCSIResult.scsiError, 0);
        try {
            // Status stays zero for writes: the return code is not decoded into status bytes here.
            ATAStatus status = ATAStatus.Create((byte) 0, (byte) 0);

            ATAResultWithData waitRes = new ATAResultWithData(__Disk.WaitBeforeReadWrite(), 0);
            if (waitRes.IsTimeout()) {
                res = SetZeroDataResult(SCSIResult.scsiTimeout, 2, status);
                return;
            }
            int jniResult = 0;
            if (byteBuffer.remaining() <= 1024 << 11) {
                jniResult = this.__Disk.DoWriteSectors(
                        byteBuffer.slice(),
                        -1,
                        this.__Disk.LBA48Supported(),
                        lba,
                        lbCount);
            } else {

                final long deviceoffset = devOffset;
                jniResult = IterateOverByteBuffer(byteBuffer, new IConsumeBuffer() {
                    public int Consume(ByteBuffer buffer, long startOffset) {
                        return __Disk.DoWriteSectors(
                                buffer,
                                -1,
                                __Disk.LBA48Supported(),
                                (deviceoffset + startOffset) / bytesPerSector, //address is in sectors, not in bytes
                                buffer.remaining() / bytesPerSector //count of sectors
                        );
                    }
                });

            }
            // Write codes are read as 0 success, 2 timeout, anything else error; unlike reads
            // there is no abort or power check.
            if (jniResult == 0) { res = new SCSIResultWithData(SCSIResult.scsiOk, lbCount); res.SetStatus(status.StatusByte(), status.ErrorByte()); }
            else if (jniResult == 2) res = SetZeroDataResult(SCSIResult.scsiTimeout, jniResult, status);
            else res = SetZeroDataResult(SCSIResult.scsiError, jniResult, status);
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            res = new SCSIResultWithData(e);
        } finally {
            __Disk.SetLastWriteResult(res.SCSIResult());
        }

    }

    /**
     * Nothing is buffered in this class, so there is nothing to flush.
     */
    public void flush() throws IOException {
    }

    /**
     * Fixed at 512, matching the hard-coded 512 in the alignment checks and getSize.
     */
    public int getSectorSize() throws IOException {
        return 512;
    }

    public void close() throws IOException {

        // Closes the handle owned by the disk, so the disk object's handle is released along with
        // this device.
        __Disk.Close(__Disk.DeviceHandle());
    }

    public boolean isClosed() {

        // A negative handle means the device is closed.
        return __Disk.DeviceHandle() < 0;
    }

    public boolean isReadOnly() {

        return false;
    }

}

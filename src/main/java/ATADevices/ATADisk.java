package ATADevices;

import ATADevices.Commands.ReadSectorsCommand;
import ATADevices.Enums.IOMode;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * A drive at its device path, a block device or an image file standing in for it, read and written
 * in 512-byte sectors. Command results carry the ATA status in the low byte and the error register
 * in the next one.
 */
public class ATADisk {

    // ERR set in the status, ABRT in the error register; 0 is success.
    protected static final int STATUS_ABORTED = 0x0451;

    protected final String __DevicePath;
    private final FileChannel __Channel;
    private final long __SectorCount;
    private volatile boolean __Aborted;
    private SCSIResult __LastReadResult = SCSIResult.scsiOk;
    private SCSIResult __LastWriteResult = SCSIResult.scsiOk;

    public ATADisk(String devicePath) throws IOException {
        __DevicePath = devicePath;
        __Channel = FileChannel.open(Paths.get(devicePath), StandardOpenOption.READ, StandardOpenOption.WRITE);
        // Rounds down, so a trailing partial sector is never addressed: a 1,000-byte image has 1
        // sector.
        __SectorCount = __Channel.size() / 512;
    }

    public String DevicePath() {
        return __DevicePath;
    }

    public long SectorCount() {
        return __SectorCount;
    }

    public boolean LBA48Supported() {
        return true;
    }

    /**
     * The drive is ready at once; a result with bit 16 set would be a timeout.
     */
    public int WaitBeforeReadWrite() {
        return 0;
    }

    /**
     * Reads count sectors at LBA into the buffer from its position on: 0 when done. A sector past
     * the end of the drive fails.
     */
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean lba48, boolean dma, long LBA, int count, int timeout) {
        // A duplicate keeps the caller's position and limit as they were; only the copy moves.
        ByteBuffer data = buffer.duplicate();
        data.limit(data.position() + count * 512);
        try {
            // Positional reads leave the channel position alone, and a read may return fewer
            // bytes, hence the loop.
            for (long offset = LBA * 512; data.hasRemaining(); ) {
                int read = __Channel.read(data, offset);
                if (read < 0)
                    return STATUS_ABORTED;
                offset += read;
            }
            return 0;
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            return STATUS_ABORTED;
        }
    }

    /**
     * Writes count sectors from the buffer's position at LBA: 0 when done, 1 on an error.
     */
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean lba48, long LBA, int count) {
        // A range that reaches past the last sector is refused whole: with 100 sectors, LBA 98 and
        // count 3 give 101 and nothing is written.
        if (LBA + count > SectorCount())
            return 1;
        ByteBuffer data = buffer.duplicate();
        data.limit(data.position() + count * 512);
        try {
            // Positional writes may write fewer bytes than remain, so the loop runs until the copy
            // is drained.
            for (long offset = LBA * 512; data.hasRemaining(); )
                offset += __Channel.write(data, offset);
            return 0;
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            return 1;
        }
    }

    /**
     * The flag is volatile so that a value set on another thread is seen; the reads and writes
     * here never check it.
     */
    public void AbortCurrentOperation() {
        __Aborted = true;
    }

    public boolean IsAborted() {
        return __Aborted;
    }

    public void CancelAbortCurrentOperation() {
        __Aborted = false;
    }

    public SCSIResult GetPowerOnChannel() {
        return SCSIResult.scsiOk;
    }

    public void SetLastReadResult(SCSIResult result) {
        __LastReadResult = result;
    }

    public void SetLastWriteResult(SCSIResult result) {
        __LastWriteResult = result;
    }

    public SCSIResultWithData LastReadResult() {
        // The data size is not kept, so 0 is passed.
        return new SCSIResultWithData(__LastReadResult, 0);
    }

    public SCSIResultWithData LastWriteResult() {
        return new SCSIResultWithData(__LastWriteResult, 0);
    }

    /**
     * Negative once the disk is closed.
     */
    public int DeviceHandle() {
        return __Channel.isOpen() ? 1 : -1;
    }

    /**
     * The handle is not used; the disk's one channel is closed.
     */
    public void Close(int handle) throws IOException {
        __Channel.close();
    }

    /**
     * A subclass returns its own command so that reads go through its own sectors.
     */
    protected ReadSectorsCommand CreateReadSectorsCommand() {
        return new ReadSectorsCommand(this, true);
    }

    /**
     * Mode and timeout are not used; the buffer's result is the disk's last read result.
     */
    public CopyBuffer ReadSectors(long LBA, int count, IOMode mode, int timeout) {
        ReadSectorsCommand command = CreateReadSectorsCommand();
        command.__LBA = LBA;
        command.__LBCount = count;
        command.run();
        return command.__Result;
    }

    /**
     * The extra options are not used.
     */
    public CopyBuffer ReadSectors(long LBA, int count, IOMode mode, int timeout, boolean useAtaDiskMode, boolean retry, int attempts) {
        return ReadSectors(LBA, count, mode, timeout);
    }
}

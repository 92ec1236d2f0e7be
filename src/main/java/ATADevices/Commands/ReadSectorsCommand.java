/*
 * Run takes a pooled buffer sized through the overridable DetermineBufferAllocationCount and
 * GetCopyBuffer. It reads the sectors into that buffer through the block device view of the disk,
 * then stores the disk's last read result in it. SetZeroDataResult records a result with no data
 * and the given ATA status.
 */
package ATADevices.Commands;

import ATADevices.ATADisk;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import FileSystems.ATADiskBlockDevice;

/**
 * Reads __LBCount sectors at __LBA of the disk into a copy buffer, __Result, that carries the
 * disk's last read result.
 */
public class ReadSectorsCommand implements Runnable {

    protected final ATADisk __Disk;
    public long __LBA;
    public int __LBCount;
    public CopyBuffer __Result;

    public ReadSectorsCommand(ATADisk disk, boolean useAtaDiskMode) {
        __Disk = disk;
    }

    /**
     * One sector of 512 bytes for each sector read.
     */
    protected int DetermineBufferAllocationCount() {
        return __LBCount;
    }

    protected CopyBuffer GetCopyBuffer(int allocationCount) throws CopyBufferAllocationException {
        return CopyBufferManager.Instance().Get(allocationCount * 512);
    }

    protected SCSIResultWithData SetZeroDataResult(CopyBuffer copyBuffer, SCSIResult scsiResult, int commandResult, ATAStatus status) {
        SCSIResultWithData res = new SCSIResultWithData(scsiResult, 0, commandResult, 0);
        res.SetStatus(status.StatusByte(), status.ErrorByte());
        copyBuffer.Fill(res, 0);
        return res;
    }

    @Override
    public void run() {
        try {
            __Result = GetCopyBuffer(DetermineBufferAllocationCount());
            // A reused buffer can be larger than the request, so the limit caps the read at the
            // requested sectors; 4 sectors give 2048 bytes.
            __Result.ByteBuffer().limit(__LBCount * 512);
            new ATADiskBlockDevice(__Disk).read(__LBA * 512, __Result.ByteBuffer());
        } catch (Exception e) {
            // If no buffer could be had, __Result stays null on a fresh command; otherwise it is
            // returned without a stored result.
            AtolaLogger.WriteCritical(e);
            return;
        }
        SCSIResultWithData res = __Disk.LastReadResult();
        // The data counts only when the last read result is scsiOk; otherwise the limit is set to
        // 0.
        __Result.Fill(res, res.SCSIResult() == SCSIResult.scsiOk ? __LBCount * 512 : 0);
    }
}

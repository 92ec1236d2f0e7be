/*
 * Reads a run of 512-byte sectors from a file inside an exFAT image into a pooled copy buffer,
 * serving as a sector-read command for the disk. run allocates the buffer and publishes it as the
 * result with a postponed status. It then has the file fill the buffer's byte buffer starting at
 * file byte offset LBA*512, and stamps the disk's last read result. On failure only the status
 * changes: the same buffer stays the result.
 */
package FileSystems;

import ATADevices.ATADisk;
import ATADevices.Commands.ReadSectorsCommand;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferAllocationException;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import FileSystems.ExFat.ExFatCantGetClusterForOffsetException;

import de.zalteno.fs.FsFile;

import java.nio.ByteBuffer;

public class ExFatReadSectorsCommand extends ReadSectorsCommand {

    private final FsFile __File;	

    public ExFatReadSectorsCommand(ATADisk device, FsFile file, boolean useAtaDiskMode) {
        super(device, useAtaDiskMode);
        __File = file;
    }

    @Override
    public void run() {        
        CopyBuffer copyBuffer = null;
        try {
            // If allocation fails, the error is logged and run returns without setting any result.
            final int allocationCount = DetermineBufferAllocationCount();
            copyBuffer = GetCopyBuffer(allocationCount);
        } catch (CopyBufferAllocationException ex) {
            AtolaLogger.WriteCritical(ex);
            return;
        }

        __Result = copyBuffer;
        // The buffer carries a postponed status while the read is under way.
        SCSIResultWithData res = new SCSIResultWithData(SCSIResult.Postponed, 0);
        copyBuffer.Fill(res, 0);

        final int readSize = __LBCount * 512;
        final long offset = __LBA * 512;
        final ByteBuffer buffer = copyBuffer.ByteBuffer();
        
        try {
            buffer.position(0);
            synchronized (buffer) {
                // The file places its data from index 0 of the buffer. Clearing afterwards resets
                // the position to 0 and the limit to the capacity.
                __File.read(offset, buffer, readSize);     
                if (buffer != null) {
                buffer.clear();
                }
            }

            copyBuffer.FillStaticByteBuffer(__Disk.LastReadResult(), readSize);
        } catch (ExFatCantGetClusterForOffsetException e) {
            AtolaLogger.WriteError(e);
            // A file offset with no cluster behind it gives a zero-data result with timeout and
            // error status, not a generic failure.
            res = this.SetZeroDataResult(copyBuffer, SCSIResult.scsiTimeout, 1, ATAStatus.ErrorStatus());
            copyBuffer.Fill(res, 0);
            __Result = copyBuffer;
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            res = new SCSIResultWithData(e);
            copyBuffer.Fill(res, 0);
            __Result = copyBuffer;
            synchronized (buffer) {
                if (buffer != null) {
                buffer.clear();
                }
            }
        }        
    }
}

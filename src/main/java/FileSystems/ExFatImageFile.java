package FileSystems;

import ATADevices.ATADisk;
import ATADevices.Commands.ReadSectorsCommand;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.SCSIResultWithData;

import de.zalteno.fs.exfat.ExFatSuperBlock;
import de.zalteno.fs.exfat.NodeDirectory;
import de.zalteno.fs.exfat.NodeFile;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A disk whose sectors are those of a file in the root directory of an exFAT volume on a carrier
 * disk. Its reads and writes land on the carrier through ATADiskBlockDevice, so its last read and
 * write results are the carrier's.
 */
public class ExFatImageFile extends ATADisk {

    private final ATADisk __Carrier;
    protected final NodeFile __File;
    private long __SectorCount;

    public ExFatImageFile(ATADisk carrier, long volumeStartSector, String fileName) throws IOException {
        // The base class opens the carrier's device path a second time, and its sector count is
        // the carrier's, so SectorCount is overridden.
        super(carrier.DevicePath());
        __Carrier = carrier;
        __File = new NodeDirectory(new ExFatSuperBlock(new ATADiskBlockDevice(carrier), volumeStartSector * 512)).getFile(fileName);
        // The size is read once; call ActualizeFileSize again after the file grows.
        ActualizeFileSize();
    }

    public void ActualizeFileSize() {
        // Rounds down, so a partial last sector of the file cannot be addressed.
        __SectorCount = __File.getLength() / 512;
    }

    @Override
    public long SectorCount() {
        return __SectorCount;
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean lba48, boolean dma, long LBA, int count, int timeout) {
        try {
            // The LBA counts in the file, not on the carrier: LBA 3 is file offset 1,536.
            __File.read(LBA * 512, buffer, count * 512);
            return 0;
        } catch (IOException e) {
            AtolaLogger.WriteError(e);
            return STATUS_ABORTED;
        }
    }

    @Override
    protected ReadSectorsCommand CreateReadSectorsCommand() {
        // Reads follow the file's clusters instead of the carrier's sectors.
        return new ExFatReadSectorsCommand(this, __File, true);
    }

    /**
     * The command runs at once on the calling thread.
     */
    public SCSIResultWithData WriteSectors(CopyBuffer buffer, long LBA, int count) {
        ExFatWriteSectorsCommand command = new ExFatWriteSectorsCommand(this, __File, buffer, LBA, count);
        command.run();
        return command.__Result;
    }

    @Override
    public SCSIResultWithData LastReadResult() {
        return __Carrier.LastReadResult();
    }

    @Override
    public SCSIResultWithData LastWriteResult() {
        return __Carrier.LastWriteResult();
    }
}

package FileSystems;

import ATADevices.ATADisk;

import java.nio.ByteBuffer;

/**
 * An MBR or an EBR: the four 16-byte entries of its partition table at 446.
 */
public class BootRecord {

    protected final long __LBA;
    protected final Partition __Partition;
    protected final ATADisk __Disk;
    protected final Partition[] __Partitions = new Partition[4];

    /**
     * The partition is the extended partition whose EBR this is, null for the MBR.
     */
    public BootRecord(ByteBuffer sector, long LBA, Partition partition, ATADisk disk) {
        __LBA = LBA;
        __Partition = partition;
        __Disk = disk;
        for (int i = 0; i < __Partitions.length; i++) {
            // The entries start at 446, 462, 478 and 494, ending at 509.
            int entry = 446 + i * 16;
            // Start and count are read unsigned, so values up to 4,294,967,295 stay positive; the
            // sector's buffer must be little-endian.
            __Partitions[i] = new Partition(this, sector.get(entry + 4), sector.getInt(entry + 8) & 0xFFFFFFFFL, sector.getInt(entry + 12) & 0xFFFFFFFFL);
            // The status byte is set after construction; IsValid checks it.
            __Partitions[i].__Status = sector.get(entry);
        }
    }

    public long LBA() {
        return __LBA;
    }

    public Partition[] Partitions() {
        return __Partitions;
    }

    /**
     * A link to the next EBR counts from the offset, the start of the outermost extended
     * partition; a partition counts from this EBR's own sector.
     */
    public void SetOffsetToAllPartitions(long offset) {
        for (Partition partition : __Partitions) {
            boolean link = partition.SystemId() == DiskAnalyzer.DOS_EXTENDED_PARTITION_SYSTEM_ID || partition.SystemId() == DiskAnalyzer.WINDOWS_EXTENDED_PARTITION_SYSTEM_ID;
            // StartingSector is relative until this has run.
            partition.__Offset = link ? offset : __LBA;
        }
    }
}

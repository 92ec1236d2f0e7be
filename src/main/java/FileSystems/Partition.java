package FileSystems;

/**
 * An entry of a boot record's partition table. Its start counts from an offset that the boot
 * record sets, 0 in the MBR.
 */
public class Partition {

    protected final BootRecord __Parent;
    protected final byte __SystemId;
    protected final long __RelativeStartingSector;
    protected final long __SectorCount;
    protected byte __Status;
    /**
     * 0 until the boot record sets it, so StartingSector stays relative before then.
     */
    protected long __Offset;

    public Partition(BootRecord parent, byte systemId, long start, long count) {
        __Parent = parent;
        __SystemId = systemId;
        __RelativeStartingSector = start;
        __SectorCount = count;
    }

    public byte SystemId() {
        return __SystemId;
    }

    public long SectorCount() {
        return __SectorCount;
    }

    /**
     * Its first sector on the disk.
     */
    public long StartingSector() {
        return __Offset + __RelativeStartingSector;
    }

    /**
     * The status byte is 0x00 or 0x80 and the partition ends within the disk.
     */
    public boolean IsValid() {
        // A partition may end on the last sector: start 2,048 and 7,998 sectors fit a disk of
        // 10,046.
        return (__Status == 0 || __Status == (byte) 0x80) && StartingSector() + __SectorCount <= __Parent.__Disk.SectorCount();
    }

    /**
     * The first sector of the outermost extended partition that holds this one, or its own first
     * sector in the MBR. The links between EBRs count from there.
     */
    public long AbsoluteSectorOfDosExtendedParentPartition() {
        Partition extended = __Parent == null ? null : __Parent.__Partition;
        // Climbs the chain of extended partitions to the outermost one.
        return extended == null ? StartingSector() : extended.AbsoluteSectorOfDosExtendedParentPartition();
    }
}

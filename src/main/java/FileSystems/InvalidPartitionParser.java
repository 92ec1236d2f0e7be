package FileSystems;

import ATADevices.ATADisk;

/**
 * Parser for a partition table entry that is not valid: the partition, with no blocks.
 */
public class InvalidPartitionParser implements IFileSystemParser {

    @Override
    public FileSystem Parse(ATADisk disk, Partition partition) {
        // The result lists no blocks.
        return new FileSystem(partition.StartingSector(), partition.SectorCount());
    }
}

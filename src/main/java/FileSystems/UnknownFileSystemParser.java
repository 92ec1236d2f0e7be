/*
 * Parses a partition of unrecognised type into a file system made of one block that covers the
 * whole partition.
 */
package FileSystems;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;

import Common.BlockOfSectors;

public class UnknownFileSystemParser implements IFileSystemParser {
    
    @Override
    public FileSystem Parse(ATADisk disk, Partition partition) throws ATADeviceException {
        // The partition is checked before the disk. Beyond this null check the disk is not read.
        if (partition == null)
            throw new IllegalArgumentException("partition");                        
        if (disk == null)
            throw new IllegalArgumentException("disk");                        
        
        final FileSystem result = new FileSystem(partition.StartingSector(), partition.SectorCount());
        result.AddBlock(new BlockOfSectors(partition.StartingSector(), partition.SectorCount()));                

        return result;
    }
}

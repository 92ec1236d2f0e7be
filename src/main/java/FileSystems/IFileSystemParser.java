package FileSystems;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;

/**
 * Finds the sectors that the file system in a partition uses.
 */
public interface IFileSystemParser {

    /**
     * A volume that cannot be read comes out as an ATADeviceException.
     */
    FileSystem Parse(ATADisk disk, Partition partition) throws ATADeviceException;
}

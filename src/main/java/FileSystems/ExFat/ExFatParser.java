/*
 * Parse reads the superblock at the partition's byte offset and loads the bitmap through the root
 * directory. It then records each run of used clusters as a block of sectors.
 */
package FileSystems.ExFat;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;

import Common.BlockOfSectors;

import FileSystems.ATADiskBlockDevice;
import FileSystems.FileSystem;
import FileSystems.IFileSystemParser;
import FileSystems.Partition;

import de.zalteno.fs.exfat.ClusterBitMap;
import de.zalteno.fs.exfat.ExFatSuperBlock;
import de.zalteno.fs.exfat.NodeDirectory;

import java.io.IOException;

/**
 * The sectors of an exFAT volume in use: the area before the cluster heap and each run of clusters
 * that the allocation bitmap marks.
 */
public class ExFatParser implements IFileSystemParser {

    @Override
    public FileSystem Parse(ATADisk disk, Partition partition) throws ATADeviceException {
        try {
            ExFatSuperBlock superBlock = new ExFatSuperBlock(new ATADiskBlockDevice(disk), partition.StartingSector() * 512);
            ClusterBitMap bitmap = new NodeDirectory(superBlock).getBitmap();
            FileSystem result = new FileSystem(partition.StartingSector(), partition.SectorCount());
            // The block runs from the partition's first sector up to the sector where
            // clusterToOffset(2) / 512 puts the cluster heap, so the area before the heap counts
            // as used.
            result.AddBlock(new BlockOfSectors(partition.StartingSector(), superBlock.clusterToOffset(2) / 512 - partition.StartingSector()));
            // Clusters are numbered from 2, so N clusters run from 2 to N + 1.
            long end = superBlock.getClusterCount() + 2;
            for (long cluster = 2; cluster < end; cluster++) {
                long first = cluster;
                // The inner loop stretches a run over used clusters, and the for step then skips
                // the free cluster that ended it. With 2 and 3 used and 4 free, a run of 2
                // clusters is added and the scan goes on at 5.
                while (cluster < end && bitmap.isUsed(cluster))
                    cluster++;
                if (cluster > first)
                    result.AddBlock(new BlockOfSectors(superBlock.clusterToOffset(first) / 512, (cluster - first) * superBlock.getBytesPerCluster() / 512));
            }
            return result;
        } catch (IOException e) {
            throw new ATADeviceException("ExFatParser.Parse: " + e.getMessage());
        }
    }
}

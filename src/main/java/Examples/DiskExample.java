/*
 * main picks the mode from the arguments. Imaging copies the source in chunks through the image
 * file's WriteSectors and returns each read buffer to the pool. The finished image file is then
 * analyzed like any other disk.
 */
package Examples;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;

import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;

import FileSystems.BootRecord;
import FileSystems.DiskAnalyzer;
import FileSystems.ExFatImageFile;
import FileSystems.FileSystem;
import FileSystems.FileSystemsWithBootRecords;
import FileSystems.Partition;

/**
 * Analyzes a disk, or images a source disk into a file in the exFAT volume of a target disk's first
 * MBR partition. A disk is given by its device path: a block device or an image file standing in
 * for the drive.
 */
public final class DiskExample {

    /**
     * 2048 sectors of 512 bytes, so each read and write moves 1 MiB.
     */
    private static final int SECTORS_PER_COPY = 2048;

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("analyze")) {
            Analyze(new ATADisk(args[1]));
        } else if (args.length == 4 && args[0].equals("image")) {
            // The returned image file is itself an ATADisk, so it can be analyzed like a drive.
            Analyze(Image(new ATADisk(args[1]), new ATADisk(args[2]), args[3]));
        } else {
            System.out.println("usage: analyze DISK | image SOURCE TARGET FILE");
        }
    }

    private static ExFatImageFile Image(ATADisk source, ATADisk target, String fileName) throws Exception {
        // Entry 0 of the target's boot record must be the exFAT volume that holds fileName.
        Partition volume = DiskAnalyzer.ReadBootRecord(target, null).Partitions()[0];
        ExFatImageFile image = new ExFatImageFile(target, volume.StartingSector(), fileName);
        for (long LBA = 0; LBA < source.SectorCount(); LBA += SECTORS_PER_COPY) {
            // The last chunk is the remainder, so 5000 sectors are copied as 2048, 2048 and 904.
            int count = (int) Math.min(SECTORS_PER_COPY, source.SectorCount() - LBA);
            CopyBuffer buffer = source.ReadSectors(LBA, count, IOMode.DMA, 40000);
            try {
                SCSIResult result = buffer.Result().SCSIResult();
                // A failed read is not written, and either a read or a write failure stops the
                // imaging and reports the sector range.
                if (result == SCSIResult.scsiOk)
                    result = image.WriteSectors(buffer, LBA, count).SCSIResult();
                if (result != SCSIResult.scsiOk)
                    throw new ATADeviceException("Sectors " + LBA + " to " + (LBA + count - 1) + " cannot be copied: " + result);
            } finally {
                // The buffer goes back to the pool even when the copy throws, so the next
                // ReadSectors can reuse it.
                CopyBufferManager.Instance().Free(buffer);
            }
        }
        System.out.println("imaged " + source.SectorCount() + " sectors into " + fileName);
        return image;
    }

    private static void Analyze(ATADisk disk) throws ATADeviceException {
        // Each progress report is printed as a percentage.
        FileSystemsWithBootRecords result = DiskAnalyzer.Analyze(disk, true, progress -> System.out.println("progress " + progress + "%"));
        for (BootRecord bootRecord : result.BootRecords()) {
            System.out.println("boot record at " + bootRecord.LBA());
            for (Partition partition : bootRecord.Partitions())
                System.out.printf("  type 0x%02X start %d count %d%n", partition.SystemId(), partition.StartingSector(), partition.SectorCount());
        }
        for (FileSystem fileSystem : result.FileSystems()) {
            System.out.println("file system at " + fileSystem.StartSector() + ", " + fileSystem.SectorCount() + " sectors");
            for (BlockOfSectors block : fileSystem.BlockList())
                System.out.println("  block " + block.LBA() + " count " + block.LBCount());
        }
        long total = 0;
        // The sum counts the sectors over all blocks; for example, blocks of 8 and 16 sectors give
        // 24.
        BlockOfSectors[] blocks = DiskAnalyzer.GetBlocks(result);
        for (BlockOfSectors block : blocks)
            total += block.LBCount();
        System.out.println(blocks.length + " blocks, " + total + " sectors");
    }
}

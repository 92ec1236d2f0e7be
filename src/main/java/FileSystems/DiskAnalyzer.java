/*
 * Finds the file systems on an ATA disk by walking its partition tables. Analyze reads the boot
 * record at LBA 0 and passes it to AnalyzePartitions. A protective GPT entry switches to a GPT
 * path that looks only for an exFAT partition. Otherwise each MBR entry is parsed, and extended
 * entries are read as further boot records and walked recursively. Progress, the boot records
 * found and the visited extended sectors live in static fields that Analyze resets at the start of
 * each run, so AnalyzePartitions relies on being reached through Analyze. Every CopyBuffer taken
 * from the disk is returned to CopyBufferManager in a finally block.
 */
package FileSystems;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;

import Common.AtolaLogger;
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import FileSystems.ExFat.ExFatParser;

import Threading.IActionPerformedListener;

import com.google.common.base.Charsets;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public final class DiskAnalyzer {

    protected static final String NTFS_PARTITION_ID = "NTFS";
    protected static final String EXFAT_PARTITION_ID = "EXFAT";
    protected static final byte NTFS_SYSTEM_ID = (byte) 0x07;

    public static final byte GPT_SYSTEM_ID = (byte) 0xEE;
    public static final byte DOS_EXTENDED_PARTITION_SYSTEM_ID = (byte) 0x05;

    public static final byte WINDOWS_EXTENDED_PARTITION_SYSTEM_ID = (byte) 0x0F;

    /**
     * Returns null for a zero-length partition, so AnalyzePartitions skips it. Otherwise it reads
     * the partition's first sector and chooses a parser from the system id and the 8-byte name at
     * offset 3.
     */
    static IFileSystemParser DetermineFileSystemParser(ATADisk disk, Partition partition) throws ATADeviceException {
        IFileSystemParser result = null;
        if (partition.SectorCount() == 0) return null;
        // Invalid entries get a dedicated parser and no disk read.
        if (!partition.IsValid()) return new InvalidPartitionParser();
        BlockOfSectors block = new BlockOfSectors(partition.StartingSector(), 1);
        CopyBuffer buffer = null;
        try {
            buffer = disk.ReadSectors(block.LBA(), (int) block.LBCount(), IOMode.DMA, 40000);
            SCSIResultWithData bootSectorResult = buffer.Result();
            if (!bootSectorResult.SCSIResult().equals(SCSIResult.scsiOk)) {
                AtolaLogger.WriteWarning("DiskAnalyzer.DetermineFileSystemParser: Boot sector cannot be read.");
                // An unreadable boot sector does not stop the analysis; the partition gets a
                // generic parser.
                return new UnknownFileSystemParser();
            }
            byte[] partitionTypeBytes = new byte[8];
            buffer.Get(partitionTypeBytes, 3);
            String partitionType = new String(partitionTypeBytes, 0, partitionTypeBytes.length);
            // Names are space-padded to 8 bytes, so "EXFAT" arrives with three trailing spaces and
            // only matches after trim.
            partitionType = partitionType.trim();
            // Both NTFS and exFAT use system id 0x07, so the boot sector name tells them apart.
            if (partition.SystemId() == DiskAnalyzer.NTFS_SYSTEM_ID && partitionType.equals(DiskAnalyzer.NTFS_PARTITION_ID)) {
                // NTFS partitions get no parser
            } else if (partition.SystemId() == DiskAnalyzer.NTFS_SYSTEM_ID && partitionType.equals(DiskAnalyzer.EXFAT_PARTITION_ID)) {
                result = new ExFatParser();
            } else {
                result = new UnknownFileSystemParser();
            }
        } finally {
            if (buffer != null) CopyBufferManager.Instance().Free(buffer);
        }
        return result;
    }

    /**
     * Filled in visit order: the master boot record first, then each extended boot record as it is
     * reached.
     */
    private static ArrayList<BootRecord> __BootRecords;
    /**
     * Starting sectors of extended boot records already read, so a chain that loops back ends
     * instead of recursing forever.
     */
    private static HashSet<Long> __VisitedExtendedBootRecords;
    private static int __AnalysisProgress;

    /**
     * Adds 10 per call while below 90: 0, 10, ... 90, then it stays at 90.
     */
    private static void UpdateAnalysisProgress(IActionPerformedListener listener) {

        if (__AnalysisProgress < 90)
            __AnalysisProgress += 10;
        if (listener != null)
            listener.ActionPerformed(__AnalysisProgress);
    }

    /**
     * offset is the byte position of one 128-byte GPT entry in the buffer; bytes 32 and 40 of the
     * entry hold its first and last LBA.
     */
    private static Partition CheckExFat(ByteBuffer buf, ATADisk disk, int offset) throws ATADeviceException {
        CopyBuffer partitionStartSector = null;
        try {
            long firstLBA = buf.getLong(32 + offset);
            long lastLBA = buf.getLong(40 + offset);
            partitionStartSector = disk.ReadSectors(firstLBA, 1, IOMode.DMA, 40000, false, false, 1);
            //try check exFAT with boot sector
            byte[] temp, should; temp = new byte[5]; should = new byte[5];
            should[0] = (byte) 'E'; should[1] = (byte) 'X'; should[2] = (byte) 'F'; should[3] = (byte) 'A'; should[4] = (byte) 'T';
            partitionStartSector.ByteBuffer().position(3);
            partitionStartSector.ByteBuffer().get(temp, 0, 5);
            // The last LBA is inclusive, so first 2048 and last 4095 give a count of 2048 sectors.
            // The entry is given the NTFS id so DetermineFileSystemParser-style id checks see it
            // as 0x07.
            if (Arrays.equals(temp, should)) return new Partition(null, DiskAnalyzer.NTFS_SYSTEM_ID, firstLBA, lastLBA - firstLBA + 1);
            else return null;
        } finally {
            if (partitionStartSector != null) CopyBufferManager.Instance().Free(partitionStartSector);
        }
    }

    private static ArrayList<FileSystem> AnalyzePartitions(BootRecord bootRecord, ATADisk disk, boolean parsePartitions, IActionPerformedListener listener) throws ATADeviceException {
        ArrayList<FileSystem> fileSystems = new ArrayList<FileSystem>();

        if (bootRecord.Partitions().length > 0) {
            Partition firstPartition = bootRecord.Partitions()[0];
            // An 0xEE first entry is the protective MBR of a GPT disk, whose real table is in LBA
            // 1 and the sectors after it.
            if (firstPartition.SystemId() == DiskAnalyzer.GPT_SYSTEM_ID) {
                //GPT
                CopyBuffer copyBuffer = null;

                try {
                    copyBuffer = disk.ReadSectors(1, 1, IOMode.DMA, 40000, false, false, 1);
                    // If the header check fails, an empty list is returned and no MBR entries are
                    // tried.
                    if (ValidateGPT(copyBuffer.ByteBuffer()) == false)
                        return fileSystems;
                } finally {
                    CopyBufferManager.Instance().Free(copyBuffer);
                }
                copyBuffer = null;
                try {
                    //partition entry size is 128
                    copyBuffer = disk.ReadSectors(2, 1, IOMode.DMA, 40000, false, false, 1);
                    // A 512-byte sector holds four 128-byte entries. The loop returns at the first
                    // entry whose boot sector says EXFAT, even if the parser returns null.
                    for (int k = 0; k < 4; k++) { //scan only first 4 partition
                        Partition partition = CheckExFat(copyBuffer.ByteBuffer(), disk, k * 128);
                        if (partition == null) continue;
                        IFileSystemParser exFatParser = new ExFatParser();
                        FileSystem fileSystem = exFatParser.Parse(disk, partition);
                        if (fileSystem != null) {
                            fileSystems.add(fileSystem);
                        }
                        return fileSystems;
                    }
                } finally {
                    if (copyBuffer != null) CopyBufferManager.Instance().Free(copyBuffer);
                }
                return fileSystems;
            }
        }

        for (Partition partition : bootRecord.Partitions()) {
            UpdateAnalysisProgress(listener);
            if (partition.SystemId() == DiskAnalyzer.WINDOWS_EXTENDED_PARTITION_SYSTEM_ID || partition.SystemId() == DiskAnalyzer.DOS_EXTENDED_PARTITION_SYSTEM_ID) {
                // add returns false for a sector already seen, which stops a circular extended
                // chain.
                if (!__VisitedExtendedBootRecords.add(partition.StartingSector())) {
                    AtolaLogger.WriteWarning("DiskAnalyzer.AnalyzePartitions: Extended boot record chain refers to an already visited sector.");
                    continue;
                }
                BootRecord extendedBootRecord = DiskAnalyzer.ReadBootRecord(disk, partition);
                //add the extended boot record to report
                __BootRecords.add(extendedBootRecord);
                // Entries inside an extended boot record are relative, so the absolute base is
                // added to all of them before recursing.
                long offset = GetAbsolutePartitionLBA(partition);
                extendedBootRecord.SetOffsetToAllPartitions(offset);
                ArrayList<FileSystem> fileSystemsInEBR = AnalyzePartitions(extendedBootRecord, disk, true, listener);
                if (!fileSystemsInEBR.isEmpty())
                    fileSystems.addAll(fileSystemsInEBR);
            } else {
                // When parsePartitions is false every partition gets the generic parser without a
                // boot-sector read.
                IFileSystemParser fileSystemParser = (parsePartitions) ? DiskAnalyzer.DetermineFileSystemParser(disk, partition) : new UnknownFileSystemParser();
                if (fileSystemParser != null) {
                    FileSystem fileSystem = fileSystemParser.Parse(disk, partition);
                    if (fileSystem != null) {
                        fileSystems.add(fileSystem);
                    }
                }
            }
        }
        return fileSystems;
    }

    private static long GetAbsolutePartitionLBA(Partition partition) {
        // A 0x0F entry's own starting sector is used as the base; a 0x05 entry uses the absolute
        // sector of its DOS extended parent.
        return (partition.SystemId() == WINDOWS_EXTENDED_PARTITION_SYSTEM_ID) ? partition.StartingSector() : partition.AbsoluteSectorOfDosExtendedParentPartition();
    }

    /**
     * Accepts the sector only if it starts with "EFI PART", names itself as LBA 1, puts the
     * entries at LBA 2 and uses 128-byte entries, the layout the GPT path of AnalyzePartitions
     * assumes.
     */
    private static boolean ValidateGPT(ByteBuffer buffer) {
        byte[] sign = new byte[8];
        // This relative get moves the position, but the later checks use absolute offsets and are
        // not affected.
        buffer.get(sign, 0, 8);
        //check efi id
        if (!(new String(sign, Charsets.US_ASCII)).equals("EFI PART")) return false;
        //check "current LBA"
        if (buffer.getLong(24) != 1) return false;
        //check starting LBA of partition entries
        if (buffer.getLong(72) != 2) return false;
        //check partition entry size
        if (buffer.getInt(84) != 128) return false;
        return true;
    }

    /**
     * Resetting the static fields first keeps results from an earlier disk out of this run. The
     * parsePartitions argument is not used; the master record is always analyzed with parsing on.
     */
    public static FileSystemsWithBootRecords Analyze(ATADisk disk, boolean parsePartitions, IActionPerformedListener listener) throws ATADeviceException {
        if (disk == null)
            throw new IllegalArgumentException("disk");
        DiskAnalyzer.__AnalysisProgress = 0;
        DiskAnalyzer.__BootRecords = new ArrayList<BootRecord>();
        DiskAnalyzer.__VisitedExtendedBootRecords = new HashSet<Long>();
        BootRecord masterBootRecord = ReadBootRecord(disk, null);
        DiskAnalyzer.__BootRecords.add(masterBootRecord);
        ArrayList<FileSystem> fileSystems = AnalyzePartitions(masterBootRecord, disk, true, listener);
        FileSystem[] res = Helper.ConvertToArray(fileSystems, FileSystem.class);
        BootRecord[] bootRecords = Helper.ConvertToArray(__BootRecords, BootRecord.class);
        FileSystemsWithBootRecords result = new FileSystemsWithBootRecords(res, bootRecords);
        return result;
    }

    public static FileSystemsWithBootRecords Analyze(ATADisk disk, boolean parsePartitions) throws ATADeviceException {
        return DiskAnalyzer.Analyze(disk, parsePartitions, null);
    }

    /**
     * Concatenates the block lists of all file systems in the result, in order.
     */
    public static BlockOfSectors[] GetBlocks(FileSystemsWithBootRecords fsParsingResult) {
        ArrayList<BlockOfSectors> blocks = new ArrayList<BlockOfSectors>();
        for (FileSystem fileSystem : fsParsingResult.FileSystems())
            blocks.addAll(fileSystem.BlockList());
        return Helper.ConvertToArray(blocks, BlockOfSectors.class);
    }

    /**
     * A null partition means the master boot record at LBA 0; otherwise the record at the
     * partition's starting sector is read.
     */
    public static BootRecord ReadBootRecord(ATADisk disk, Partition partition) throws ATADeviceException {
        if (disk == null)
            throw new IllegalArgumentException("disk");
        BootRecord result = null;
        long LBA = (partition == null) ? 0 : partition.StartingSector();
        BlockOfSectors mbrBlock = new BlockOfSectors(LBA, 1);
        CopyBuffer buffer = null;

        try {
            buffer = disk.ReadSectors(mbrBlock.LBA(), (int) mbrBlock.LBCount(), IOMode.DMA, 40000, false, false, 1);
            SCSIResultWithData firstSectorResult = buffer.Result();
            // Unlike DetermineFileSystemParser, a failed read here throws, so Analyze fails if LBA
            // 0 can't be read.
            if (!firstSectorResult.SCSIResult().equals(SCSIResult.scsiOk))
                throw new ATADeviceException("DiskAnalyzer.ReadMBR: MBR cannot be read. " + firstSectorResult.SCSIResult().name());
            result = new BootRecord(buffer.ByteBuffer(), LBA, partition, disk);
        } finally {
            if (buffer != null) CopyBufferManager.Instance().Free(buffer);
        }
        return result;
    }

}

/*
 * Runs DiskAnalyzer on unpacked test images and compares the file systems it finds as text. Single
 * bytes are patched in the MBR, in an EBR and in the GPT header, to check that invalid entries, a
 * looping EBR chain and a bad header are handled. A partition beyond the disk must throw.
 */
package FileSystems;

import static org.junit.jupiter.api.Assertions.*;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;

import Common.BlockOfSectors;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskAnalyzerTest {

    @TempDir
    Path __Directory;

    /**
     * Each file system as "start: block, block, …", a block as "LBA+count".
     */
    private static List<String> Describe(FileSystemsWithBootRecords result) {
        ArrayList<String> fileSystems = new ArrayList<String>();
        for (FileSystem fileSystem : result.FileSystems()) {
            // Builds text such as "2048: 2048+4096 6144+88", as described in the comment above.
            StringBuilder text = new StringBuilder(fileSystem.StartSector() + ":");
            for (BlockOfSectors block : fileSystem.BlockList())
                text.append(" ").append(block.LBA()).append("+").append(block.LBCount());
            fileSystems.add(text.toString());
        }
        return fileSystems;
    }

    /**
     * Holds the exFAT volumes at 2048 and 32768, with two blocks each, and the partitions at 28672
     * and 43008. The partition at 26624 is not listed.
     */
    private static final List<String> MBR_FILE_SYSTEMS = List.of("2048: 2048+4096 6144+88", "28672: 28672+2048", "32768: 32768+4096 36864+48", "43008: 43008+2048");

    @Test
    void FindsPrimaryAndLogicalPartitionsOfAnMbr() throws Exception {
        String path = TestImages.Unpack("mbr.img", __Directory);
        ArrayList<Integer> progress = new ArrayList<Integer>();
        FileSystemsWithBootRecords result = DiskAnalyzer.Analyze(new ATADisk(path), true, progress::add);
        assertEquals(MBR_FILE_SYSTEMS, Describe(result));
        // The boot records are the MBR at 0, the extended partition's first EBR at 30720, and the
        // next EBR at 40960.
        assertEquals(List.of(0L, 30720L, 40960L), List.of(result.BootRecords()[0].LBA(), result.BootRecords()[1].LBA(), result.BootRecords()[2].LBA()));
        assertEquals(3, result.BootRecords().length);
        assertEquals(List.of(10, 20, 30, 40, 50, 60, 70, 80, 90, 90, 90, 90), progress);
        BlockOfSectors[] blocks = DiskAnalyzer.GetBlocks(result);
        // 2 + 1 + 2 + 1 = 6 blocks. Index 4 is the second block of the volume at 32768.
        assertEquals(6, blocks.length);
        assertEquals(36864, blocks[4].LBA());

        // 446 + 3 * 16 + 4 is the type byte of the fourth primary entry. With 0x0F there, the list
        // must stay the same.
        TestImages.Patch(path, 446 + 3 * 16 + 4, (byte) 0x0F);
        assertEquals(MBR_FILE_SYSTEMS, Describe(DiskAnalyzer.Analyze(new ATADisk(path), true)));
    }

    @Test
    void StopsAtAnEbrChainThatLoops() throws Exception {
        String path = TestImages.Unpack("mbr.img", __Directory);
        // Clears the low two bytes of the start field of the second entry in the EBR at 30720.
        // That relative start was 40960 - 30720 = 10240, so it becomes 0 and points back at the
        // same EBR. Only 43008 is lost.
        TestImages.Patch(path, 30720 * 512 + 446 + 16 + 8, (byte) 0, (byte) 0);
        assertEquals(MBR_FILE_SYSTEMS.subList(0, 3), Describe(DiskAnalyzer.Analyze(new ATADisk(path), true)));
    }

    @Test
    void InvalidEntriesGiveNoBlocks() throws Exception {
        String path = TestImages.Unpack("mbr.img", __Directory);
        // Byte 446 is the first entry's boot flag, which must be 0 or 0x80. With 0x12 its volume
        // is listed with no blocks.
        TestImages.Patch(path, 446, (byte) 0x12);
        // Sets the third entry's sector count to 65536. 28672 + 65536 is far past the 49152
        // sectors of the 24 MiB image.
        TestImages.Patch(path, 446 + 2 * 16 + 12, (byte) 0, (byte) 0, (byte) 1);
        List<String> fileSystems = Describe(DiskAnalyzer.Analyze(new ATADisk(path), true));
        assertEquals(List.of("2048:", "28672:"), fileSystems.subList(0, 2));
    }

    @Test
    void FindsExFatOnGptAndNothingOnABadHeader() throws Exception {
        String path = TestImages.Unpack("gpt.img", __Directory);
        assertEquals(List.of("4096: 4096+4096 8192+48"), Describe(DiskAnalyzer.Analyze(new ATADisk(path), true)));
        // Byte 512 is the first byte of the GPT header signature in sector 1. Once it is changed,
        // no file system is found.
        TestImages.Patch(path, 512, (byte) 'X');
        assertEquals(List.of(), Describe(DiskAnalyzer.Analyze(new ATADisk(path), true)));
    }

    @Test
    void UnreadableBootRecordThrows() throws Exception {
        ATADisk disk = new ATADisk(TestImages.Unpack("gpt.img", __Directory));
        // 1 << 20 = 1048576 is far past the 12288 sectors of gpt.img.
        Partition beyondTheDisk = new Partition(null, DiskAnalyzer.DOS_EXTENDED_PARTITION_SYSTEM_ID, 1 << 20, 1);
        assertThrows(ATADeviceException.class, () -> DiskAnalyzer.ReadBootRecord(disk, beyondTheDisk));
    }
}

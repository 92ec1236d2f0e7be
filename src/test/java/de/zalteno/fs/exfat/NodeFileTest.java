/*
 * Tests NodeFile reads, writes that grow a file, refusals and the cached mark, on the exFAT volume
 * at sector 2048 of mbr.img. A fresh copy of the image is unpacked before each test. open() reads
 * the directory from the device again, so a check after reopening sees only what was written to
 * the device.
 */
package de.zalteno.fs.exfat;

import static org.junit.jupiter.api.Assertions.*;

import ATADevices.ATADisk;

import FileSystems.ATADiskBlockDevice;
import FileSystems.ExFat.ExFatCantGetClusterForOffsetException;
import FileSystems.TestImages;

import de.zalteno.fs.ReadOnlyException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeFileTest {

    @TempDir
    Path directory;

    private String image;

    @BeforeEach
    void unpack() throws IOException {
        image = TestImages.Unpack("mbr.img", directory);
    }

    /**
     * The root directory of the exFAT volume at sector 2048, read anew from the disk.
     */
    private NodeDirectory open() throws IOException {
        // 2048 * 512 is the volume's byte offset, 1048576. It is computed as long.
        return new NodeDirectory(new ExFatSuperBlock(new ATADiskBlockDevice(new ATADisk(image)), 2048 * 512L));
    }

    private static byte[] read(NodeFile file, long offset, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        file.read(offset, buffer, size);
        return buffer.array();
    }

    @Test
    void readsContiguousAndFragmentedFiles() throws IOException {
        NodeFile contig = open().getFile("contig.bin");
        assertEquals(10000, contig.getLength());
        // 9216 bytes from offset 512 are pattern bytes 512 to 9727. Both values are whole sectors.
        assertArrayEquals(Arrays.copyOfRange(TestImages.Pattern(10000, 251), 512, 9728), read(contig, 512, 9216));

        NodeFile frag = open().getFile("frag.bin");
        assertArrayEquals(TestImages.Pattern(12288, 253), read(frag, 0, 12288));
        LongBuffer clusters = frag.getAllocatedClusters();
        // 12288 bytes fill 3 clusters, so a cluster holds 4096 bytes. The first two are not
        // neighbours, so frag.bin has a true FAT chain.
        assertEquals(3, clusters.remaining());
        assertNotEquals(clusters.get(0) + 1, clusters.get(1));
        frag.readAllocatedChain();
        assertEquals(clusters, frag.getAllocatedClusters());
        // Offset 12288 is the file's end. No cluster holds it.
        assertThrows(ExFatCantGetClusterForOffsetException.class, () -> read(frag, 12288, 512));
    }

    @Test
    void writePastTheEndGrowsTheFile() throws IOException {
        byte[] data = TestImages.Pattern(9216, 239);
        NodeFile contig = open().getFile("contig.bin");
        // The third and last cluster before the write, kept for the check after the file grows.
        long before = contig.getAllocatedClusters().get(2);
        // Writes 9216 bytes at 12288, past the length of 10000. The new length is 12288 + 9216 =
        // 21504, which needs 6 clusters.
        contig.write(12288, ByteBuffer.wrap(data), data.length);
        NodeFile empty = open().getFile("empty.img");
        // Gives the empty file its first clusters and a length of 9216.
        empty.write(0, ByteBuffer.wrap(data), data.length);

        NodeDirectory directory = open();
        for (String name : new String[] {"contig.bin", "empty.img"}) {
            NodeFile file = directory.getFile(name);
            assertEquals(name.equals("empty.img") ? 9216 : 21504, file.getLength());
            assertArrayEquals(data, read(file, file.getLength() - data.length, data.length));
        }
        LongBuffer clusters = directory.getFile("contig.bin").getAllocatedClusters();
        assertEquals(6, clusters.remaining());
        // The existing clusters stay where they were. The added ones do not carry on from the
        // third cluster.
        assertEquals(before, clusters.get(2));
        assertNotEquals(before + 1, clusters.get(3));
        // Reads 10240 bytes, 20 whole sectors, and compares the first 10000. The growth must leave
        // the old data intact.
        assertArrayEquals(TestImages.Pattern(10000, 251), Arrays.copyOf(read(directory.getFile("contig.bin"), 0, 10240), 10000));
    }

    @Test
    void refusesUnalignedWritesAndOtherLengths() throws IOException {
        NodeFile contig = open().getFile("contig.bin");
        // 1000 bytes is not a whole sector. The write fails, and the length stays 10000.
        assertThrows(IOException.class, () -> contig.write(10240, ByteBuffer.allocate(1000), 1000));
        assertEquals(10000, contig.getLength());
        assertThrows(UnsupportedOperationException.class, () -> contig.setLength(5000));
        NodeDirectory directory = open();
        // The same node opened with the read-only flag set. An aligned write must then fail, and
        // the length on the device stays 10000.
        NodeFile readOnly = new NodeFile(directory.getNode("contig.bin"), directory, directory.getBitmap(), true);
        assertThrows(ReadOnlyException.class, () -> readOnly.write(10240, ByteBuffer.allocate(512), 512));
        assertEquals(10000, open().getFile("contig.bin").getLength());
    }

    @Test
    void cachedMarkPersists() throws IOException {
        // The cached mark set on gap.bin is read back after reopening. contig.bin must not have
        // it.
        open().getFile("gap.bin").SetCached();
        assertTrue(open().getNode("gap.bin").isCached());
        assertFalse(open().getNode("contig.bin").isCached());
    }
}

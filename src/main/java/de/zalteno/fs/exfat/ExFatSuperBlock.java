package de.zalteno.fs.exfat;

import de.zalteno.fs.BlockDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The boot sector of an exFAT volume: where its FAT, its cluster heap and its root directory lie.
 * Offsets are bytes on the device, on which the volume starts at volumeOffset.
 */
public final class ExFatSuperBlock {

    private final DeviceAccess deviceAccess;
    private final long fatOffset;
    private final long clusterHeapOffset;
    private final long clusterCount;
    final long rootDirectoryCluster;
    private final int bytesPerCluster;

    public ExFatSuperBlock(BlockDevice device, long volumeOffset) throws IOException {
        this.deviceAccess = new DeviceAccess(device);
        // The boot sector is read as 512 bytes, whatever the device's sector size.
        ByteBuffer bootSector = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        deviceAccess.read(bootSector, volumeOffset);
        // Bytes 3 to 10 hold the file system name, "EXFAT" padded with three spaces.
        if (!"EXFAT   ".equals(new String(bootSector.array(), 3, 8, StandardCharsets.US_ASCII))) {
            throw new IOException("no exFAT volume at offset " + volumeOffset);
        }
        // Byte 108 is the power of two of the bytes per sector, for example 9 gives 512.
        int bytesPerSector = 1 << bootSector.get(108);
        // The mask reads the 32-bit sector count as unsigned before it is turned into bytes.
        this.fatOffset = volumeOffset + (bootSector.getInt(80) & 0xFFFFFFFFL) * bytesPerSector;
        this.clusterHeapOffset = volumeOffset + (bootSector.getInt(88) & 0xFFFFFFFFL) * bytesPerSector;
        this.clusterCount = bootSector.getInt(92) & 0xFFFFFFFFL;
        this.rootDirectoryCluster = bootSector.getInt(96) & 0xFFFFFFFFL;
        // Byte 109 is the power of two of sectors per cluster, for example 512 << 3 gives 4096.
        this.bytesPerCluster = bytesPerSector << bootSector.get(109);
    }

    public DeviceAccess getDeviceAccess() {
        return deviceAccess;
    }

    public int getBytesPerCluster() {
        return bytesPerCluster;
    }

    public long getClusterCount() {
        return clusterCount;
    }

    public long clusterToOffset(long cluster) {
        // Cluster numbers start at 2. With 4096-byte clusters, cluster 5 lies at clusterHeapOffset
        // + 12288.
        return clusterHeapOffset + (cluster - 2) * bytesPerCluster;
    }

    /**
     * The clusters that hold length bytes from the first cluster on: one after the other, or
     * linked in the FAT until its end mark.
     */
    List<Long> getChain(long firstCluster, long length, boolean contiguous) throws IOException {
        ArrayList<Long> chain = new ArrayList<Long>();
        // Stops once the clusters cover length, or at a number outside 2 to clusterCount + 1,
        // which ends a FAT chain. The long cast keeps size times bytes from overflowing int.
        for (long cluster = firstCluster; (long) chain.size() * bytesPerCluster < length
                && cluster >= 2 && cluster < clusterCount + 2; cluster = contiguous ? cluster + 1 : getFatEntry(cluster)) {
            chain.add(cluster);
        }
        return chain;
    }

    private long getFatEntry(long cluster) throws IOException {
        ByteBuffer entry = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        // Each FAT entry is 4 bytes, indexed by cluster number.
        deviceAccess.read(entry, fatOffset + cluster * 4);
        return entry.getInt(0) & 0xFFFFFFFFL;
    }

    void setFatEntry(long cluster, long next) throws IOException {
        // Only the low 32 bits of next are stored.
        deviceAccess.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, (int) next), fatOffset + cluster * 4);
    }

    /**
     * Reads or writes the bytes from to to of the buffer, which lie in the chain's clusters.
     */
    void transfer(List<Long> chain, ByteBuffer buffer, int from, int to, boolean write) throws IOException {
        // Starts at the cluster that holds from. With 4096-byte clusters, from 1000 to 9000 is
        // split into 1000-4096, 4096-8192 and 8192-9000.
        for (int i = from / bytesPerCluster; i * bytesPerCluster < to; i++) {
            ByteBuffer part = buffer.duplicate().limit(Math.min(to, (i + 1) * bytesPerCluster)).position(Math.max(from, i * bytesPerCluster));
            // Buffer index i * bytesPerCluster is the start of cluster i, so the part's position
            // past that point is its offset inside the cluster.
            long offset = clusterToOffset(chain.get(i)) + part.position() - i * bytesPerCluster;
            if (write) {
                deviceAccess.write(part, offset);
            } else {
                deviceAccess.read(part, offset);
            }
        }
    }
}

/*
 * The whole bitmap is held in memory. setUsed and growClusters change it, recording a dirty byte
 * range and pending FAT links that reach the disk only when flush is called. A node's in-memory
 * cluster list serves offset lookups and is loaded from the disk through readAllocatedChain.
 */
package de.zalteno.fs.exfat;

import FileSystems.ExFat.ExFatCantGetClusterForOffsetException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The allocation bitmap of an exFAT volume, bit N - 2 for cluster N, and the cluster chains of
 * its files.
 */
public final class ClusterBitMap {

    /**
     * Written as the FAT entry of the last cluster in a chain.
     */
    private static final long END_OF_CHAIN = 0xFFFFFFFFL;

    private final ExFatSuperBlock superBlock;
    private final List<Long> chain;
    private final ByteBuffer bits;
    /**
     * Pending FAT entries, mapping each cluster to the next one. Insertion order is kept, and a
     * later put for the same cluster replaces an end marker with a link.
     */
    private final Map<Long, Long> fatLinks = new LinkedHashMap<Long, Long>();
    /**
     * The dirty byte range is [changedFrom, changedTo) and counts as empty while changedFrom is
     * not below changedTo.
     */
    private int changedFrom = Integer.MAX_VALUE;
    private int changedTo;

    ClusterBitMap(ExFatSuperBlock superBlock, long firstCluster, long length) throws IOException {
        this.superBlock = superBlock;
        this.chain = superBlock.getChain(firstCluster, length, false);
        this.bits = ByteBuffer.allocate((int) length);
        // Loads the whole bitmap, length bytes, from the clusters that hold it.
        superBlock.transfer(chain, bits, 0, bits.capacity(), false);
    }

    public boolean isUsed(long cluster) {
        // Bits go from low to high within a byte, so cluster 11 is bit 1 of byte 1.
        return (bits.get((int) ((cluster - 2) / 8)) & 1 << (cluster - 2) % 8) != 0;
    }

    private void setUsed(long cluster) {
        int index = (int) ((cluster - 2) / 8);
        bits.put(index, (byte) (bits.get(index) | 1 << (cluster - 2) % 8));
        changedFrom = Math.min(changedFrom, index);
        // Widens the dirty range so that it covers this byte.
        changedTo = Math.max(changedTo, index + 1);
    }

    private long findFreeCluster() throws IOException {
        for (long cluster = 2; cluster < superBlock.getClusterCount() + 2; cluster++) {
            if (!isUsed(cluster)) {
                return cluster;
            }
        }
        throw new IOException("The volume is full.");
    }

    /**
     * Gives the node clusters up to newCount: the one after its last while that is free, else the
     * first free one, and then its whole chain goes into the FAT.
     */
    public void growClusters(Node node, int oldCount, int newCount) throws IOException {
        List<Long> clusters = node.clusters;
        for (int i = oldCount; i < newCount; i++) {
            long last = i == 0 ? 0 : clusters.get(i - 1);
            long next = i > 0 && last + 1 < superBlock.getClusterCount() + 2 && !isUsed(last + 1) ? last + 1 : findFreeCluster();
            if (i == 0) {
                node.setFirstCluster(next);
            } else if (next != last + 1 && node.isContiguous()) {
                node.clearContiguous();
                for (int j = 1; j < i; j++) {
                    fatLinks.put(clusters.get(j - 1), clusters.get(j));
                }
            }
            // A node that stays contiguous gets no FAT entries at all.
            if (!node.isContiguous()) {
                if (i > 0) {
                    fatLinks.put(last, next);
                }
                fatLinks.put(next, END_OF_CHAIN);
            }
            // Marked used before the next step, so findFreeCluster cannot hand out the same
            // cluster again.
            setUsed(next);
            clusters.add(next);
        }
    }

    /**
     * Writes the changed bytes of the bitmap, all of it with wholeBitmap, and with fatChain the
     * FAT links that growing the node made.
     */
    public void flush(Node node, boolean wholeBitmap, boolean fatChain) throws IOException {
        if (wholeBitmap) {
            changedFrom = 0;
            changedTo = bits.capacity();
        }
        if (changedFrom < changedTo) {
            // Writes only the dirty bytes of the bitmap back through its clusters.
            superBlock.transfer(chain, bits, changedFrom, changedTo, true);
        }
        changedFrom = Integer.MAX_VALUE;
        changedTo = 0;
        // Without fatChain, the links stay pending for a later flush.
        if (fatChain) {
            for (Map.Entry<Long, Long> link : fatLinks.entrySet()) {
                superBlock.setFatEntry(link.getKey(), link.getValue());
            }
            fatLinks.clear();
        }
    }

    public long getClusterForOffset(Node node, long fileOffset) throws ExFatCantGetClusterForOffsetException {
        // With 4096-byte clusters, offset 10000 falls at index 2, the file's third cluster.
        long index = fileOffset / superBlock.getBytesPerCluster();
        if (index >= node.clusters.size()) {
            throw new ExFatCantGetClusterForOffsetException("No cluster of the file holds offset " + fileOffset + ".");
        }
        return node.clusters.get((int) index);
    }

    public LongBuffer getAllocatedClusters(Node node) {
        LongBuffer result = LongBuffer.allocate(node.clusters.size());
        for (long cluster : node.clusters) {
            result.put(cluster);
        }
        // Flipped so that the clusters can be read from position 0.
        return result.flip();
    }

    /**
     * Reads the node's cluster chain from the disk.
     */
    public void readAllocatedChain(Node node) throws IOException {
        // Cleared first, so the chain read from the disk replaces the list instead of being added
        // to it.
        node.clusters.clear();
        node.clusters.addAll(superBlock.getChain(node.getFirstCluster(), node.getSize(), node.isContiguous()));
    }
}

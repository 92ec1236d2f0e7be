/*
 * Loads the root directory of an exFAT volume once, at construction, and hands out its files by
 * name. The constructor follows the root directory's FAT chain, reads every cluster into one
 * buffer, and splits that buffer into the allocation bitmap and one Node per file entry set.
 * Lookups then work only on this in-memory list, so a directory object does not see later changes
 * on the device.
 */
package de.zalteno.fs.exfat;

import de.zalteno.fs.AbstractFsObject;
import de.zalteno.fs.FsDirectory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The root directory of an exFAT volume: the entry sets of its files and the allocation bitmap.
 */
public final class NodeDirectory extends AbstractFsObject implements FsDirectory {

    /**
     * One Node per file entry set, in the order they appear in the directory.
     */
    private final ArrayList<Node> nodes = new ArrayList<Node>();
    private ClusterBitMap bitmap;

    public NodeDirectory(ExFatSuperBlock superBlock) throws IOException {
        super(false);
        int bytesPerCluster = superBlock.getBytesPerCluster();
        // With no length limit, the chain ends only when a FAT entry falls outside 2 to
        // clusterCount + 1, which an end mark does.
        List<Long> chain = superBlock.getChain(superBlock.rootDirectoryCluster, Long.MAX_VALUE, false);
        ByteBuffer directory = ByteBuffer.allocate(chain.size() * bytesPerCluster).order(ByteOrder.LITTLE_ENDIAN);
        superBlock.transfer(chain, directory, 0, directory.capacity(), false);
        // Steps through 32-byte entries. It stops at the first type 0 entry or at the buffer's
        // end, and steps over any type other than 0x81 and 0x85.
        for (int i = 0; i < directory.capacity() && directory.get(i) != 0; i += 32) {
            if (directory.get(i) == (byte) 0x81) {
                bitmap = new ClusterBitMap(superBlock, directory.getInt(i + 20) & 0xFFFFFFFFL, directory.getLong(i + 24));
            } else if (directory.get(i) == (byte) 0x85) {
                // The secondary count at byte 1, plus the file entry itself. For example, 2
                // secondaries give 3 entries, 96 bytes.
                int count = directory.get(i + 1) + 1;
                ByteBuffer entries = ByteBuffer.allocate(count * 32).order(ByteOrder.LITTLE_ENDIAN);
                long[] offsets = new long[count];
                for (int j = 0; j < count; j++) {
                    int at = i + j * 32;
                    entries.put(directory.duplicate().limit(at + 32).position(at));
                    // Each entry keeps its own device offset, because an entry set can cross from
                    // one cluster of the chain into the next.
                    offsets[j] = superBlock.clusterToOffset(chain.get(at / bytesPerCluster)) + at % bytesPerCluster;
                }
                nodes.add(new Node(superBlock, entries, offsets));
                // Skips the secondaries that were just copied; the loop's own step then moves past
                // the last of them.
                i += (count - 1) * 32;
            }
        }
    }

    public ClusterBitMap getBitmap() {
        return bitmap;
    }

    Node getNode(String name) throws IOException {
        for (Node node : nodes) {
            if (node.getName().equalsIgnoreCase(name)) {
                // The node's clusters are filled through the bitmap only on lookup, not while the
                // directory is scanned.
                bitmap.readAllocatedChain(node);
                return node;
            }
        }
        throw new FileNotFoundException(name);
    }

    /**
     * Passes on the directory's own read-only flag.
     */
    public NodeFile getFile(String name) throws IOException {
        return new NodeFile(getNode(name), this, bitmap, isReadOnly());
    }
}

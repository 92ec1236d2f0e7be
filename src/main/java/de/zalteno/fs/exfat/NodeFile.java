/*
 * Exposes an exFAT node as a file whose bytes move through the cluster bitmap and the device
 * access of the node's superblock. read and write split the byte range into up to three segments:
 * the tail of a partly covered first cluster, whole clusters, and the bytes left over in a last
 * cluster. For each segment the bitmap maps the file offset to a cluster, the superblock maps that
 * cluster to a device offset, and the buffer's position and limit select the matching slice
 * counted from index 0. A write past the end first grows the file; shrinking throws.
 */
package de.zalteno.fs.exfat;

import de.zalteno.fs.AbstractFsObject;
import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsFile;
import de.zalteno.fs.ReadOnlyException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;

public final class NodeFile extends AbstractFsObject implements FsFile {

    private final Node node;
    private final ClusterBitMap bitmap;
    private final NodeDirectory parent;

    public NodeFile(Node node, NodeDirectory parent, ClusterBitMap bitmap, boolean readOnly) {
        super(readOnly);
        this.node = node;
        this.bitmap = bitmap;
        this.parent = parent;
    }

    /**
     * Grows the file to newSize by having the bitmap grow the node to the cluster count rounded
     * up, then stores the new size and modification time; a smaller size throws. With 4096-byte
     * clusters, newSize 10000 needs ceil(2.44) = 3 clusters.
     */
    private void truncate(long newSize) throws IOException {
        if (node.getSize() == newSize) {
            return;
        }

        int newClustersCount = (int) Math.ceil((double) (newSize) /
                (double) this.node.getSuperBlock().getBytesPerCluster());

        if (newSize > node.getSize()) {
            bitmap.growClusters(node, node.getClusterCount(), newClustersCount);
            // The bitmap is flushed only when the needed cluster count exceeds the node's cluster
            // count.
            if (newClustersCount > node.getClusterCount()) {
                bitmap.flush(node, false, true);
            }

            node.setSize(newSize);
            node.fastFlushSizeMtime();

            return;
        } else{
            throw new UnsupportedOperationException("Cannot shrink files!");
        }
    }

    @Override
    public long getLength() {
        return node.getSize();
    }

    @Override
    public void setLength(long length) throws IOException {
        // Only a call with the current length succeeds, and it does nothing.
        if (this.getLength() == length) {
            return;
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void read(long offset, ByteBuffer dest, int size) throws IOException {

        ExFatSuperBlock sb = node.getSuperBlock();
        DeviceAccess da = sb.getDeviceAccess();

        // Take 4096-byte clusters, offset 5120 and size 8192: firstClusterOffset is 1024,
        // firstClusterLen is 3072, with one full cluster and 1024 bytes left over. dest[0,3072)
        // comes from the cluster at file offset 5120 plus 1024, dest[3072,7168) from the cluster
        // at 8192, and dest[7168,8192) from the cluster at 12288.
        int firstClusterOffset = (int) (offset % sb.getBytesPerCluster());
        int firstClusterLen = firstClusterOffset == 0 ? 0 : (sb.getBytesPerCluster() - firstClusterOffset);
        long fullClustersCount = ((size - firstClusterLen) / sb.getBytesPerCluster());
        int lastClusterBytes = ((size - firstClusterLen) % sb.getBytesPerCluster());

        // сначала первый
        if (firstClusterOffset > 0) {

            // When size is below firstClusterLen, size minus firstClusterLen is negative. The full
            // count then truncates to 0 and the remainder is negative, so this segment alone reads
            // the whole request.
            int lowestLimit = Math.min(size, firstClusterLen);
            // dest must hold at least size bytes from index 0, since the limits run up to size.
            dest.position(0);
            dest.limit(lowestLimit);
            long clusterToProcess = bitmap.getClusterForOffset(node, offset);
            long offsetToProcess = sb.clusterToOffset(clusterToProcess);
            offsetToProcess += firstClusterOffset;

            da.read(dest, offsetToProcess);
        }

        // потом целые кластера
        if (fullClustersCount > 0) {

            long offsetToFull = firstClusterOffset > 0 ? firstClusterLen : 0;

            for (long i = 0; i < fullClustersCount; i++) {

                long currentFileOffset = offset + offsetToFull + i * sb.getBytesPerCluster();
                long clusterToProcess = bitmap.getClusterForOffset(node, currentFileOffset);
                long devOffsetToProcess = sb.clusterToOffset(clusterToProcess);

                int destPosition = (int)(offsetToFull + i * sb.getBytesPerCluster());
                int destLimit = destPosition + sb.getBytesPerCluster();
                dest.position(destPosition);
                dest.limit(destLimit);

                da.read(dest, devOffsetToProcess);
            }
        }

        // ну и остаток
        if (lastClusterBytes > 0) {

            long offsetToFull = firstClusterOffset > 0 ? firstClusterLen : 0;
            long clusterToProcess = bitmap.getClusterForOffset(node, offset + offsetToFull + fullClustersCount * sb.getBytesPerCluster());
            long devOffsetToProcess = sb.clusterToOffset(clusterToProcess);
            long destPosition = firstClusterLen + fullClustersCount * sb.getBytesPerCluster();
            dest.position((int)destPosition);

            dest.limit(size);
            da.read(dest, devOffsetToProcess);
        }

        // This leaves position 0 and, for a non-zero size, limit at size, so the caller sees
        // exactly the bytes read.
        dest.position(0);
    }

    @Override
    public void write(long offset, ByteBuffer src, int size) throws ReadOnlyException, IOException {
        
        if (isReadOnly()) {
            throw new ReadOnlyException();
        }
        // Unlike read, write requires a length that is a multiple of 512 bytes.
        if (size % 512 != 0) {
            throw new IOException("data should be aligned to 512 bytes boundary.");
        }
        
        // Growing happens first, so the clusters for the whole written range are allocated before
        // any lookup.
        if (offset + size > node.getSize()) {
            this.truncate(offset + size);
        }

        ExFatSuperBlock sb = node.getSuperBlock();
        DeviceAccess da = sb.getDeviceAccess();

        int firstClusterOffset = (int) (offset % sb.getBytesPerCluster());
        int firstClusterLen = firstClusterOffset == 0 ? 0 : (sb.getBytesPerCluster() - firstClusterOffset);
        long fullClustersCount = ((size - firstClusterLen) / sb.getBytesPerCluster());
        int lastClusterBytes = ((size - firstClusterLen) % sb.getBytesPerCluster());

        if (firstClusterOffset > 0) {

            int lowestLimit = Math.min(size, firstClusterLen);
            src.position(0);
            src.limit(lowestLimit);
            long clusterToProcess = bitmap.getClusterForOffset(node, offset);
            long offsetToProcess = sb.clusterToOffset(clusterToProcess);
            offsetToProcess += firstClusterOffset;

            da.write(src, offsetToProcess);
        }

        // потом целые кластера
        if (fullClustersCount > 0) {

            final long offsetToFull = firstClusterOffset > 0 ? firstClusterLen : 0;

            for (long i = 0; i < fullClustersCount; i++) {

                final long currentFileOffset = offset + offsetToFull + i * sb.getBytesPerCluster();
                final long clusterToWriteTo = bitmap.getClusterForOffset(node, currentFileOffset);
                final long devOffsetToWriteTo = sb.clusterToOffset(clusterToWriteTo);

                int srcPosition = (int)(offsetToFull + i * sb.getBytesPerCluster());
                int srcLimit = srcPosition + sb.getBytesPerCluster();
                src.position(srcPosition);
                src.limit(srcLimit);

                da.write(src, devOffsetToWriteTo);
            }
        }

        // ну и остаток
        if (lastClusterBytes > 0) {

            final long offsetToFull = firstClusterOffset > 0 ? firstClusterLen : 0;
            final long clusterToProcess = bitmap.getClusterForOffset(node, offset + offsetToFull + fullClustersCount * sb.getBytesPerCluster());
            final long offsetToProcess = sb.clusterToOffset(clusterToProcess);
            final long srcOffset = firstClusterLen + fullClustersCount * sb.getBytesPerCluster();
            // The limit is set before the position because ByteBuffer.position rejects a value
            // above the current limit.
            src.limit(size);
            src.position((int)srcOffset);

            da.write(src, offsetToProcess);
        }
    }

    @Override
    public FsDirectory getParent() {
        return this.parent;
    }

    @Override
    public LongBuffer getAllocatedClusters() throws IOException {
        return bitmap.getAllocatedClusters(node);
    }

    @Override
    public void readAllocatedChain() throws IOException {
        bitmap.readAllocatedChain(node);
    }

    /**
     * Marks the node cached and writes the node back at once.
     */
    public void SetCached() throws IOException {
        node.setCached(true);
        node.flush();
    }
}

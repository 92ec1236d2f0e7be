package de.zalteno.fs.exfat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;

/**
 * A file's directory entry set, the file entry, its stream extension and its name entries, and
 * its cluster chain.
 */
public final class Node {

    /**
     * A reserved bit of the file attributes marks a cached file.
     */
    private static final int ATTRIBUTE_CACHED = 0x8000;
    /**
     * The stream extension is the second 32-byte entry of the set, and the name entries start at
     * twice this.
     */
    private static final int STREAM = 32;

    private final ExFatSuperBlock superBlock;
    private final ByteBuffer entries;
    private final long[] entryOffsets;
    final ArrayList<Long> clusters = new ArrayList<Long>();

    Node(ExFatSuperBlock superBlock, ByteBuffer entries, long[] entryOffsets) {
        this.superBlock = superBlock;
        this.entries = entries;
        this.entryOffsets = entryOffsets;
    }

    String getName() {
        // The name length at stream byte 3 counts UTF-16 chars.
        char[] name = new char[entries.get(STREAM + 3) & 0xFF];
        for (int i = 0; i < name.length; i++) {
            // Each name entry holds 15 chars after a 2-byte header, so char 16 is at 64 + 32 + 2 +
            // 2 = 100.
            name[i] = entries.getChar(2 * STREAM + i / 15 * 32 + 2 + i % 15 * 2);
        }
        return new String(name);
    }

    public ExFatSuperBlock getSuperBlock() {
        return superBlock;
    }

    public long getSize() {
        // Reads the data length; setSize keeps the valid data length at STREAM + 8 equal to it.
        return entries.getLong(STREAM + 24);
    }

    /**
     * Sets the data length and the valid data length.
     */
    public void setSize(long size) {
        entries.putLong(STREAM + 8, size);
        entries.putLong(STREAM + 24, size);
    }

    public int getClusterCount() {
        // Rounds up, for example 10000 bytes in 4096-byte clusters gives 3.
        return (int) ((getSize() + superBlock.getBytesPerCluster() - 1) / superBlock.getBytesPerCluster());
    }

    long getFirstCluster() {
        return entries.getInt(STREAM + 20) & 0xFFFFFFFFL;
    }

    /**
     * Sets the first cluster, and that allocation is possible.
     */
    void setFirstCluster(long cluster) {
        entries.putInt(STREAM + 20, (int) cluster);
        // Bit 0 of the stream flags is AllocationPossible.
        entries.put(STREAM + 1, (byte) (entries.get(STREAM + 1) | 1));
    }

    /**
     * Whether the clusters follow one another, so that the FAT is not used (NoFatChain).
     */
    boolean isContiguous() {
        return (entries.get(STREAM + 1) & 2) != 0;
    }

    void clearContiguous() {
        entries.put(STREAM + 1, (byte) (entries.get(STREAM + 1) & ~2));
    }

    public boolean isCached() {
        // The file attributes are at offset 4 of the file entry.
        return (entries.getShort(4) & ATTRIBUTE_CACHED) != 0;
    }

    public void setCached(boolean cached) {
        int attributes = entries.getShort(4);
        entries.putShort(4, (short) (cached ? attributes | ATTRIBUTE_CACHED : attributes & ~ATTRIBUTE_CACHED));
    }

    /**
     * Sets the last modified time to now and writes the entry set.
     */
    public void fastFlushSizeMtime() throws IOException {
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        // Packs the last modified time: year since 1980 in bits 25 to 31, month 21 to 24, day 16
        // to 20, hour 11 to 15, minute 5 to 10, seconds halved in bits 0 to 4.
        entries.putInt(12, (now.getYear() - 1980) << 25 | now.getMonthValue() << 21 | now.getDayOfMonth() << 16
                | now.getHour() << 11 | now.getMinute() << 5 | now.getSecond() / 2);
        // The 10 ms field adds the odd second: second 37 and 450 ms give 100 + 45 = 145.
        entries.put(21, (byte) (now.getSecond() % 2 * 100 + now.getNano() / 10000000));
        flush();
    }

    /**
     * Writes the entry set with its checksum.
     */
    public void flush() throws IOException {
        int checksum = 0;
        // Bytes 2 and 3 hold the checksum itself and are left out of it.
        for (int i = 0; i < entries.capacity(); i++) {
            if (i != 2 && i != 3) {
                checksum = ((checksum & 1) != 0 ? 0x8000 : 0) + (checksum >>> 1) + (entries.get(i) & 0xFF) & 0xFFFF;
            }
        }
        entries.putShort(2, (short) checksum);
        // Each 32-byte entry goes to its own device offset, as the set may span two clusters of
        // the directory.
        for (int i = 0; i < entryOffsets.length; i++) {
            superBlock.getDeviceAccess().write(entries.duplicate().position(i * 32).limit(i * 32 + 32), entryOffsets[i]);
        }
    }
}

package de.zalteno.fs.exfat;

import de.zalteno.fs.BlockDevice;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads and writes any range of bytes on a block device, through the whole sectors around it.
 */
public final class DeviceAccess {

    private final BlockDevice device;
    private final int sectorSize;

    public DeviceAccess(BlockDevice device) throws IOException {
        this.device = device;
        this.sectorSize = device.getSectorSize();
    }

    /**
     * Reads the bytes from dest's position to its limit at the device offset. Dest's position
     * stays where it was.
     */
    public void read(ByteBuffer dest, long offset) throws IOException {
        // Offset of the range within its first sector, for example 1000 at 512-byte sectors gives
        // 488.
        int head = (int) (offset % sectorSize);
        // Only a range that starts and ends on sector boundaries goes straight to the device.
        if (head == 0 && dest.remaining() % sectorSize == 0) {
            device.read(offset, dest.slice());
            return;
        }
        ByteBuffer sectors = readSectors(offset - head, head + dest.remaining());
        // Copies only the requested window out of the whole sectors; the duplicate leaves dest's
        // position unchanged.
        dest.duplicate().put(sectors.limit(head + dest.remaining()).position(head));
    }

    /**
     * Writes the bytes from src's position to its limit at the device offset. Src's position
     * stays where it was.
     */
    public void write(ByteBuffer src, long offset) throws IOException {
        int head = (int) (offset % sectorSize);
        if (head == 0 && src.remaining() % sectorSize == 0) {
            device.write(offset, src.slice());
            return;
        }
        // Read first so that the bytes before and after src in the first and last sector are
        // written back unchanged.
        ByteBuffer sectors = readSectors(offset - head, head + src.remaining());
        sectors.position(head);
        // clear() resets position and limit so that every whole sector is written back.
        sectors.put(src.duplicate()).clear();
        device.write(offset - head, sectors);
    }

    private ByteBuffer readSectors(long offset, int length) throws IOException {
        // Rounds up to whole sectors, for example 1000 bytes at 512-byte sectors gives 1024.
        ByteBuffer sectors = ByteBuffer.allocate((length + sectorSize - 1) / sectorSize * sectorSize);
        device.read(offset, sectors);
        return sectors;
    }
}

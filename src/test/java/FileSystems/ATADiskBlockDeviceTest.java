/*
 * Tests ATADiskBlockDevice over a 6 MiB disk image in a temporary directory. Each test makes its
 * own image. The tests check that written bytes read back, on the device and in the file itself,
 * and that offsets and lengths must be whole sectors. They also check which SCSI result the disk
 * records after an abort, after a read past the end, and after the image files of IDE bridge disks
 * are deleted.
 */
package FileSystems;

import static org.junit.jupiter.api.Assertions.*;

import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import ATADevices.IDEBridge.IDEBridgeDisk;

import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ATADiskBlockDeviceTest {

    @TempDir
    Path __Directory;

    /**
     * Makes a zero-filled image of 6 << 20 = 6291456 bytes, which is 12288 sectors.
     */
    private String NewImage(String name) throws Exception {
        String path = __Directory.resolve(name).toString();
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            file.setLength(6 << 20);
        }
        return path;
    }

    /**
     * Checks both the data and the result codes that the disk records for the last write and the
     * last read.
     */
    private static void AssertWriteThenRead(ATADisk disk, ATADiskBlockDevice device, long offset, int size) throws Exception {
        byte[] data = TestImages.Pattern(size, 241);
        device.write(offset, ByteBuffer.wrap(data));
        assertEquals(SCSIResult.scsiOk, disk.LastWriteResult().SCSIResult());
        ByteBuffer read = ByteBuffer.allocate(size);
        device.read(offset, read);
        assertEquals(SCSIResult.scsiOk, disk.LastReadResult().SCSIResult());
        assertArrayEquals(data, read.array());
    }

    @Test
    void WritesAndReadsSectorsAndChunksOfOver2MB() throws Exception {
        String path = NewImage("disk.img");
        ATADisk disk = new ATADisk(path);
        ATADiskBlockDevice device = new ATADiskBlockDevice(disk);
        assertEquals(6 << 20, device.getSize());
        AssertWriteThenRead(disk, device, 4096, 1536);
        // A transfer of 5 MiB + 512 bytes from offset 512. It ends at byte 5243904, inside the
        // 6291456-byte image.
        AssertWriteThenRead(disk, device, 512, (5 << 20) + 512);
        byte[] onDisk = Files.readAllBytes(Path.of(path));
        // The write began at offset 512, so file byte 512 + k holds pattern byte k. Here k =
        // 2097152, and the expected byte is 2097152 % 241.
        assertEquals((byte) ((2 << 20) % 241), onDisk[512 + (2 << 20)]);
        // Two sectors from sector 1 give 1024 bytes. Byte 511 is file byte 1023, which is pattern
        // byte 511, so 511 % 241 = 29.
        CopyBuffer buffer = disk.ReadSectors(1, 2, IOMode.DMA, 40000);
        assertEquals(SCSIResult.scsiOk, buffer.Result().SCSIResult());
        assertEquals(1024, buffer.ByteBuffer().remaining());
        assertEquals((byte) (511 % 241), buffer.ByteBuffer().get(511));
        device.close();
        assertTrue(device.isClosed());
    }

    @Test
    void RejectsUnalignedOffsetsAndLengths() throws Exception {
        ATADiskBlockDevice device = new ATADiskBlockDevice(new ATADisk(NewImage("disk.img")));
        // An offset of 100 and a length of 100 are each not a multiple of 512.
        assertThrows(IllegalArgumentException.class, () -> device.read(100, ByteBuffer.allocate(512)));
        assertThrows(IllegalArgumentException.class, () -> device.read(512, ByteBuffer.allocate(100)));
        assertThrows(IllegalArgumentException.class, () -> device.write(100, ByteBuffer.allocate(512)));
        assertThrows(IllegalArgumentException.class, () -> device.write(512, ByteBuffer.allocate(100)));
    }

    @Test
    void AbortIsRecordedOnceAndFailuresByPower() throws Exception {
        ATADisk disk = new ATADisk(NewImage("disk.img"));
        ATADiskBlockDevice device = new ATADiskBlockDevice(disk);
        // The abort is consumed by the next read. The read after it reports scsiOk again.
        disk.AbortCurrentOperation();
        device.read(0, ByteBuffer.allocate(512));
        assertEquals(SCSIResult.scsiAborted, disk.LastReadResult().SCSIResult());
        device.read(0, ByteBuffer.allocate(512));
        assertEquals(SCSIResult.scsiOk, disk.LastReadResult().SCSIResult());
        // Offset 6 << 20 is exactly the end of the image, so no sector can be read there.
        device.read(6 << 20, ByteBuffer.allocate(512));
        assertEquals(SCSIResult.scsiError, disk.LastReadResult().SCSIResult());

        String sourcePath = NewImage("source.img");
        String targetPath = NewImage("target.img");
        IDEBridgeDisk source = new IDEBridgeDisk(sourcePath, false);
        IDEBridgeDisk target = new IDEBridgeDisk(targetPath, true);
        new ATADiskBlockDevice(source).read(6 << 20, ByteBuffer.allocate(512));
        assertEquals(SCSIResult.scsiError, source.LastReadResult().SCSIResult());
        Files.delete(Path.of(sourcePath));
        Files.delete(Path.of(targetPath));
        // With its image file deleted, the disk made with false reports sourcePowerOff and the one
        // made with true reports targetPowerOff.
        new ATADiskBlockDevice(source).read(6 << 20, ByteBuffer.allocate(512));
        new ATADiskBlockDevice(target).read(6 << 20, ByteBuffer.allocate(512));
        assertEquals(SCSIResult.sourcePowerOff, source.LastReadResult().SCSIResult());
        assertEquals(SCSIResult.targetPowerOff, target.LastReadResult().SCSIResult());
    }
}

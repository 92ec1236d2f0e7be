/*
 * Drives DiskExample through its main method, capturing standard output, to copy gpt.img into the
 * empty file empty.img inside mbr.img's exFAT volume. The copy is then read back through
 * ExFatImageFile and compared byte for byte. A second test checks that a read past a file's end
 * times out and that ExFatWriteSectorsCommand grows the file from a byte array, a CopyBuffer and a
 * direct ByteBuffer.
 */
package FileSystems;

import static org.junit.jupiter.api.Assertions.*;

import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;

import Examples.DiskExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExFatImageFileTest {

    @TempDir
    Path __Directory;

    private static String Run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is redirected only for the duration of main. The finally block restores the real
        // stream even when main throws.
        System.setOut(new PrintStream(printed));
        try {
            DiskExample.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    void ImagesADiskIntoAFileAndAnalyzesIt() throws Exception {
        String source = TestImages.Unpack("gpt.img", __Directory);
        String target = TestImages.Unpack("mbr.img", __Directory);
        String analysis = Run("analyze", source);
        assertTrue(analysis.contains("file system at 4096"));
        // The image command prints one line with the sector count and then the same text as the
        // analyze command. 12288 sectors is the 6 MiB of gpt.img.
        assertEquals("imaged 12288 sectors into empty.img\n" + analysis, Run("image", source, target, "empty.img"));

        // 2048 is the start sector of the exFAT volume in mbr.img.
        ExFatImageFile image = new ExFatImageFile(new ATADisk(target), 2048, "empty.img");
        assertEquals(12288, image.SectorCount());
        CopyBuffer buffer = image.ReadSectors(0, 12288, IOMode.DMA, 40000);
        assertEquals(SCSIResult.scsiOk, buffer.Result().SCSIResult());
        byte[] copied = new byte[12288 * 512];
        buffer.Get(copied, 0);
        assertArrayEquals(Files.readAllBytes(Path.of(source)), copied);
    }

    @Test
    void ReadsPastTheEndTimeOutAndWritesGrowTheFile() throws Exception {
        ATADisk carrier = new ATADisk(TestImages.Unpack("mbr.img", __Directory));
        ExFatImageFile image = new ExFatImageFile(carrier, 2048, "contig.bin");
        // A read past the end reports scsiTimeout and returns no bytes.
        CopyBuffer pastTheEnd = image.ReadSectors(24, 1, IOMode.DMA, 40000);
        assertEquals(SCSIResult.scsiTimeout, pastTheEnd.Result().SCSIResult());
        assertEquals(0, pastTheEnd.ByteBuffer().remaining());

        byte[] data = TestImages.Pattern(1024, 233);
        CopyBuffer copyBuffer = carrier.ReadSectors(0, 2, IOMode.DMA, 40000);
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(1024).put(data);
        // Three 2-sector writes at 24, 26 and 28, one for each buffer type. Each must succeed,
        // though each starts where the last one ended.
        ExFatWriteSectorsCommand[] commands = {
            new ExFatWriteSectorsCommand(image, image.__File, data, 24, 2),
            new ExFatWriteSectorsCommand(image, image.__File, copyBuffer, 26, 2),
            new ExFatWriteSectorsCommand(image, image.__File, byteBuffer, 28, 2)};
        for (ExFatWriteSectorsCommand command : commands) {
            command.run();
            assertEquals(SCSIResult.scsiOk, command.__Result.SCSIResult());
        }
        // The last write ends at 28 + 2 = 30 sectors.
        assertEquals(30, image.SectorCount());
        byte[] written = new byte[3 * 1024];
        image.ReadSectors(24, 6, IOMode.DMA, 40000).Get(written, 0);
        byte[] bootSectors = new byte[1024];
        copyBuffer.Get(bootSectors, 0);
        // Expected: the pattern, then the carrier's first two sectors, then the pattern again.
        assertArrayEquals(ByteBuffer.allocate(3 * 1024).put(data).put(bootSectors).put(data).array(), written);

        // Two sectors need 1024 bytes, but only 512 are given, so the command reports scsiError.
        ExFatWriteSectorsCommand tooShort = new ExFatWriteSectorsCommand(image, image.__File, new byte[512], 30, 2);
        tooShort.run();
        assertEquals(SCSIResult.scsiError, tooShort.__Result.SCSIResult());
    }
}

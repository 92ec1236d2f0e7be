package FileSystems;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

/**
 * The test disk images, made with sfdisk, sgdisk, mkfs.exfat and exfat-fuse. mbr.img (24 MiB):
 * exFAT at 2048 (contig.bin, 10000 bytes; frag.bin, 12288 bytes in a FAT chain; gap.bin; an empty
 * empty.img), "NTFS" at 26624, 0x83 at 28672, extended 0x05 at 30720 holding exFAT at 32768 and
 * 0x83 at 43008. gpt.img (6 MiB): 0x8300 at 2048, exFAT at 4096 to 12254.
 */
public final class TestImages {

    public static String Unpack(String name, Path directory) throws IOException {
        Path path = directory.resolve(name);
        // The resources are stored gzipped as name + ".gz". Files.copy fails if the target exists,
        // so each name is unpacked only once per directory.
        try (InputStream in = new GZIPInputStream(TestImages.class.getResourceAsStream("/" + name + ".gz"))) {
            Files.copy(in, path);
        }
        return path.toString();
    }

    public static void Patch(String path, long offset, byte... bytes) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            // Overwrites the bytes in place.
            file.seek(offset);
            file.write(bytes);
        }
    }

    /**
     * The bytes that the test files hold: position modulo a prime.
     */
    public static byte[] Pattern(int size, int modulus) {
        byte[] bytes = new byte[size];
        // Pattern(5, 3) gives 0, 1, 2, 0, 1; the byte cast keeps only the low 8 bits.
        for (int i = 0; i < size; i++)
            bytes[i] = (byte) (i % modulus);
        return bytes;
    }
}

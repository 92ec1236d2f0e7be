/*
 * An immutable run of consecutive sectors, given by its first LBA and its sector count.
 */
package Common;

public class BlockOfSectors {

    private final long __LBA;
    private final long __LBCount;

    public BlockOfSectors(long LBA, long count) {
        __LBA = LBA;
        __LBCount = count;
    }

    public long LBA() {
        return __LBA;
    }

    public long LBCount() {
        return __LBCount;
    }
}

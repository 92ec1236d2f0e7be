package Common;

import Common.Enums.SCSIResult;

/**
 * The outcome of a command, with the ATA status and error bytes. The size of its data is not kept.
 */
public class SCSIResultWithData {

    private final SCSIResult __Result;
    private byte __Status;
    private byte __Error;

    /**
     * The size is not kept.
     */
    public SCSIResultWithData(SCSIResult result, int size) {
        __Result = result;
    }

    /**
     * The last two values (a raw command result, or an LBA and a sector count) name the command only.
     */
    public SCSIResultWithData(SCSIResult result, int size, long command, long count) {
        this(result, size);
    }

    public SCSIResultWithData(Exception e) {
        // The exception's details are dropped; only scsiError remains.
        this(SCSIResult.scsiError, 0);
    }

    public SCSIResult SCSIResult() {
        return __Result;
    }

    public void SetStatus(byte status, byte error) {
        __Status = status;
        __Error = error;
    }
}

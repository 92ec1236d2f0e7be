package Common;

/**
 * A raw ATA command result: status in the low byte, error register in the next, bit 16 a timeout.
 */
public class ATAResultWithData {

    /**
     * Bit 16, 0x10000, above the status and error bytes.
     */
    private static final int TIMEOUT = 65536;

    private final int __Result;

    /**
     * The size is not kept.
     */
    public ATAResultWithData(int result, int size) {
        __Result = result;
    }

    public boolean IsTimeout() {
        return (__Result & TIMEOUT) == TIMEOUT;
    }
}

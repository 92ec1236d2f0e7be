package Common;

/**
 * The ATA status register and error register of a command. Bit 0 of the status (ERR) tells a failed command.
 */
public class ATAStatus {

    public final boolean Error;
    private final byte __Status;
    private final byte __ErrorByte;

    public ATAStatus(byte status, byte error) {
        __Status = status;
        __ErrorByte = error;
        // Only bit 0 decides Error; the error register has no say.
        Error = (status & 1) != 0;
    }

    public static ATAStatus Create(byte status, byte error) {
        return new ATAStatus(status, error);
    }

    /**
     * Drive ready and seek complete with ERR, the command aborted (ABRT).
     */
    public static ATAStatus ErrorStatus() {
        // These are the two bytes of ATADisk.STATUS_ABORTED, 0x0451, with the error register
        // shifted into the high byte.
        return new ATAStatus((byte) 0x51, (byte) 0x04);
    }

    public byte StatusByte() {
        return __Status;
    }

    public byte ErrorByte() {
        return __ErrorByte;
    }
}

/*
 * Checked exception for a failed disk operation, carrying only a message.
 */
package ATADevices;

public class ATADeviceException extends Exception {

    public ATADeviceException(String message) {
        super(message);
    }
}

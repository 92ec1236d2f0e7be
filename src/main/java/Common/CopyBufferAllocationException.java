/*
 * Thrown when a copy buffer of the requested size cannot be allocated.
 */
package Common;

public class CopyBufferAllocationException extends Exception {

    public CopyBufferAllocationException(String message) {
        super(message);
    }
}

package FileSystems.ExFat;

import java.io.IOException;

/**
 * Thrown for a file offset that no cluster of the file holds.
 */
public class ExFatCantGetClusterForOffsetException extends IOException {

    public ExFatCantGetClusterForOffsetException(String message) {
        super(message);
    }
}

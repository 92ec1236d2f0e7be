package de.zalteno.fs;

import java.io.IOException;

/**
 * Thrown when writing to something that is read-only.
 */
public class ReadOnlyException extends IOException {
}

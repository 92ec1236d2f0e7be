package de.zalteno.fs;

/**
 * Something in a file system: a file or a directory.
 */
public interface FsObject {

    /**
     * True when the object may not be changed.
     */
    boolean isReadOnly();
}

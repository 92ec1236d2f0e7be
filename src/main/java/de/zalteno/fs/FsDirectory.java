package de.zalteno.fs;

/**
 * A directory inside a certain file system.
 */
public interface FsDirectory extends FsObject {
}

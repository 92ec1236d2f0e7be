package de.zalteno.fs;

/**
 * Base of the file system objects: whether they may be changed.
 */
public abstract class AbstractFsObject implements FsObject {

    private final boolean readOnly;

    /**
     * Fixed at construction.
     */
    protected AbstractFsObject(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }
}

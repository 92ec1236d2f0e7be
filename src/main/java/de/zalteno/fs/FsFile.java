package de.zalteno.fs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;

/**
 * A file inside a certain file system.
 */
public interface FsFile extends FsObject {
    
    /**
     * Returns the length of this file.
     *
     * @return the file length
     */
    public long getLength();

    /**
     * Changes the size of this file to the given size.
     *
     * @param newSize the new size of the file
     * @throws IOException if the size cannot be changed
     */
    public void setLength(long newSize) throws IOException;
    
    /**
     * Reads size bytes at the file offset into dest. The exFAT implementation moves dest's
     * position and limit and leaves position at 0 on return.
     */
    public void read(long offset, ByteBuffer dest, int size) throws IOException;
    
    /**
     * The exFAT implementation requires size to be a multiple of 512 and grows the file when the
     * write passes its end.
     */
    void write(long offset, ByteBuffer src, int size) throws ReadOnlyException, IOException;
    
    LongBuffer getAllocatedClusters() throws IOException;

    FsDirectory getParent();
    
    void readAllocatedChain() throws IOException;

}

/*
 * Writes a run of 512-byte sectors into a file inside an exFAT image, serving as a disk write
 * command. Each constructor takes the data as a byte array, a copy buffer or a byte buffer, and
 * casts the device to ExFatImageFile, so a device of another type fails at construction. run
 * writes transferSize bytes at file byte offset LBA*512 and calls ActualizeFileSize on the image
 * object. It sets the result from the disk's last write result, or to scsiError with the same size
 * on any exception.
 */
package FileSystems;

import ATADevices.ATADisk;
import ATADevices.Commands.WriteSectorsCommand;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import de.zalteno.fs.FsFile;

import java.nio.ByteBuffer;

public class ExFatWriteSectorsCommand extends WriteSectorsCommand {
    
    FsFile __File;
    ExFatImageFile __ImgFileObj;
    boolean __UseByteData;

    public ExFatWriteSectorsCommand(ATADisk device, FsFile file, byte[] byteData, long LBA, int LBCount) {        
        super(device, byteData, LBA, LBCount, 10000);
        __File = file;
        __ImgFileObj = (ExFatImageFile)device;
        __UseByteData = true;
    }

    public ExFatWriteSectorsCommand(ATADisk device, FsFile file, CopyBuffer copyBuffer, long LBA, int LBCount) {
        super(device, copyBuffer, LBA, LBCount, 10000);
        this.__File = file;
        this.__ImgFileObj = (ExFatImageFile)device;
        this.__UseByteData = false;
    }
    
    /**
     * This constructor sets the fields directly and leaves __UseByteData at its default false, so
     * GetByteBuffer falls through to the superclass.
     */
    public ExFatWriteSectorsCommand(ATADisk device, FsFile file, ByteBuffer byteBuffer, long LBA, int LBCount) {
        super(device, byteBuffer, LBA, LBCount, 10000);
        this.__File = file;
        this.__ImgFileObj = (ExFatImageFile)device;
        this.__ByteData = null;
        this.__CopyBuffer = null;
        this.__DirectByteBuffer = byteBuffer;
    }
    
    @Override
    protected ByteBuffer GetByteBuffer() {
        
        if (__UseByteData) {
            // Copies the array into a fresh direct buffer on each call. Its position ends at the
            // array length.
            ByteBuffer b = ByteBuffer.allocateDirect(this.__ByteData.length);
            b.put(__ByteData);
            return b;
        } else {
            return super.GetByteBuffer();
        }
    }

    @Override
    public void run() {
        
        int bytesPerLB = 512;
        __Result = new SCSIResultWithData(SCSIResult.Postponed, 0);

        final long offset = this.__LBA * bytesPerLB;
        final int transferSize = this.__LBCount * bytesPerLB;
        ByteBuffer buffer = null;
        
        try {
            buffer = GetByteBuffer();
            
            synchronized (buffer) {
                this.__File.write(offset, buffer, transferSize);
                this.__ImgFileObj.ActualizeFileSize();
                if (buffer != null) {
                buffer.clear();
                }
            }                
        
            // The status comes from the disk's last write result, while the byte count, LBA and
            // count are this command's own.
            __Result = new SCSIResultWithData(__Disk.LastWriteResult().SCSIResult(), transferSize, __LBA, __LBCount);
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            __Result = new SCSIResultWithData(SCSIResult.scsiError, transferSize);
            if (buffer != null) {
                synchronized (buffer) {
                    buffer.clear();
                }
            }
        }
    }
}

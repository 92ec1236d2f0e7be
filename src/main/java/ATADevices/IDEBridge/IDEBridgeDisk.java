package ATADevices.IDEBridge;

import ATADevices.ATADisk;

import Common.Enums.SCSIResult;

import java.io.File;
import java.io.IOException;

/**
 * A drive on the source or the target channel of an IDE bridge. Its channel has power while its
 * device path exists.
 */
public class IDEBridgeDisk extends ATADisk {

    private final boolean __TargetChannel;

    public IDEBridgeDisk(String devicePath, boolean targetChannel) throws IOException {
        super(devicePath);
        __TargetChannel = targetChannel;
    }

    @Override
    public SCSIResult GetPowerOnChannel() {
        // Checked on each call, so a drive whose path goes away reports its channel without power.
        if (new File(__DevicePath).exists())
            return SCSIResult.scsiOk;
        // Which power-off result comes back depends on the channel the drive is on.
        return __TargetChannel ? SCSIResult.targetPowerOff : SCSIResult.sourcePowerOff;
    }
}

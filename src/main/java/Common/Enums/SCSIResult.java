/*
 * The outcomes a disk command reports, with scsiOk meaning success.
 */
package Common.Enums;

public enum SCSIResult {
    scsiOk, scsiError, scsiTimeout, scsiAborted, sourcePowerOff, targetPowerOff, Postponed
}

/*
 * Reports which card readers the device has: chip from the manufacturer name, contactless from the
 * NFC system feature.
 */
package eft.com.global.platform;

import android.content.pm.PackageManager;
import android.os.Build;

import eft.com.Mal;

/**
 * What the terminal's hardware supports, read from the device.
 */
public class EFTPLatform {

    // the chip (EMV) reader is built into the PAX terminals
    public static boolean hasEMV() {
        return "PAX".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // contactless cards are read through the device's NFC
    public static boolean hasCTLS() {
        // True when the device has NFC hardware, even if it is switched off.
        return Mal.getInstance().getMalContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }
}

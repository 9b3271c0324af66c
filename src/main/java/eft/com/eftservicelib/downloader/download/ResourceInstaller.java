/*
 * Moves a file into the folder that fits it, chosen by its extension, and reports the outcome as
 * an INSTALL_RESULT; errors are logged, not thrown.
 */
package eft.com.eftservicelib.downloader.download;

import eft.com.Mal;
import eft.com.local.logger.MalLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Installs a downloaded or generated file: a software package is staged in the install folder
 * for the installer app, any other file goes to the common folder for the payment app.
 */
public class ResourceInstaller {

    private static final String TAG = "eft.com.ResourceInstaller";

    public enum INSTALL_RESULT {
        RES_UNKNOWN,
        RES_INSTALLED,
        RES_FAILED
    }

    private static ResourceInstaller instance;

    public static ResourceInstaller getInstance() {
        if (instance == null)
            instance = new ResourceInstaller();
        return instance;
    }

    public INSTALL_RESULT installResource(String path) {
        if (path == null)
            return INSTALL_RESULT.RES_FAILED;
        File source = new File(path);
        // The check ignores case, so App.APK goes to the install folder too; a name with no
        // extension goes to common.
        String folder = source.getName().toLowerCase().endsWith(".apk") ?
                Mal.getInstance().getFile().getInstallDir() : Mal.getInstance().getFile().getCommonDir();
        try {
            new File(folder).mkdirs();
            // The source is moved, not copied, so it is gone from its old place afterward; a file
            // of the same name in the target is replaced.
            Files.move(source.toPath(), new File(folder, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return INSTALL_RESULT.RES_INSTALLED;
        } catch (Exception ex) {
            MalLog.log(TAG, "Install of " + path + " failed: " + ex);
            return INSTALL_RESULT.RES_FAILED;
        }
    }
}

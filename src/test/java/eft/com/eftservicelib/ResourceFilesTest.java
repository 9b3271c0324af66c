/*
 * Exercises the resource-file helpers of EFTServiceLib on a Robolectric application: finding a
 * package from part of its name, copying shared content URIs into a folder, copying an asset out,
 * sending common-folder files to the payment app, and starting the resource app. setUp initialises
 * Mal with the application and takes its common folder, which every FileProvider URI here points
 * into. Some calls finish their work on a background thread, so the tests poll with background()
 * up to a fixed number of rounds before checking the result.
 */
package eft.com.eftservicelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;

import eft.com.Mal;
import eft.com.SandboxReset;

@RunWith(RobolectricTestRunner.class)
public class ResourceFilesTest {

    /**
     * the FileProvider authority, and also the host part of the content URIs checked below
     */
    private static final String AUTHORITY = "eft.com.eftservice";
    private Application app;
    private File common;

    @Before
    public void setUp() throws Exception {
        SandboxReset.forgetEarlierFolders();
        app = RuntimeEnvironment.getApplication();
        Mal.initialise().intitialiseUI(app, null);
        common = new File(Mal.getInstance().getFile().getCommonDir());
    }

    private void installResourceApp() {
        // registers a package in the shadow package manager whose name starts with "eft.com.res",
        // so lookups by that prefix find it
        PackageInfo info = new PackageInfo();
        info.packageName = "eft.com.res.optomany";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    // lets the background work go on, and the main thread answer it
    private void background() throws InterruptedException {
        // idling the main looper runs anything the background thread posted to it, and the short
        // sleep lets that thread move on
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private File write(File folder, String name, String text) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void installedPackagesAreFoundByPartOfTheirName() {
        installResourceApp();
        // the lookup returns the full name of the package that matched, and null when nothing
        // matches
        assertEquals("eft.com.res.optomany", EFTServiceLib.isPackageInstalled("eft.com.res", app.getPackageManager()));
        assertNull(EFTServiceLib.isPackageInstalled("eft.com.unknown", app.getPackageManager()));
    }

    @Test
    public void sharedFilesAreCopiedAndTheOriginalsDeleted() throws Exception {
        File logo = write(common, "logo.bmp", "logo");
        File fonts = write(common, "fonts.cfg", "fonts");
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(FileProvider.getUriForFile(app, AUTHORITY, logo));
        uris.add(FileProvider.getUriForFile(app, AUTHORITY, fonts));
        Intent shared = new Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        File module = Files.createTempDirectory("module").toFile();

        // true makes the copy delete each original once it has been copied into module
        EFTServiceLib.copyResources(app, shared, module.getPath(), true);
        assertEquals("logo", new String(Files.readAllBytes(new File(module, "logo.bmp").toPath())));
        assertEquals("fonts", new String(Files.readAllBytes(new File(module, "fonts.cfg").toPath())));
        assertFalse(logo.exists());
        assertFalse(fonts.exists());

        // a file that cannot be copied keeps its original
        File menu = write(common, "menu.cfg", "menu");
        ArrayList<Uri> menuUri = new ArrayList<>();
        menuUri.add(FileProvider.getUriForFile(app, AUTHORITY, menu));
        // the target folder does not exist, so the copy fails and the source file is left in place
        EFTServiceLib.copyResources(app, new Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, menuUri), module.getPath() + "/missing", true);
        assertTrue(menu.exists());

        assertTrue(EFTServiceLib.copyFile(new FileInputStream(new File(module, "logo.bmp")), module + "/copy.bmp"));
        assertEquals("logo", new String(Files.readAllBytes(new File(module, "copy.bmp").toPath())));
        // a null stream makes copyFile return false
        assertFalse(EFTServiceLib.copyFile(null, module + "/none"));
    }

    @Test
    public void assetsAreCopiedOut() throws Exception {
        File dest = new File(Files.createTempDirectory("assets").toFile(), "opto_cfg.sql");
        EFTServiceLib.copyFileFromAssets(app, "opto_cfg.sql", dest.getPath());
        try (InputStream asset = app.getAssets().open("opto_cfg.sql")) {
            // the copy must match the packaged asset byte for byte
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(dest.toPath()));
        }
        // the copied file must not be writable by other users
        assertFalse(Files.getPosixFilePermissions(dest.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void resourcesAreSentToThePaymentAppAndTheResourceAppRemoved() throws Exception {
        write(common, "receipt.cfg", "cfg");
        installResourceApp();
        // taken before the background uninstall asks for it, so that both see the same one
        ShadowPackageInstaller installer = shadowOf(app.getPackageManager().getPackageInstaller());
        // returns true at once, while the resource app is uninstalled later on a background thread
        assertTrue(EFTServiceLib.sendResources(app));

        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("eft.com.APP_SEND_EFT_FILES", sent.getAction());
        // the broadcast names an explicit receiver class
        assertEquals("eft.com.apay.eftservice.MessageReceiver", sent.getComponent().getClassName());
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // each common-folder file is shared as a content URI under this file provider's
        // "files/common" path
        assertTrue(uris.contains(Uri.parse("content://eft.com.eftservice/files/common/receipt.cfg")));

        // up to 200 rounds of at least 10 ms each, ending early once an uninstall has been
        // requested for the resource package
        for (int i = 0; i < 200 && installer.getLastUninstalledStatusReceiver("eft.com.res.optomany") == null; i++) {
            background();
        }
        assertNotNull(installer.getLastUninstalledStatusReceiver("eft.com.res.optomany"));
        // returns false when the named package is not installed
        assertFalse(EFTServiceLib.removeResources(app, "eft.com.unknown"));
    }

    @Test
    public void checkResourcesStartsTheResourceApp() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // returns false and starts nothing while no package matches the prefix
        assertFalse(EFTServiceLib.checkResources(caller, "eft.com.res", "my.app.Done"));
        installResourceApp();
        assertTrue(EFTServiceLib.checkResources(caller, "eft.com.res", "my.app.Done"));
        Intent started = null;
        // the activity is started in the background, so the test polls until it shows up
        for (int i = 0; i < 200 && started == null; i++) {
            background();
            started = shadowOf(caller).getNextStartedActivity();
        }
        assertEquals("eft.com.res.optomany", started.getComponent().getPackageName());
        assertEquals("eft.com.res.MainActivity", started.getComponent().getClassName());
        // the response activity name passed by the caller is forwarded as an extra
        assertEquals("my.app.Done", started.getStringExtra("RESPONSE_ACTIVITY"));
    }
}

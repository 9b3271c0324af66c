/*
 * Uses reflection to clear FileProvider's cached path strategies and set OptoCfgDB's static
 * instance to null, so a later test does not reuse paths from an earlier sandbox.
 */
package eft.com;

import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import eft.com.eftservicelib.optomanyTMS.OptoCfgDB;

/**
 * Robolectric gives each test a new files folder, while the classes keep their statics: this
 * forgets what an earlier test's folder left in them.
 */
public class SandboxReset {

    public static void forgetEarlierFolders() throws ReflectiveOperationException {
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Field db = OptoCfgDB.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
    }
}

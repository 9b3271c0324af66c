/*
 * Checks that setAirplaneMode starts AirplaneActivity and that the activity, while open, enables
 * only the back key and shows the navigation bar. It then opens the system airplane-mode settings
 * for a result. When that result arrives, the keys and bar go back to how they were before and the
 * activity finishes. The ISys from the DAL is the same instance the activity changes, so the test
 * reads its state directly. A second test checks how flight mode is read from the global settings.
 */
package eft.com.eftservicelib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.pax.dal.ISys;
import com.pax.dal.entity.ENavigationKey;
import com.pax.neptunelite.api.NeptuneLiteUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import eft.com.eftservicelib.EFTServiceLib;

@RunWith(RobolectricTestRunner.class)
public class AirplaneActivityTest {

    @Test
    public void settingsOpenWithOnlyTheBackKeyAndTheBarIsRestoredAfter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ISys sys = NeptuneLiteUser.getInstance().getDal(app).getSys();
        // the starting state is set opposite to what the activity applies, so a restore can be
        // told apart from leaving its own settings behind
        sys.enableNavigationKey(ENavigationKey.BACK, false);
        sys.enableNavigationKey(ENavigationKey.HOME, true);
        sys.enableNavigationKey(ENavigationKey.RECENT, true);
        sys.enableNavigationBar(false);
        sys.showNavigationBar(false);

        EFTServiceLib.setAirplaneMode(app);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(AirplaneActivity.class.getName(), start.getComponent().getClassName());

        // setup takes the activity through creation and resume, which is when it changes the keys
        // and bar and launches the settings screen
        ActivityController<AirplaneActivity> controller = Robolectric.buildActivity(AirplaneActivity.class, start).setup();
        assertTrue(sys.isNavigationKeyEnabled(ENavigationKey.BACK));
        assertFalse(sys.isNavigationKeyEnabled(ENavigationKey.HOME));
        assertFalse(sys.isNavigationKeyEnabled(ENavigationKey.RECENT));
        assertTrue(sys.isNavigationBarVisible());

        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, settings.intent.getAction());

        // stands in for the user returning from the settings screen, which makes the activity
        // restore the saved state and finish
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertFalse(sys.isNavigationKeyEnabled(ENavigationKey.BACK));
        assertTrue(sys.isNavigationKeyEnabled(ENavigationKey.HOME));
        assertTrue(sys.isNavigationKeyEnabled(ENavigationKey.RECENT));
        assertFalse(sys.isNavigationBarVisible());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void flightModeIsReadFromTheSettings() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(EFTServiceLib.isFlightModeEnabled(app));
        // the flag is read from Settings.Global.AIRPLANE_MODE_ON, where 1 means on
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(EFTServiceLib.isFlightModeEnabled(app));
        // a null context gives false
        assertFalse(EFTServiceLib.isFlightModeEnabled(null));
    }
}

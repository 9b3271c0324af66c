package eft.com.eftservicelib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.pax.dal.IDAL;
import com.pax.dal.ISys;
import com.pax.dal.entity.ENavigationKey;
import com.pax.neptunelite.api.NeptuneLiteUser;

//opens the airplane mode settings screen with only the back key available, then restores the navigation bar when it returns
public class AirplaneActivity extends Activity {

    IDAL iPaxDal;
    public boolean airplaneModeEnabled = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            iPaxDal = NeptuneLiteUser.getInstance().getDal(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the back key is made available while the settings screen is open, and the bar is
        // shown because that key is enabled.
        tempEnableNavBar(true, false, false);

        Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);


        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Must match the request code passed to startActivityForResult. Any other code leaves the
        // navigation bar in its temporary state.
        if (requestCode == 1) {
            resetNavBar();
            finish();
        }

    }


    private boolean backEnabled = false;
    private boolean homeEnabled = false;
    private boolean recentEnabled = false;
    private boolean navBarVisible = false;

    /**
     * Returns false when the query throws, so a failed read is saved as disabled and later
     * restored as disabled. If getDal failed in onCreate, iPaxDal is null and every helper here
     * ends in its catch.
     */
    private boolean checkNavigationKey(ENavigationKey navigationKey) {
        try {
            ISys sysImpl = iPaxDal.getSys();
            return sysImpl.isNavigationKeyEnabled(navigationKey);

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private boolean enableNavigationKey(ENavigationKey navigationKey, boolean enable) {
        try {
            ISys sysImpl = iPaxDal.getSys();
            sysImpl.enableNavigationKey(navigationKey, enable);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean showNavigationBar() {
        try {
            ISys sysImpl = iPaxDal.getSys();
            sysImpl.enableNavigationBar(true);
            sysImpl.showNavigationBar(true);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean hideNavigationBar() {
        try {
            ISys sysImpl = iPaxDal.getSys();
            sysImpl.enableNavigationBar(false);
            sysImpl.showNavigationBar(false);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private boolean checkNavigationBar() {
        try {
            ISys sysImpl = iPaxDal.getSys();
            return sysImpl.isNavigationBarVisible();

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Saves the current back, home and recent key states and bar visibility before changing
     * anything, so resetNavBar can put them back. Calling it twice before a reset overwrites the
     * saved state with the temporary one. Keys passed false are disabled.
     */
    public boolean tempEnableNavBar(boolean backValue, boolean homeValue, boolean recentValue) {
        //save original state of nav bar keys
        backEnabled = checkNavigationKey(ENavigationKey.BACK);
        homeEnabled = checkNavigationKey(ENavigationKey.HOME);
        recentEnabled = checkNavigationKey(ENavigationKey.RECENT);
        navBarVisible = checkNavigationBar();

        //set to state desired for activity
        enableNavigationKey(ENavigationKey.BACK, backValue);
        enableNavigationKey(ENavigationKey.HOME, homeValue);
        enableNavigationKey(ENavigationKey.RECENT, recentValue);

        //show nav bar if at least 1 key enabled, hide if no keys enabled
        if (backValue | homeValue | recentValue) {
            showNavigationBar();
        } else {
            hideNavigationBar();
        }
        return true;
    }

    /**
     * Restores the keys first, then bar visibility, from the values saved by tempEnableNavBar.
     * Before any save they are all false, which disables every key and hides the bar.
     */
    public boolean resetNavBar() {
        //set nav bar keys to original state
        enableNavigationKey(ENavigationKey.BACK, backEnabled);
        enableNavigationKey(ENavigationKey.HOME, homeEnabled);
        enableNavigationKey(ENavigationKey.RECENT, recentEnabled);
        //set nav bar visible or not to original state
        if (navBarVisible) {
            showNavigationBar();
        } else {
            hideNavigationBar();
        }
        return true;
    }


}

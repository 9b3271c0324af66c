/*
 * Stand-in for PAX NeptuneLite, the device layer of the PAX terminal, which is not here. It keeps
 * the navigation keys and bar in memory: at start every key is enabled and the bar is shown.
 */
package com.pax.neptunelite.api;

import android.content.Context;

import com.pax.dal.IDAL;
import com.pax.dal.ISys;
import com.pax.dal.entity.ENavigationKey;

import java.util.EnumSet;
import java.util.Set;

public class NeptuneLiteUser {

    private static NeptuneLiteUser instance;

    private final Set<ENavigationKey> enabledKeys = EnumSet.allOf(ENavigationKey.class);
    private boolean barEnabled = true;
    private boolean barVisible = true;

    private final ISys sys = new ISys() {
        @Override
        public boolean isNavigationKeyEnabled(ENavigationKey key) {
            return enabledKeys.contains(key);
        }

        @Override
        public void enableNavigationKey(ENavigationKey key, boolean enable) {
            if (enable) {
                enabledKeys.add(key);
            } else {
                enabledKeys.remove(key);
            }
        }

        @Override
        public void enableNavigationBar(boolean enable) {
            barEnabled = enable;
        }

        @Override
        public void showNavigationBar(boolean show) {
            barVisible = show;
        }

        @Override
        public boolean isNavigationBarVisible() {
            return barEnabled && barVisible;
        }
    };

    public static NeptuneLiteUser getInstance() {
        if (instance == null) {
            instance = new NeptuneLiteUser();
        }
        return instance;
    }

    public IDAL getDal(Context context) throws Exception {
        return new IDAL() {
            @Override
            public ISys getSys() {
                return sys;
            }
        };
    }
}

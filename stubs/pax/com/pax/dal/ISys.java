/*
 * Stand-in for the PAX NeptuneLite device layer (see com.pax.neptunelite.api.NeptuneLiteUser):
 * the navigation keys and bar of the terminal.
 */
package com.pax.dal;

import com.pax.dal.entity.ENavigationKey;

public interface ISys {

    boolean isNavigationKeyEnabled(ENavigationKey key);

    void enableNavigationKey(ENavigationKey key, boolean enable);

    void enableNavigationBar(boolean enable);

    void showNavigationBar(boolean show);

    boolean isNavigationBarVisible();
}

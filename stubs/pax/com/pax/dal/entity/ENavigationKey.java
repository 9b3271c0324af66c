/*
 * Stand-in for the PAX NeptuneLite device layer (see com.pax.neptunelite.api.NeptuneLiteUser).
 */
package com.pax.dal.entity;

public enum ENavigationKey {
    BACK,
    HOME,
    RECENT
}

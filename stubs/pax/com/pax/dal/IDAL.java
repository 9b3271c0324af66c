/*
 * Stand-in for the PAX NeptuneLite device layer, a device that is not here: see
 * com.pax.neptunelite.api.NeptuneLiteUser.
 */
package com.pax.dal;

public interface IDAL {

    ISys getSys();
}

package com.dh.platform.entities;

/**
 * An order the game asks to pay, as read from the game's pay JSON.
 */
public class DHPlatformPayInfo {

    /**
     * All values are strings, price and proNum included.
     */
    public String proId, price, proNum, proName, areaId, roleId, memo, currency;
}

package com.game.platform;

/**
 * The game's platform settings.
 */
public final class PlatformConfig {

    /** Currency of the game's prices, sent with every order and charge event. */
    public static final String currency = "USD";

    /**
     * No instances; the class only holds constants.
     */
    private PlatformConfig() {
    }
}

package ru.welsavia.channelone.tv1player.player;

import java.net.CookieManager;
import java.net.CookiePolicy;

/** Process-wide defaults of the player. */
public class DefaultValues {

    /** Installed as the default cookie handler by the player fragment; keeps every cookie. */
    public static final CookieManager DEFAULT_COOKIE_MANAGER =
            new CookieManager(null, CookiePolicy.ACCEPT_ALL);
}

package ru.welsavia.channelone.tv1player.util;

import ru.welsavia.channelone.tv1player.ValvoroSDK;

/** Facts about the device the SDK runs on. */
public class DeviceChecker {

    /** A tablet is a screen at least 600 dp wide in its smallest direction. */
    public static boolean isTablet() {
        return ValvoroSDK.getInstance().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}

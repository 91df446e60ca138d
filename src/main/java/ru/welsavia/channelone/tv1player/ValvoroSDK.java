package ru.welsavia.channelone.tv1player;

import android.app.Application;

/**
 * The application: holds the instance that the player code reaches through {@link #getInstance()}.
 */
public class ValvoroSDK extends Application {

    private static ValvoroSDK instance;

    public static ValvoroSDK getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}

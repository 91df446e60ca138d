package ru.welsavia.channelone.tv1player.player;

import android.app.Activity;
import android.content.res.Resources;

/** The system bars' sizes, from the platform's own dimensions. */
public class SystemUiBarSize {

    private final Resources resources;

    public SystemUiBarSize(Activity activity) {
        resources = activity.getResources();
    }

    /** In px; 0 when the platform names no navigation bar height. */
    public int getNavigationBarHeight() {
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}

/*
 * Saving writes bitrate, width and height together in one apply(). Reading checks only the bitrate
 * key and then rebuilds the quality from all three keys, using 0 for any key that is missing.
 */
package ru.welsavia.channelone.tv1player.util;

import android.content.Context;
import android.content.SharedPreferences;

import ru.welsavia.channelone.tv1player.ValvoroSDK;
import ru.welsavia.channelone.tv1player.entities.Quality;

/** The quality the viewer chose last, kept in the app's settings ("chp"). */
public class QualitySettingHelper {

    private static final String BITRATE = "quality_bitrate";
    private static final String WIDTH = "quality_width";
    private static final String HEIGHT = "quality_height";

    /** Null until a quality was saved. */
    public static Quality getSavedQuality() {
        SharedPreferences prefs = preferences();
        // The bitrate key alone marks that a quality was saved.
        if (!prefs.contains(BITRATE)) {
            return null;
        }
        return new Quality(prefs.getInt(BITRATE, 0), prefs.getInt(WIDTH, 0), prefs.getInt(HEIGHT, 0));
    }

    public static void saveDefaultQualityPreset(Quality quality) {
        // apply() writes to disk in the background, but a read right after it in the same process
        // already sees the new values.
        preferences().edit()
                .putInt(BITRATE, quality.getBitrate())
                .putInt(WIDTH, quality.getWidth())
                .putInt(HEIGHT, quality.getHeight())
                .apply();
    }

    private static SharedPreferences preferences() {
        return ValvoroSDK.getInstance().getSharedPreferences("chp", Context.MODE_PRIVATE);
    }
}

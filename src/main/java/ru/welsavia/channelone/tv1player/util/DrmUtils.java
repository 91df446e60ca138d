package ru.welsavia.channelone.tv1player.util;

import com.google.android.exoplayer2.drm.UnsupportedDrmException;

import java.util.UUID;

/** DRM scheme names to their system ids. */
public class DrmUtils {

    private static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

    /** Only "widevine" is known; any other scheme is unsupported. */
    public static UUID getDrmUuid(String scheme) throws UnsupportedDrmException {
        if ("widevine".equalsIgnoreCase(scheme)) {
            return WIDEVINE_UUID;
        }
        throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
    }
}

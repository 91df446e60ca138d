/*
 * Keeps one source's license settings and converts them on demand into the ExoPlayer
 * DrmConfiguration that a MediaItem carries.
 */
package ru.welsavia.channelone.tv1player.entities;

import com.google.android.exoplayer2.MediaItem;

import java.util.Map;
import java.util.UUID;

/** How to get a license for a protected stream: the DRM system, its server and request headers. */
public class DrmInfo {

    private final UUID uuid;
    private final String licenseUrl;
    private final Map<String, String> requestHeaders;
    private final boolean multiSession;

    public DrmInfo(UUID uuid, String licenseUrl, Map<String, String> requestHeaders,
            boolean multiSession) {
        this.uuid = uuid;
        this.licenseUrl = licenseUrl;
        this.requestHeaders = requestHeaders;
        this.multiSession = multiSession;
    }

    public MediaItem.DrmConfiguration toDrmConfiguration() {
        MediaItem.DrmConfiguration.Builder builder = new MediaItem.DrmConfiguration.Builder(uuid)
                .setLicenseUri(licenseUrl)
                .setMultiSession(multiSession);
        // A null map skips the setter and keeps the builder's default of no extra headers; a
        // non-null map is handed to it.
        if (requestHeaders != null) builder.setLicenseRequestHeaders(requestHeaders);
        return builder.build();
    }
}

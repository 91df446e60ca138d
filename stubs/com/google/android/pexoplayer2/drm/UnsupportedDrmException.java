// Stand-in for the video engine (pexoplayer2): decodes nothing, written from its callers. Thrown
// when a DRM scheme is not supported.
package com.google.android.pexoplayer2.drm;

public class UnsupportedDrmException extends Exception {

    public UnsupportedDrmException(String message) {
        super(message);
    }
}

// Stand-in for the video engine (pexoplayer2): decodes nothing, written from its callers. Timed
// metadata of a stream: the ID of one #EXT-X-DATERANGE tag.
package com.google.android.pexoplayer2.metadata;

public class Metadata {

    private final String mId;

    public Metadata(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}

package ru.welsavia.channelone.tv1player.util;

import java.io.Serializable;

/**
 * A saved place in a playlist window: the window index and the position in it, in ms. The empty
 * position (window -1) means "start from the beginning".
 */
public class PlaybackPosition implements Serializable {

    private final int windowIndex;
    private final long position;

    public PlaybackPosition(int windowIndex, long position) {
        this.windowIndex = windowIndex;
        this.position = position;
    }

    public static PlaybackPosition getEmptyPlaybackPosition() {
        return new PlaybackPosition(-1, 0);
    }

    public boolean isEmpty() {
        return windowIndex < 0;
    }

    public int getWindowIndex() {
        return windowIndex;
    }

    public long getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return "PlaybackPosition{windowIndex=" + windowIndex + ", position=" + position + "}";
    }
}

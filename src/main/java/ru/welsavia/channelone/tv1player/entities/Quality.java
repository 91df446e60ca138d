/*
 * The label shown in the quality dialog comes from toString, and equals with hashCode let a
 * deserialized copy match its original, as the dialog's indexOf needs.
 */
package ru.welsavia.channelone.tv1player.entities;

import java.io.Serializable;

/**
 * One video variant of a source: its bitrate (bits/s) and frame size. Two qualities are equal
 * when all three match.
 */
public class Quality implements Serializable {

    private final int bitrate;
    private final int width;
    private final int height;

    public Quality(int bitrate, int width, int height) {
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Quality)) return false;
        Quality q = (Quality) o;
        return bitrate == q.bitrate && width == q.width && height == q.height;
    }

    @Override
    public int hashCode() {
        // For 1, 2, 3 this gives (1*31+2)*31+3 = 1026; large bitrates overflow int, which only
        // wraps the hash.
        return (bitrate * 31 + width) * 31 + height;
    }

    @Override
    public String toString() {
        // 1080 gives "1080p"; with height 0, bitrate 2500000 gives "2500 kbps", the division
        // truncating.
        return height > 0 ? height + "p" : bitrate / 1000 + " kbps";
    }
}

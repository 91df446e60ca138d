package ru.welsavia.channelone.tv1player.entities;

/**
 * A subtitles track of a source: its language and name.
 */
public class Caption {

    private final String language;
    private final String name;

    public Caption(String language, String name) {
        this.language = language;
        this.name = name;
    }
}

package ru.welsavia.channelone.tv1player.entities;

/**
 * The last error of a VideoPlayer.
 */
public class ErrorPlayer {

    private final Exception exception;

    public ErrorPlayer(Exception exception) {
        this.exception = exception;
    }
}

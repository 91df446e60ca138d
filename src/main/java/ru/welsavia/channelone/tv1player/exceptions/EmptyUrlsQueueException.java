package ru.welsavia.channelone.tv1player.exceptions;

/** Thrown when every stream URL of a live stream has been tried. */
public class EmptyUrlsQueueException extends RuntimeException {

    public EmptyUrlsQueueException(String message) {
        super(message);
    }
}

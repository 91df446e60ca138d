package ru.welsavia.channelone.tv1player.exceptions;

/** An ad configuration fetch error, as reported to the statistics. */
public class AdConfigFetchException extends Exception {

    public AdConfigFetchException(String message) {
        super(message);
    }
}

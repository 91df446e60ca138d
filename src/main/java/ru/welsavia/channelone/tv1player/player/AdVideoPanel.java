package ru.welsavia.channelone.tv1player.player;

/**
 * The panel shown over an advert.
 */
public interface AdVideoPanel extends VideoPanel {
}

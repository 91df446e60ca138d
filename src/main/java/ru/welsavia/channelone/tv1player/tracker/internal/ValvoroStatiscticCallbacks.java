package ru.welsavia.channelone.tv1player.tracker.internal;

import ru.welsavia.channelone.tv1player.player.model.AdType;
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource;

/**
 * The statistics API the player reports to. Each event is sent to the URLs its EventsInfo list
 * holds; the heartbeats repeat until stopped.
 */
public interface ValvoroStatiscticCallbacks {

    /** A playback session starts: its data source gives the values of the URL templates. */
    void initComplete(PlayerDataSource dataSource);

    void firstPlayOrAd();

    void creativeRequest(AdType adType);

    void creativeStart(AdType adType);

    void creativeEnd(AdType adType);

    void creativeError(AdType adType, Throwable error);

    void creativeSkip(AdType adType);

    void advertClick(AdType adType);

    void adSlotComplete(AdType adType);

    void setAdState();

    void setPreparingState();

    void setMainContentState();

    void startHeartbeat();

    void stopHeartbeat();

    void startHeartbeatTns();

    void stopHeartbeatTns();

    void pauseEnd();

    void contentEnd();

    void mainContentError(Throwable error);

    void streamFail();

    void blackoutStart();
}

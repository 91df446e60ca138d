/*
 * Describes a playback controls view. The presenter drives its visibility, its loading indicator
 * and its play, pause, seek, stop and mute looks, and feeds it time and buffer figures; user input
 * comes back through the Actions given to setActionsListener.
 */
package ru.welsavia.channelone.tv1player.player;

/**
 * The controls panel that VideoPanelPresenter drives; its Actions go back to the presenter.
 */
public interface VideoPanel {

    void setActionsListener(Actions actionsListener);

    void show();

    void hide();

    void gone();

    boolean isVisible();

    void showEmptyState();

    void showLoading();

    void hideLoading();

    void showPlayState();

    void showPauseState();

    void showSeekState();

    void showStopState();

    void showMuteState(boolean isMute);

    void hideAdvertLabel();

    /**
     * Total time comes first, then current time, the reverse of VideoPlayer's
     * onTimeUpdate(position, duration).
     */
    void setTimeInfo(int totalTime, int currentTime);

    void setBufferInfo(int percent);

    interface Actions {

        void onPlayClick();

        void onPauseClick();

        void onStopClick();

        void onSeek(int position);

        void onQualityClick();

        void onNextClick();

        void onPreviousClick();

        void onStartInteractionWithPanel();

        void onStopInteractionWithPanel(boolean movedToOutOfBounds);

    }
}

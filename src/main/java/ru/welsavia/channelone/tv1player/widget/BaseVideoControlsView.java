package ru.welsavia.channelone.tv1player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import ru.welsavia.channelone.tv1player.player.VideoPanel;

/**
 * Base of the controls panels. The subclasses find their children in initialize(), which runs once
 * the panel is inflated, and show or hide them in the state methods; the panel itself stays
 * visible until gone(), so a touch on a hidden panel brings its controls back. Every touch on the
 * panel is reported to the actions listener as an interaction.
 */
public class BaseVideoControlsView extends RelativeLayout implements VideoPanel {

    protected VideoPanel.Actions mActionsListener;
    /** Set by hide(), cleared by any state that shows controls. */
    private boolean mHidden;

    public BaseVideoControlsView(Context context) {
        super(context);
    }

    public BaseVideoControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseVideoControlsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseVideoControlsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initialize();
    }

    protected void initialize() {
    }

    /**
     * A touch starts an interaction; its end (up or cancel) stops it, outside the panel's bounds
     * or not. The panel takes the whole gesture, whether a child handled it or not.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mActionsListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mActionsListener.onStartInteractionWithPanel();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mActionsListener.onStopInteractionWithPanel(event.getX() < 0 || event.getY() < 0
                            || event.getX() > getWidth() || event.getY() > getHeight());
                    break;
            }
        }
        super.dispatchTouchEvent(event);
        return true;
    }

    @Override
    public void setActionsListener(VideoPanel.Actions actionsListener) {
        mActionsListener = actionsListener;
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        mHidden = true;
    }

    @Override
    public void gone() {
        setVisibility(GONE);
    }

    /** Whether the panel is on screen with its controls shown. */
    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE && !mHidden;
    }

    @Override
    public void showEmptyState() {
        mHidden = false;
    }

    @Override
    public void showLoading() {
        mHidden = false;
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showPlayState() {
        mHidden = false;
    }

    @Override
    public void showPauseState() {
        mHidden = false;
    }

    @Override
    public void showSeekState() {
        mHidden = false;
    }

    @Override
    public void showStopState() {
        mHidden = false;
    }

    @Override
    public void showMuteState(boolean isMute) {
    }

    @Override
    public void hideAdvertLabel() {
    }

    @Override
    public void setTimeInfo(int duration, int position) {
    }

    @Override
    public void setBufferInfo(int percent) {
    }

    public void hideNextButton() {
    }

    public void hidePreviousButton() {
    }

    public void showNextButton() {
    }

    public void showPreviousButton() {
    }

    public void disable() {
    }

    public void enable() {
    }
}

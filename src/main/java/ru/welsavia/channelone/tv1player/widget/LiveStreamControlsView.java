/*
 * Drives a live-stream control overlay. Each state method (loading, seek, empty, play, pause) sets
 * the visibility of a spinner, the play and pause buttons and the control panel, and hide, disable
 * and enable act on all of them. When the layout has a preview list, it rests lowered by a
 * negative bottom margin. A 200 ms margin animation raises it when showListButton is touched or
 * playback pauses. Raising and lowering also report to the callback and switch the adapter's item
 * clicks. The notHideControls flag is set by a touch and cleared 400 ms after a raise, and while
 * it is set hide() does nothing.
 */
package ru.welsavia.channelone.tv1player.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.RecyclerView;

import ru.welsavia.channelone.tv1player.R;
import ru.welsavia.channelone.tv1player.util.Loggi;
import ru.welsavia.channelone.tv1player.videoPanel.PanelShowCallback;
import ru.welsavia.channelone.tv1player.videoPanel.VideoPanelAdapter;

public class LiveStreamControlsView extends BaseVideoControlsView {

    private ProgressBar mProgressBar;
    private ImageButton mPauseButton;
    private ImageButton mPlayButton;
    private ImageButton mQualityButton;
    private Button showListButton;
    private RecyclerView videoPreviewList;
    /**
     * Optional listener told when the preview list is raised or lowered; every call is
     * null-checked, so events before setCallback are dropped.
     */
    private PanelShowCallback callback;


    private View mControlPanel;
    /**
     * While true, hide() returns without touching any view; set on each touch of showListButton
     * and cleared by a delayed task in setVideoPanelFinalPosition.
     */
    private boolean notHideControls = false;

    public LiveStreamControlsView(Context context) {
        super(context);
    }

    public LiveStreamControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveStreamControlsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LiveStreamControlsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setCallback(PanelShowCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void initialize() {
        super.initialize();

        // Progress bar, play, pause, quality and panel are used without null checks, so the layout
        // must supply them, while the preview list is optional.
        mProgressBar = findViewById(R.id.progress_bar);
        mPlayButton = findViewById(R.id.play_button);
        mPauseButton = findViewById(R.id.pause_button);
        mControlPanel = findViewById(R.id.seek_bar_panel);

        mQualityButton = findViewById(R.id.qualityButton);
        videoPreviewList = findViewById(R.id.videoPreviewList);
        showListButton = findViewById(R.id.showListButton);

        mPlayButton.setOnClickListener(view -> mActionsListener.onPlayClick());

        mPauseButton.setOnClickListener(view -> mActionsListener.onPauseClick());

        mQualityButton.setOnClickListener(view -> mActionsListener.onQualityClick());

        // Starts with the spinner and buttons gone and the panel invisible; the list setup that
        // follows collapses the list and makes its items unclickable.
        showEmptyState();

        if (videoPreviewList != null) setVideoPreviewList();
    }

    private void setVideoPreviewList() {
        // The 30 dp bottom padding is added only when a preview list exists; applyDimension
        // converts dp to pixels by screen density, so at density 2.0 this is 60 px.
        mControlPanel.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));

        setVideoPanelStartPosition();
        showListButton.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                notHideControls = true;
                setVideoPanelFinalPosition();

                return true;
            }

            @Override
            public void onSwipeTop() {
                super.onSwipeTop();
                setVideoPanelFinalPosition();
            }
        });
    }

    /**
     * Animates bottomMargin from its current value to endMargin over 200 ms with a decelerating
     * curve, writing each frame into the same params object and calling requestLayout so the new
     * margin takes effect; params must be the view's own layout params.
     */
    private void animateBottomMargin(RelativeLayout.LayoutParams params, int endMargin, View view) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(params.bottomMargin, endMargin);

        valueAnimator.addUpdateListener(animation -> {
            params.bottomMargin = (Integer) animation.getAnimatedValue();
            view.requestLayout();
        });
        valueAnimator.setInterpolator(new LinearOutSlowInInterpolator());
        valueAnimator.setDuration(200);
        valueAnimator.start();
    }

    /**
     * Collapses the list: reports panelHided, shows the button that raises it again, turns off
     * item clicks when the adapter is a VideoPanelAdapter, and slides the list to a -84 dp bottom
     * margin, e.g. -252 px at density 3.0.
     */
    private void setVideoPanelStartPosition() {
        if (callback != null) callback.panelHided();
        showListButton.setVisibility(VISIBLE);
        if (videoPreviewList.getAdapter() instanceof VideoPanelAdapter) {
            ((VideoPanelAdapter) videoPreviewList.getAdapter()).setClickable(false);
        }
        animateBottomMargin((RelativeLayout.LayoutParams) videoPreviewList.getLayoutParams(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -84, getResources().getDisplayMetrics()), videoPreviewList);
    }

    /**
     * Expands the list: reports panelShowed, hides the raise button, turns on item clicks and
     * animates the bottom margin back to 0.
     */
    private void setVideoPanelFinalPosition() {
        if (callback != null) callback.panelShowed();
        showListButton.setVisibility(GONE);
        if (videoPreviewList.getAdapter() instanceof VideoPanelAdapter) {
            ((VideoPanelAdapter) videoPreviewList.getAdapter()).setClickable(true);
        }
        animateBottomMargin((RelativeLayout.LayoutParams) videoPreviewList.getLayoutParams(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()), videoPreviewList);
        // Handler() binds to the calling thread's looper; after 400 ms, past the 200 ms slide, the
        // flag is cleared so hide() works again.
        new Handler().postDelayed(() -> notHideControls = false, 400);
    }

    @Override
    public void showLoading() {
        super.showLoading();
        mProgressBar.setVisibility(VISIBLE);
        mPlayButton.setVisibility(GONE);
        mPauseButton.setVisibility(GONE);
        if (videoPreviewList != null) videoPreviewList.setVisibility(INVISIBLE);
        mControlPanel.setVisibility(INVISIBLE);
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        mProgressBar.setVisibility(GONE);
    }

    @Override
    public void showSeekState() {
        super.showSeekState();
        // Unlike showLoading, the seek state leaves the list and panel visibility as they were.
        mProgressBar.setVisibility(VISIBLE);
        mPlayButton.setVisibility(GONE);
        mPauseButton.setVisibility(GONE);
    }

    @Override
    public void showEmptyState() {
        super.showEmptyState();
        mProgressBar.setVisibility(GONE);
        mPlayButton.setVisibility(GONE);
        mPauseButton.setVisibility(GONE);
        if (videoPreviewList != null) videoPreviewList.setVisibility(INVISIBLE);
        mControlPanel.setVisibility(INVISIBLE);
    }

    @Override
    public void showPlayState() {
        super.showPlayState();
        mProgressBar.setVisibility(GONE);
        mPlayButton.setVisibility(GONE);
        mPauseButton.setVisibility(VISIBLE);
        if (videoPreviewList != null) videoPreviewList.setVisibility(VISIBLE);
        mControlPanel.setVisibility(VISIBLE);
    }

    @Override
    public void showPauseState() {
        super.showPauseState();
        mProgressBar.setVisibility(GONE);
        mPlayButton.setVisibility(VISIBLE);
        mPauseButton.setVisibility(GONE);
        // Pausing always raises the preview list, when there is one, and makes its items clickable.
        if (videoPreviewList != null) {
            videoPreviewList.setVisibility(VISIBLE);
            setVideoPanelFinalPosition();
        }
        mControlPanel.setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        // A pending raise blocks hiding entirely, including the base class's hide.
        if (!notHideControls) {
            super.hide();
            Loggi.d(LiveStreamControlsView.class.getSimpleName(), "hide");
            mProgressBar.setVisibility(INVISIBLE);
            mPlayButton.setVisibility(INVISIBLE);
            mPauseButton.setVisibility(INVISIBLE);
            if (videoPreviewList != null) {
                // The list is collapsed before it goes invisible, so the next play state shows it
                // lowered; this also reports panelHided to the callback.
                setVideoPanelStartPosition();
                videoPreviewList.setVisibility(INVISIBLE);
            }
            mControlPanel.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void disable() {
        super.disable();
        Loggi.d(LiveStreamControlsView.class.getSimpleName(), "disable");
        mProgressBar.setEnabled(false);
        mPlayButton.setEnabled(false);
        mPauseButton.setEnabled(false);
        if (videoPreviewList != null) videoPreviewList.setEnabled(false);
        mControlPanel.setEnabled(false);
    }

    @Override
    public void enable() {
        super.enable();
        Loggi.d(LiveStreamControlsView.class.getSimpleName(), "enable");
        mProgressBar.setEnabled(true);
        mPlayButton.setEnabled(true);
        mPauseButton.setEnabled(true);
        if (videoPreviewList != null) videoPreviewList.setEnabled(true);
        mControlPanel.setEnabled(true);
    }


}

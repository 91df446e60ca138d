/*
 * Drives an on-demand video control overlay. State methods show or hide a spinner, the play and
 * pause buttons and the seek-bar panel, and turn dragging of the seek bar on or off. setTimeInfo
 * and setBufferInfo feed playback position and buffered percent into the seek bar, whose change
 * listener redraws the time and duration texts. A drag sets mSeekBarTracking, which stops those
 * updates from moving the thumb, and the seek goes to mActionsListener only on release. The seek
 * panel, seek bar, next and previous buttons are null-checked and may be absent from the layout.
 */
package ru.welsavia.channelone.tv1player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.welsavia.channelone.tv1player.R;
import ru.welsavia.channelone.tv1player.util.TimeUtils;

public class VodVideoControlsView extends BaseVideoControlsView {

    private TextView mTimeText;
    private TextView mDurationText;
    private SeekBar mSeekBar;
    private ProgressBar mProgressBar;
    private ImageButton mPauseButton;
    private ImageButton mPlayButton;
    private ImageButton mQualityButton;
    private ImageButton mNextButton;
    private ImageButton mPreviousButton;

    private View mSeekBarPanel;
    /**
     * True between the start and stop of a user drag; while set, incoming position and buffer
     * updates are dropped.
     */
    private boolean mSeekBarTracking = false;

    public VodVideoControlsView(Context context){
        super(context);
    }

    public VodVideoControlsView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public VodVideoControlsView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    public VodVideoControlsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initialize(){
        super.initialize();

        mSeekBarPanel = findViewById(R.id.seek_bar_panel);

        mQualityButton = findViewById(R.id.qualityButton);
        mNextButton = findViewById(R.id.nextButton);
        mPreviousButton = findViewById(R.id.prevButton);

        mSeekBar = findViewById(R.id.seek_bar);
        mTimeText = findViewById(R.id.time_text);
        mDurationText = findViewById(R.id.duration_text);
        mProgressBar = findViewById(R.id.progress_bar);
        mPlayButton = findViewById(R.id.play_button);
        mPauseButton = findViewById(R.id.pause_button);

        // Progress bar, play, pause and quality buttons are used without null checks, so every
        // layout for this view must contain them.
        mPauseButton.setOnClickListener(view -> mActionsListener.onPauseClick());

        mPlayButton.setOnClickListener(view -> mActionsListener.onPlayClick());

        if (mSeekBar != null) {
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                    // Runs for both programmatic and user changes, so the texts follow the thumb
                    // while dragging as well as during playback.
                    mDurationText.setText(TimeUtils.getFormattedTime(seekBar.getMax()));
                    mTimeText.setText(TimeUtils.getFormattedTime(progress));

                    // A drag clears the buffered bar, and it stays empty until the first
                    // setBufferInfo after the drag ends.
                    if (fromUser) {
                        mSeekBar.setSecondaryProgress(0);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar){
                    mSeekBarTracking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar){
                    // Reports only the final thumb position, once per drag, then clears the flag
                    // so updates resume.
                    mActionsListener.onSeek(seekBar.getProgress());
                    mSeekBarTracking = false;
                }
            });
        }

        mQualityButton.setOnClickListener(view -> mActionsListener.onQualityClick());

        if (mNextButton != null) {
            mNextButton.setOnClickListener(view -> mActionsListener.onNextClick());
        }

        if (mPreviousButton != null) {
            mPreviousButton.setOnClickListener(view -> mActionsListener.onPreviousClick());
        }

        // Begins in the empty state with the seek panel invisible and the previous button gone.
        showEmptyState();
    }

    @Override
    public void hideNextButton(){
        super.hideNextButton();
        if (mNextButton != null) {
            mNextButton.setVisibility(GONE);
        }
    }

    @Override
    public void hidePreviousButton(){
        super.hidePreviousButton();
        if (mPreviousButton != null) {
            mPreviousButton.setVisibility(GONE);
        }
    }

    @Override
    public void showNextButton(){
        super.showNextButton();
        if (mNextButton != null) {
            mNextButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void showPreviousButton(){
        super.showPreviousButton();
        if (mPreviousButton != null) {
            mPreviousButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void showLoading(){
        super.showLoading();
        mProgressBar.setVisibility(VISIBLE);
        mPlayButton.setVisibility(GONE);
        mPauseButton.setVisibility(GONE);
        if (mSeekBarPanel != null) {
            mSeekBarPanel.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void hideLoading(){
        super.hideLoading();
        mProgressBar.setVisibility(GONE);
    }

    @Override
    public void showSeekState(){
        super.showSeekState();
        mProgressBar.setVisibility(VISIBLE);
        mPlayButton.setVisibility(GONE);
        mPauseButton.setVisibility(GONE);
        // Dragging is blocked while a seek is pending; showPlayState or showPauseState enables it
        // again.
        if (mSeekBar != null) {
            mSeekBar.setEnabled(false);
        }
    }

    @Override
    public void showEmptyState(){
        super.showEmptyState();
        // Only the previous button is hidden here; the next button keeps its visibility.
        if (mPreviousButton != null) {
            mPreviousButton.setVisibility(GONE);
        }
        mProgressBar.setVisibility(GONE);
        mPlayButton.setVisibility(GONE);
        mPauseButton.setVisibility(GONE);
        if (mSeekBarPanel != null) {
            mSeekBarPanel.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void showPlayState(){
        super.showPlayState();
        mProgressBar.setVisibility(GONE);
        mPlayButton.setVisibility(GONE);
        mPauseButton.setVisibility(VISIBLE);
        if (mSeekBarPanel != null) {
            mSeekBarPanel.setVisibility(VISIBLE);
        }
        if (mSeekBar != null) {
            mSeekBar.setEnabled(true);
        }
    }

    @Override
    public void showPauseState(){
        super.showPauseState();
        mProgressBar.setVisibility(GONE);
        mPlayButton.setVisibility(VISIBLE);
        mPauseButton.setVisibility(GONE);
        if (mSeekBarPanel != null) {
            mSeekBarPanel.setVisibility(VISIBLE);
        }
        if (mSeekBar != null) {
            mSeekBar.setEnabled(true);
        }
    }

    @Override
    public void setTimeInfo(int duration, int position){
        super.setTimeInfo(duration, position);
        if (!mSeekBarTracking) {
            if (mSeekBar != null) {
                // Max is set before progress because SeekBar clamps progress to the current max;
                // with an old max of 1000, setting progress 1500 first would stick at 1000.
                mSeekBar.setMax(duration);
                mSeekBar.setProgress(position);
            }
        }
    }

    @Override
    public void setBufferInfo(int percent){
        super.setBufferInfo(percent);
        if (!mSeekBarTracking) {
            if (mSeekBar != null) {
                // Scales percent by whatever max the last setTimeInfo left, using float math: 25
                // percent of a max of 120000 gives 30000, whereas integer 25 / 100 would give 0.
                mSeekBar.setSecondaryProgress((int) ((percent / 100f) * mSeekBar.getMax()));
            }
        }
    }

    @Override
    public void hide(){
        // Unlike LiveStreamControlsView, hiding here has no guard and always runs after the base
        // hide.
        super.hide();
        if (mSeekBarPanel != null) {
            mSeekBarPanel.setVisibility(INVISIBLE);
        }
        mProgressBar.setVisibility(INVISIBLE);
        mPlayButton.setVisibility(INVISIBLE);
        mPauseButton.setVisibility(INVISIBLE);
    }
}

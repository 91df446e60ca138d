/*
 * Adds one child, the advert label, to the base panel. initialize() looks it up after inflation,
 * so the layout must contain advert_label, and hideAdvertLabel hides it with GONE after the base
 * call.
 */
package ru.welsavia.channelone.tv1player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.welsavia.channelone.tv1player.R;
import ru.welsavia.channelone.tv1player.player.AdVideoPanel;

/**
 * The panel over an advert: an advert label and nothing to control.
 */
public class AdVideoControlsView extends BaseVideoControlsView implements AdVideoPanel {

    private View mAdvertLabel;

    public AdVideoControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize() {
        super.initialize();
        mAdvertLabel = findViewById(R.id.advert_label);
    }

    @Override
    public void hideAdvertLabel() {
        super.hideAdvertLabel();
        mAdvertLabel.setVisibility(GONE);
    }
}

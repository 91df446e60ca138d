// Stand-in for the video engine (pexoplayer2): decodes nothing, written from its callers. The view
// the video would be drawn in; it draws nothing.
package com.google.android.pexoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlayerView extends FrameLayout {

    public PlayerView(Context context) {
        super(context);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Nothing is drawn, so there is no controller to show and no picture to resize.
    public void setUseController(boolean useController) {
    }

    public void setResizeMode(int resizeMode) {
    }
}

/*
 * Subclasses override onSwipeTop. Every touch goes to the detector and onTouch returns the
 * detector's result, so the view consumes a gesture only when the detector does.
 */
package ru.welsavia.channelone.tv1player.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Passes touches to a GestureDetector and calls onSwipeTop for an upward fling.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector mGestureDetector;

    public OnSwipeTouchListener(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the rest of the gesture coming; without it onFling
                // would never fire.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling can arrive without its start event, and then it is not treated as a
                // swipe.
                if (e1 == null) return false;
                float dy = e2.getY() - e1.getY();
                // Upward movement lowers y, so dy and velocityY are negated. A fling from y=500 to
                // y=350 gives -dy=150, which is over 100, and it must also be more vertical than
                // horizontal.
                if (-dy > SWIPE_DISTANCE && -velocityY > SWIPE_VELOCITY
                        && Math.abs(dy) > Math.abs(e2.getX() - e1.getX())) {
                    onSwipeTop();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    public void onSwipeTop() {
    }
}

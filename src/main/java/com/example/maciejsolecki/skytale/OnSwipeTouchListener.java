/*
 * Turns raw touches on a view into four swipe callbacks. onTouch hands every event to one
 * GestureDetector. The detector's onFling picks the axis that moved most, rejects moves that are
 * too short or too slow, and calls the matching empty hook for a subclass to override.
 */
package com.example.maciejsolecki.skytale;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a fling on the view into one of four swipes; subclasses override the ones they use.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * This is the minimum distance along the winning axis, in pixels, between the first and last
     * event.
     */
    private static final int minDistance = 100;
    /**
     * This is the minimum fling speed along the winning axis, in pixels per second.
     */
    private static final int minVelocity = 100;
    private final GestureDetector detector;

    public OnSwipeTouchListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming ACTION_DOWN makes onTouch return true, so the view keeps receiving the
                // rest of the gesture. Without it, no fling would ever be detected.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Ties go to the vertical branch. For example, dx = -300 and dy = 50 is horizontal
                // and long enough, so it calls onSwipeLeft; dx = 80 on the same axis returns
                // false.
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (Math.abs(dx) < minDistance || Math.abs(velocityX) < minVelocity) return false;
                    if (dx > 0) onSwipeRight();
                    else onSwipeLeft();
                } else {
                    if (Math.abs(dy) < minDistance || Math.abs(velocityY) < minVelocity) return false;
                    // Screen y grows downward, so a positive dy calls onSwipeBottom.
                    if (dy > 0) onSwipeBottom();
                    else onSwipeTop();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    /**
     * The four hooks do nothing by default, so a subclass overrides only the directions it
     * handles.
     */
    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }
}

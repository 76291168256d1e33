package com.selrizo.demo.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DragFrameLayoutTest {
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private DragFrameLayout showWithChild(View child, boolean ignored) {
        DragFrameLayout layout = new DragFrameLayout(mActivity);
        DragFrameLayout.LayoutParams lp = new DragFrameLayout.LayoutParams(100, 100);
        lp.ignored = ignored;
        layout.addView(child, lp);
        mActivity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    /**
     * Presses at (50, 50), waits past the long-press threshold, then moves to (60, 60), which
     * starts the drag, and on to (80, 90).
     */
    private void longPressAndMove(DragFrameLayout layout) {
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(301));
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, 60, 60, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, 80, 90, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, 80, 90, 0));
    }

    @Test
    public void longPressDragsChildAndOffsetSurvivesReattach() {
        View child = new View(mActivity);
        child.setId(7);
        DragFrameLayout layout = showWithChild(child, false);

        longPressAndMove(layout);
        assertEquals(20, child.getLeft());
        assertEquals(30, child.getTop());

        // Detaching saves the offset; a new layout with a child of the same id gets it back.
        mActivity.setContentView(new View(mActivity));
        View again = new View(mActivity);
        again.setId(7);
        showWithChild(again, false);
        DragFrameLayout.LayoutParams lp = (DragFrameLayout.LayoutParams) again.getLayoutParams();
        assertEquals(20, lp.nowLeft);
        assertEquals(30, lp.nowTop);
        assertEquals(20, again.getLeft());
        assertEquals(30, again.getTop());
    }

    @Test
    public void ignoredChildIsNotDragged() {
        View child = new View(mActivity);
        DragFrameLayout layout = showWithChild(child, true);

        longPressAndMove(layout);
        assertEquals(0, child.getLeft());
        assertEquals(0, child.getTop());
    }
}

/*
 * Tests long-press dragging in DragFrameLayout by feeding hand-built MotionEvents to
 * dispatchTouchEvent under Robolectric. Each test shows one 100 by 100 child at the origin, starts
 * a drag with a press held past the long-press wait, and checks where the child's edges end up.
 * The offset is counted from the point where the drag started, not from the press, and it follows
 * whichever pointer is still down.
 */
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
        // ignored marks a child that the layout is expected not to drag.
        lp.ignored = ignored;
        layout.addView(child, lp);
        mActivity.setContentView(layout);
        // Runs the pending layout pass so the child sits at (0, 0) before any touch arrives.
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    /**
     * Presses at (50, 50), waits past the long-press threshold, then moves to (60, 60), which
     * starts the drag. Returns the down time.
     */
    private long startDrag(DragFrameLayout layout) {
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // The looper clock moves 301 ms, past the threshold, so the long press fires before the
        // move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(301));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 60, 60, 0));
        return down;
    }

    /**
     * Starts the drag, moves on to (80, 90) and lifts.
     */
    private void longPressAndMove(DragFrameLayout layout) {
        long down = startDrag(layout);
        long now = SystemClock.uptimeMillis();
        // The drag goes from (60, 60) to (80, 90), so the child moves by 20 and 30; counting from
        // the press at (50, 50) would give 30 and 40.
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
        // The offset comes back in the new child's layout params and is applied at layout, putting
        // it at (20, 30).
        assertEquals(20, lp.nowLeft);
        assertEquals(30, lp.nowTop);
        assertEquals(20, again.getLeft());
        assertEquals(30, again.getTop());
    }

    /** An event with pointer ids 0 and 1, or only id 1 when x0 is negative. */
    private static MotionEvent fingers(long down, int action, float x0, float x1) {
        // A negative x0 drops pointer 0. i + 2 − count gives ids 0 and 1 for two pointers, and id
        // 1 alone for one.
        int count = x0 < 0 ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i + 2 - count;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits at (x0, x0) and pointer 1 at (x1, x1).
            coords[i].x = coords[i].y = (count == 2 && i == 0) ? x0 : x1;
        }
        // The trailing arguments are metaState and buttonState 0, x and y precision 1, then
        // deviceId, edgeFlags, source and flags, all 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void secondFingerTakesOverAndCancelEndsTheDrag() {
        View child = new View(mActivity);
        DragFrameLayout layout = showWithChild(child, false);
        long down = startDrag(layout);
        // A second finger, pointer index 1 in the action, lands at (70, 70) while the first stays
        // at (60, 60).
        layout.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 70));
        // With no index shift the action names index 0, so the first finger lifts.
        layout.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP, 60, 70));
        layout.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, -1, 90));
        // Pointer 1 moved from 70 to 90 and the child moved 20, so the drag measures the second
        // finger from where it came down.
        assertEquals(20, child.getLeft());

        // A parent taking the gesture sends a cancel; a later press away from the child drags
        // nothing.
        layout.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_CANCEL, -1, 90));
        down = SystemClock.uptimeMillis();
        // This press lands outside the child, which now covers 20 to 120, and moves at once; the
        // child must stay at 20.
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 310, 310, 0));
        assertEquals(20, child.getLeft());
    }

    @Test
    public void ignoredChildIsNotDragged() {
        View child = new View(mActivity);
        DragFrameLayout layout = showWithChild(child, true);

        longPressAndMove(layout);
        // The same gesture as the first test, yet the ignored child stays at the origin.
        assertEquals(0, child.getLeft());
        assertEquals(0, child.getTop());
    }
}

/*
 * A FrameLayout whose children, unless their LayoutParams are marked ignored, can be moved by
 * holding and dragging them, with their positions kept through detach and reattach in
 * SharedPreferences. A child's position is its usual gravity-and-margin place plus the offsets
 * nowLeft/nowTop in its LayoutParams. onLayout applies those offsets, dispatchTouchEvent changes
 * them while dragging, and the attach and detach callbacks load and save them under keys built
 * from the view id. Touches pass to children normally until a move arrives more than
 * DRAG_THRESHOLD_TIME after the down while the finger is still on the child; the children then get
 * a cancel, and later moves shift the view.
 */
package com.selrizo.demo.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.selrizo.demo.R;

/**
 * 一个可以拖动并记录位置的框架布局
 */
public class DragFrameLayout extends FrameLayout {

    /**
     * Keys in this file are the view id followed by a suffix, so id 42 gives "42_top" and
     * "42_left". Children with no id all share the keys built from -1.
     */
    private static final String POSITIONS_SP_NAME = "Dfl_Positions";
    private static final String POSITIONS_SP_KEY_TOP = "_top";
    private static final String POSITIONS_SP_KEY_LEFT = "_left";

    //长按激活的触觉反馈震动时长
    private static final int VIBRATE_MILLIS = 100;

    //长按激活的触觉反馈震动强度, 1~255
    private static final int VIBRATE_AMPLITUDE = 200;

    //多少ms判定为长按，用于进行拖动操作
    private static final int DRAG_THRESHOLD_TIME = 300;

    /**
     * Set on long-press activation and cleared on UP or CANCEL; while it is true, moves shift
     * mTouchedView instead of going to the children.
     */
    private boolean mDragging = false;
    /**
     * The draggable child under the down point, or null when there is none or the finger has left
     * it before activation.
     */
    private View mTouchedView;
    private int mTouchPointerId;
    /**
     * The last position of the tracked pointer, from which each move's delta is measured.
     */
    private float mLastX;
    private float mLastY;
    /**
     * Uptime of the down event, compared with DRAG_THRESHOLD_TIME on later moves.
     */
    private long mDownTime;

    public DragFrameLayout(Context context) {
        this(context, null);
    }

    public DragFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Places children the way FrameLayout does, so that the stored offsets can then be added
        // for each non-ignored child.
        final int count = getChildCount();

        final int parentLeft = getPaddingLeft();
        final int parentRight = right - left - getPaddingRight();

        final int parentTop = getPaddingTop();
        final int parentBottom = bottom - top - getPaddingBottom();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();

                final int width = child.getMeasuredWidth();
                final int height = child.getMeasuredHeight();

                int childLeft = parentLeft;
                int childTop = parentTop;

                int gravity = lp.gravity;
                // -1 means no gravity was given, which falls back to top-start as in FrameLayout.
                if (gravity == -1) {
                    gravity = Gravity.TOP | Gravity.START;
                }

                final int layoutDirection = getLayoutDirection();
                // START and END become LEFT and RIGHT for the current layout direction, so in RTL
                // a START child is placed on the right.
                final int absoluteGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);
                final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

                switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.CENTER_HORIZONTAL:
                        // For example, with a content width of 1000, a child width of 200 and no
                        // margins, childLeft = parentLeft + 400.
                        childLeft = parentLeft + (parentRight - parentLeft - width) / 2 +
                                lp.leftMargin - lp.rightMargin;
                        break;
                    case Gravity.RIGHT:
                        childLeft = parentRight - width - lp.rightMargin;
                        break;
                    case Gravity.LEFT:
                    default:
                        childLeft = parentLeft + lp.leftMargin;
                }

                switch (verticalGravity) {
                    case Gravity.CENTER_VERTICAL:
                        childTop = parentTop + (parentBottom - parentTop - height) / 2 +
                                lp.topMargin - lp.bottomMargin;
                        break;
                    case Gravity.BOTTOM:
                        childTop = parentBottom - height - lp.bottomMargin;
                        break;
                    case Gravity.TOP:
                    default:
                        childTop = parentTop + lp.topMargin;
                }

                // Ignored children sit where FrameLayout would put them; others are shifted, so
                // with top-left gravity, padding 0, leftMargin 10 and nowLeft 50, the left edge
                // lands at 60.
                if (lp.ignored) {
                    child.layout(childLeft, childTop,
                            childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
                } else {
                    child.layout(childLeft + lp.nowLeft, childTop + lp.nowTop,
                            childLeft + lp.nowLeft + child.getMeasuredWidth(), childTop + lp.nowTop + child.getMeasuredHeight());
                }
            }
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Makes every child carry this class's LayoutParams, since onLayout, the persistence
        // methods and the touch handling all cast to it.
        super.addView(child, index, params == null ? generateDefaultLayoutParams() : generateLayoutParams(params));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only visible, non-ignored children are saved; apply() writes the file in the background.
        final SharedPreferences.Editor editor = getContext().getSharedPreferences(POSITIONS_SP_NAME, Context.MODE_PRIVATE).edit();
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            if (view.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) view.getLayoutParams();
                if (!lp.ignored) {
                    editor.putInt(view.getId() + POSITIONS_SP_KEY_TOP, lp.nowTop);
                    editor.putInt(view.getId() + POSITIONS_SP_KEY_LEFT, lp.nowLeft);
                }
            }
        }
        editor.apply();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final SharedPreferences sp = getContext().getSharedPreferences(POSITIONS_SP_NAME, Context.MODE_PRIVATE);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            if (view.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) view.getLayoutParams();
                if (!lp.ignored) {
                    // Saved values replace the offsets from XML percentages; when no value is
                    // saved, the current offset is kept.
                    lp.nowTop = sp.getInt(view.getId() + POSITIONS_SP_KEY_TOP, lp.nowTop);
                    lp.nowLeft = sp.getInt(view.getId() + POSITIONS_SP_KEY_LEFT, lp.nowLeft);
                }
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Built from width and height only, so ignored is false and the child is draggable, unlike
        // XML children, whose ignored defaults to true.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Any other params have their size, and margins if present, copied into a new instance
        // with zero offsets and no drag target.
        return p instanceof LayoutParams
                ? (LayoutParams) p
                : (p instanceof MarginLayoutParams
                        ? new LayoutParams((MarginLayoutParams) p)
                        : new LayoutParams(p));
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int count;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the first pointer of the gesture is tracked from here on.
                mTouchPointerId = ev.getPointerId(0);
                int pointerIndex = ev.findPointerIndex(mTouchPointerId);
                final float downX = ev.getX(pointerIndex);
                final float downY = ev.getY(pointerIndex);
                count = getChildCount();
                // Children are tested in index order, so when several overlap the point, the
                // lowest-index non-ignored one is chosen; edges count as inside.
                for (int i = 0; i < count; i++) {
                    View v = getChildAt(i);
                    if (v.getLeft() <= downX && v.getRight() >= downX && v.getTop() <= downY && v.getBottom() >= downY) {
                        final LayoutParams lp = (LayoutParams) v.getLayoutParams();
                        if (lp.ignored) {
                            continue;
                        }
                        // With a dragTarget set on a ViewGroup child, the press must also fall on
                        // that descendant. The point is moved into the child's coordinates by
                        // subtracting its left and top, and the target's bounds are read as
                        // relative to the child.
                        if (lp.dragTargetId != -1 && v instanceof ViewGroup) {
                            final View dragTarget = v.findViewById(lp.dragTargetId);
                            if (!(dragTarget.getLeft() <= downX - v.getLeft() && dragTarget.getRight() >= downX - v.getLeft()
                                    && dragTarget.getTop() <= downY - v.getTop() && dragTarget.getBottom() >= downY - v.getTop())) {
                                continue;
                            }
                        }
                        mTouchedView = v;
                        mDownTime = SystemClock.uptimeMillis();
                        // The down still reaches the children so they can react to taps; returning
                        // true makes this layout receive the rest of the gesture.
                        super.dispatchTouchEvent(ev);
                        return true;
                    }
                }
                return super.dispatchTouchEvent(ev);
            case MotionEvent.ACTION_POINTER_UP:
                // When the tracked finger lifts, another finger still down takes over the drag.
                if (ev.getPointerId(ev.getActionIndex()) == mTouchPointerId) {
                    // Whichever of index 0 or 1 was not lifted becomes the tracked pointer, and
                    // mLastX/mLastY are reset to its position so the next move does not jump.
                    final int newIndex = ev.getActionIndex() == 0 ? 1 : 0;
                    mTouchPointerId = ev.getPointerId(newIndex);
                    mLastX = ev.getX(newIndex);
                    mLastY = ev.getY(newIndex);
                }
                return super.dispatchTouchEvent(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchedView = null;
                mDragging = false;
                return super.dispatchTouchEvent(ev);
            case MotionEvent.ACTION_MOVE:
                if (mTouchedView != null) {
                    final int movePointerIndex = ev.findPointerIndex(mTouchPointerId);
                    final float ex = ev.getX(movePointerIndex);
                    final float ey = ev.getY(movePointerIndex);
                    // Before activation, a move that leaves the child drops it, and the gesture
                    // then goes to the children as usual.
                    if (!mDragging) {
                        if (!(mTouchedView.getLeft() <= ex && mTouchedView.getRight() >= ex
                                && mTouchedView.getTop() <= ey && mTouchedView.getBottom() >= ey)) {
                            mTouchedView = null;
                            break;
                        }
                        // The hold time is checked only when a move arrives, so activation happens
                        // on the first move after more than 300 ms.
                        if (SystemClock.uptimeMillis() - mDownTime > DRAG_THRESHOLD_TIME) {
                            //响应长按的触觉反馈
                            final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                            final VibrationEffect effect = VibrationEffect.createOneShot(VIBRATE_MILLIS, VIBRATE_AMPLITUDE);
                            vibrator.vibrate(effect);
                            mDragging = true;
                            mLastX = ex;
                            mLastY = ey;
                            // The children have been receiving this gesture; the cancel ends it
                            // for them, so a pressed child does not act on the later release. This
                            // move itself goes to no child.
                            sendCancelEvent(ev);
                            return true;
                        }
                        break;
                    }
                    // Deltas are cut to ints on each move, and mLastX/mLastY keep the exact value,
                    // so the fraction is lost. For example, moving from 100.0 to 103.7 gives dx =
                    // 3, and the next delta is measured from 103.7.
                    final int dx = (int) (ex - mLastX);
                    final int dy = (int) (ey - mLastY);
                    mLastX = ex;
                    mLastY = ey;
                    // The view moves at once without a layout pass; the matching change to its
                    // offsets keeps the next onLayout at the same place.
                    ViewCompat.offsetLeftAndRight(mTouchedView, dx);
                    ViewCompat.offsetTopAndBottom(mTouchedView, dy);
                    final LayoutParams lp = (LayoutParams) mTouchedView.getLayoutParams();
                    // nowLeft/nowTop are offsets from the gravity position used in onLayout
                    lp.nowLeft += dx;
                    lp.nowTop += dy;
                    return true;
                }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The cancel is placed at the event's first-pointer position and sent through FrameLayout's
     * dispatch, bypassing this class's override, so mTouchedView and mDragging are not cleared.
     * The event is recycled after use.
     */
    protected void sendCancelEvent(MotionEvent event) {
        final long now = SystemClock.uptimeMillis();
        final MotionEvent cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, event.getX(), event.getY(), 0);
        cancelEvent.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        super.dispatchTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }

    /**
     * ignored leaves a child out of dragging, offsets and persistence; nowTop and nowLeft are
     * pixel offsets from the gravity position; dragTargetId names a descendant that must be
     * pressed to start a drag, with -1 meaning any point on the child.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        public boolean ignored;
        public int nowTop;
        public int nowLeft;
        public int dragTargetId = -1;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
            TypedArray ta = c.obtainStyledAttributes(attrs, R.styleable.DragFrameLayout_Layout);
            // Percentages are fractions of the whole display, not of the parent, so pct_left 0.25
            // on a display 1080 pixels wide gives nowLeft = 270.
            nowTop = (int) (ta.getFloat(R.styleable.DragFrameLayout_Layout_pct_top, 0) * displayMetrics.heightPixels);
            nowLeft = (int) (ta.getFloat(R.styleable.DragFrameLayout_Layout_pct_left, 0) * displayMetrics.widthPixels);
            // Children declared in XML stay undraggable unless ignored is set to false.
            ignored = ta.getBoolean(R.styleable.DragFrameLayout_Layout_ignored, true);
            dragTargetId = ta.getResourceId(R.styleable.DragFrameLayout_Layout_dragTarget, -1);
            ta.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams layoutParams) {
            super(layoutParams);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams lp) {
            super(lp);
        }
    }
}

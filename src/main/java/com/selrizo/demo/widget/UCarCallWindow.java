/*
 * Shows an overlay window with the caller's name or number, the call state or elapsed time, and
 * accept and end buttons, all driven by call-state updates passed to update. Each update fills the
 * text, sizes the buttons from the screen width, measures the view, and then adds the window or
 * moves the one already shown. A self-reposting runnable on the shared handler refreshes the
 * elapsed time once a second while a call is active. Button clicks are not handled here but are
 * sent as messages to that same handler, and hide stops the timer and removes the window.
 */
package com.selrizo.demo.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ucar.vehiclesdk.UCarCommon;
import com.selrizo.demo.R;

import java.util.concurrent.TimeUnit;

/**
 * Floating overlay window showing the current call state, added through WindowManager.
 */
public class UCarCallWindow implements View.OnClickListener {
    /**
     * Divisor, not a percentage: the screen width divided by 20 gives a button side of 5% of the
     * width.
     */
    private static final int ACTION_ICON_WIDTH_PERCENT_BY_WIDTH = 20;

    private static final int SECOND_IN_MILLISECONDS = 1000;
    private static final int HOUR_IN_SECONDS = (int) TimeUnit.HOURS.toSeconds(1);
    private static final int MINUTE_IN_SECONDS = (int) TimeUnit.MINUTES.toSeconds(1);

    private Context mContext;
    private Handler mHandler;

    private View mView;
    private ViewGroup mContainer;
    private TextView mCallUserInfo;
    private TextView mCallState;
    private ImageButton mAcceptCall;
    private ImageButton mEndCall;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;

    /**
     * Kept from the latest update so a click on the container can send it in arg1.
     */
    private int mInCallAppId;
    /**
     * Uptime at which the latest ACTIVE update arrived; the ticker counts from here.
     */
    private long mStartTime;
    /**
     * Connected seconds reported with the latest ACTIVE update; the ticker adds the seconds since
     * mStartTime.
     */
    private int mBaseConnectedTime;

    /**
     * Reposts itself each second until a removeCallbacks call stops it.
     */
    private final Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            // Example: a base of 60 and 2500 ms since mStartTime gives 60 + 2 = 62 seconds,
            // because integer division drops the partial second.
            long duration = mBaseConnectedTime +
                    (SystemClock.uptimeMillis() - mStartTime) / SECOND_IN_MILLISECONDS;
            updateDuration(duration);
            mHandler.postDelayed(this, SECOND_IN_MILLISECONDS);
        }
    };

    /**
     * Creates the call window; click events are sent to the given handler.
     */
    public UCarCallWindow(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;

        mView = LayoutInflater.from(mContext)
                .inflate(R.layout.layout_ucar_in_call, null);
        mContainer = mView.findViewById(R.id.cstl_call_container);
        mCallUserInfo = mView.findViewById(R.id.tv_call_user_info);
        mCallState = mView.findViewById(R.id.tv_call_state_desc);
        mAcceptCall = mView.findViewById(R.id.ib_call_accept);
        mEndCall = mView.findViewById(R.id.ib_call_end);

        mView.setOnClickListener(this);
        mAcceptCall.setOnClickListener(this);
        mEndCall.setOnClickListener(this);

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void onClick(View v) {
        // Each click case fills one message with its own what code and sends it to the handler
        // passed in.
        Message msg = mHandler.obtainMessage();
        switch (v.getId()) {
            // Only this case adds arg1, the in-call app id from the latest update.
            case R.id.cv_call_container:
                msg.what = 108;
                msg.arg1 = mInCallAppId;
                mHandler.sendMessage(msg);
                break;
            case R.id.ib_call_accept:
                msg.what = 109;
                mHandler.sendMessage(msg);
                break;
            case R.id.ib_call_end:
                msg.what = 110;
                mHandler.sendMessage(msg);
                break;
        }
    }

    /**
     * Update view information.
     *
     * @param callInfo current call information
     */
    public void update(UCarCommon.CallInfo callInfo) {
        // Stored before the state switch, so it is kept even when UNKNOWN_STATE or IDLE return
        // early.
        mInCallAppId = callInfo.getInCallAppId();
        switch (callInfo.getCallState()) {
            case UNKNOWN_STATE:
                // The window is left as it is, without relayout.
                return;
            case IDLE:
                hide();
                return;
            case INCOMING:
                updateNameAndPhone(callInfo);
                // Stops any running ticker so it cannot overwrite the incoming-call text.
                mHandler.removeCallbacks(mUpdateTime);
                mCallState.setText(R.string.call_incoming);

                mAcceptCall.setVisibility(View.VISIBLE);
                break;
            case DIALING:
                updateNameAndPhone(callInfo);
                mCallState.setText(R.string.call_outgoing);

                mAcceptCall.setVisibility(View.GONE);
                break;
            case ALERTING:
                updateNameAndPhone(callInfo);
                mCallState.setText(R.string.call_alerting);

                mAcceptCall.setVisibility(View.GONE);
                break;
            case ACTIVE:
                updateNameAndPhone(callInfo);

                // Each ACTIVE update restarts counting from the reported connected time rather
                // than continuing the old count.
                mStartTime = SystemClock.uptimeMillis();
                mBaseConnectedTime = callInfo.getConnectedTime();
                updateDuration(mBaseConnectedTime);

                mAcceptCall.setVisibility(View.GONE);
                // Removing first keeps repeated ACTIVE updates from stacking several tickers that
                // each post every second.
                mHandler.removeCallbacks(mUpdateTime);
                mHandler.postDelayed(mUpdateTime, SECOND_IN_MILLISECONDS);
                break;
            case HOLDING:
                updateNameAndPhone(callInfo);
                mCallState.setText(R.string.call_holding);

                mHandler.removeCallbacks(mUpdateTime);
                mAcceptCall.setVisibility(View.GONE);
                break;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        // Example: a width of 1080 px gives iconWidth 54, largeSpace 27 and smallSpace 13, because
        // the integer division rounds down.
        int iconWidth = displayMetrics.widthPixels / ACTION_ICON_WIDTH_PERCENT_BY_WIDTH;
        int largeSpace = iconWidth / 2;
        int smallSpace = largeSpace / 2;

        ViewGroup.MarginLayoutParams acceptParams = (ViewGroup.MarginLayoutParams) mAcceptCall.getLayoutParams();
        acceptParams.width = iconWidth;
        acceptParams.height = iconWidth;
        ViewGroup.MarginLayoutParams endParams = (ViewGroup.MarginLayoutParams) mEndCall.getLayoutParams();
        endParams.width = iconWidth;
        endParams.height = iconWidth;
        // With both buttons showing, the large gap sits left of accept and the small gaps sit
        // between the buttons. With accept hidden, the large gap moves to the left of end.
        if (mAcceptCall.getVisibility() == View.VISIBLE) {
            acceptParams.leftMargin = largeSpace;
            acceptParams.rightMargin = smallSpace;
            endParams.leftMargin = smallSpace;
        } else {
            endParams.leftMargin = largeSpace;
        }
        mContainer.setPadding(smallSpace, smallSpace, smallSpace, smallSpace);
        mAcceptCall.setPadding(smallSpace, smallSpace, smallSpace, smallSpace);
        mEndCall.setPadding(smallSpace, smallSpace, smallSpace, smallSpace);

        // Layout
        mView.measure(
                View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels,
                        View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels,
                        View.MeasureSpec.AT_MOST));

        // The layout params are built on the first update only and are reused afterwards, so that
        // only the position changes.
        if (mWindowParams == null) {
            mWindowParams = new WindowManager.LayoutParams();
            mWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            mWindowParams.format = PixelFormat.RGBA_8888;
            // The overlay does not take focus, so key input stays with the window below it.
            mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mWindowParams.gravity = Gravity.TOP | Gravity.START;
            mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        // Centers the window horizontally. Example: a screen 1080 wide and a view 600 wide give x
        // = 540 - 300 = 240.
        mWindowParams.x = displayMetrics.widthPixels / 2 - mView.getMeasuredWidth() / 2;
        mWindowParams.y = mContext.getResources()
                .getDimensionPixelSize(R.dimen.tab_item_padding);

        // A view with no parent is not attached yet and must be added. An attached view is only
        // updated, because adding it a second time would fail.
        if (mView.getParent() == null) {
            mWindowManager.addView(mView, mWindowParams);
        } else {
            mWindowManager.updateViewLayout(mView, mWindowParams);
        }
    }

    /**
     * Picks what to show. If both fields are empty it shows the unknown string. If only one is set
     * it shows that one. If they are equal it shows the number once. Otherwise it shows both
     * through the format string.
     */
    private void updateNameAndPhone(UCarCommon.CallInfo callInfo) {
        if (TextUtils.isEmpty(callInfo.getName()) &&
                TextUtils.isEmpty(callInfo.getNumber())) {
            mCallUserInfo.setText(R.string.unknown);
        } else if (TextUtils.isEmpty(callInfo.getNumber())) {
            mCallUserInfo.setText(callInfo.getName());
        } else if (TextUtils.isEmpty(callInfo.getName())) {
            mCallUserInfo.setText(callInfo.getNumber());
        } else if (TextUtils.equals(callInfo.getName(), callInfo.getNumber())) {
            mCallUserInfo.setText(callInfo.getNumber());
        } else {
            mCallUserInfo.setText(String.format(
                    mContext.getString(R.string.call_name_and_phone_number),
                    callInfo.getName(), callInfo.getNumber()));
        }
    }

    /**
     * duration is in seconds.
     */
    private void updateDuration(long duration) {
        // Show hours only once the call lasts an hour or longer
        if (duration >= HOUR_IN_SECONDS) {
            mCallState.setText(String.format(
                    mContext.getString(R.string.call_active_format_hour_minute_second),
                    duration / HOUR_IN_SECONDS, (duration % HOUR_IN_SECONDS) / MINUTE_IN_SECONDS,
                    duration % MINUTE_IN_SECONDS));
        } else {
            // Below one hour, taking duration modulo one hour leaves it unchanged. Example: 125
            // seconds gives 2 minutes and 5 seconds, and 3725 seconds in the branch above gives 1
            // hour, 2 minutes and 5 seconds.
            mCallState.setText(String.format(
                    mContext.getString(R.string.call_active_format_minute_second),
                    (duration % HOUR_IN_SECONDS) / MINUTE_IN_SECONDS,
                    duration % MINUTE_IN_SECONDS));
        }
    }

    /**
     * Hide view from window.
     */
    public void hide() {
        // The ticker is stopped even if the window is not attached. Otherwise it would keep
        // reposting itself on the handler.
        mHandler.removeCallbacks(mUpdateTime);
        if (mView.getParent() != null) {
            mWindowManager.removeView(mView);
        }
    }
}

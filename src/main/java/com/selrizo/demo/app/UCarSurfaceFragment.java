/*
 * Hosts the SurfaceView into which the UCar SDK renders a cast, and links the fragment and surface
 * lifecycles to SDK calls. The surface is sized to the expected display size; casting starts from
 * onResume or surfaceChanged once the surface is valid, and pauses when the surface is invalid or
 * destroyed. A splash view covers the surface until the SDK's start callback fades it out, unless
 * the cast is in normal mode, where it is hidden right away. onPause pauses the remote app unless
 * closeByRemote was called first.
 */
package com.selrizo.demo.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ucar.vehiclesdk.UCarAdapter;
import com.selrizo.demo.R;

/**
 * Surface Fragment
 * <p>this component contains a {@link SurfaceView} to receive and render the UCar
 * application streams. It passes the surface states to the UCar SDK.</p>
 */
public class UCarSurfaceFragment extends Fragment {

    private static final String TAG = "UCarSurfaceFragment";

    /**
     * Duration (in milliseconds) of the fade-out animation for the splash view.
     */
    private static final int ANIMATION_DURATION = 150;

    private SurfaceView mSurfaceView;

    /**
     * Splash cover shown until the first frame arrives; package-private, unlike the other views.
     */
    View mSplashView;

    private int mExpectedDisplayWidth;
    private int mExpectedDisplayHeight;

    private String mDeviceId;
    private int mAppId;

    private boolean mIsWorkInNormalCast;

    /**
     * Set by closeByRemote and never cleared, so once set, onPause never pauses the app on this
     * instance again.
     */
    private boolean mDestroyByRemote = false;

    /**
     * Width and height are stored for onCreateView and the cast. Once a view exists, the new size,
     * layout and audio focus are applied straight away.
     */
    public void setParams(String deviceId, int appId, int width, int height, boolean isWorkInNormalCast) {
        mDeviceId = deviceId;
        mAppId = appId;
        mIsWorkInNormalCast = isWorkInNormalCast;
        mExpectedDisplayWidth = width;
        mExpectedDisplayHeight = height;
        if (getView() != null) {
            // mSurfaceView is set whenever getView is non-null, since both come from onCreateView.
            resetSurfaceContainerSize(mSurfaceView);
            UCarAdapter.getInstance().allowGainAudioFocus();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ucar_surface, container, false);
        mSplashView = rootView.findViewById(R.id.fl_splash_container);
        mSurfaceView = rootView.findViewById(R.id.surface_view);
        mSurfaceView.getHolder().addCallback(mSurfaceHolderCallback);
        resetSurfaceContainerSize(mSurfaceView);
        UCarAdapter.getInstance().allowGainAudioFocus();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // startCast does nothing if the surface is not yet valid; surfaceChanged will start it
        // once the surface exists.
        startCast(mSurfaceView.getHolder());
        UCarAdapter.getInstance().resumeApp(mDeviceId, mAppId);
        UCarAdapter.getInstance().allowGainAudioFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A remote close already ended the app, so only a local pause is sent to the SDK.
        if (!mDestroyByRemote) {
            UCarAdapter.getInstance().pauseApp(mDeviceId, mAppId);
        }
    }

    private void resetSurfaceContainerSize(View container) {
        // The cast assumes the SurfaceView sits in a FrameLayout; any other parent's layout params
        // would throw here.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        layoutParams.width = mExpectedDisplayWidth;
        layoutParams.height = mExpectedDisplayHeight;
        layoutParams.gravity = Gravity.CENTER;
        container.setLayoutParams(layoutParams);
        // Normal cast hides the splash at once; otherwise it stays until startCast's callback
        // fades it.
        if (mIsWorkInNormalCast) {
            mSplashView.setVisibility(View.GONE);
        }
    }

    private boolean startCast(SurfaceHolder surfaceHolder) {
        // Checking null and isValid avoids handing the SDK a surface that cannot be drawn to;
        // false tells surfaceChanged to pause instead.
        if (surfaceHolder == null || surfaceHolder.getSurface() == null || !surfaceHolder.getSurface().isValid()) {
            return false;
        }
        UCarAdapter.getInstance().startCast(surfaceHolder.getSurface(), mExpectedDisplayWidth, mExpectedDisplayHeight, () -> {
            if (!mIsWorkInNormalCast) {
                // post moves the fade onto the view's UI thread, so the SDK callback may run on
                // any thread.
                mSurfaceView.post(() -> mSplashView.animate()
                        .alpha(0.0f)
                        .setDuration(ANIMATION_DURATION)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Hiding and then restoring full alpha leaves the splash opaque
                                // for the next time it is shown.
                                mSplashView.setVisibility(View.GONE);
                                mSplashView.setAlpha(1.0f);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // A cancelled fade is treated like a finished one, so the splash
                                // never stays half-transparent.
                                mSplashView.setVisibility(View.GONE);
                                mSplashView.setAlpha(1.0f);
                            }
                        }).start());
            }
        });
        return true;
    }

    private final SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated");
            // Makes the surface buffer follow the layout size set by resetSurfaceContainerSize.
            holder.setSizeFromLayout();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i(TAG, "surfaceChanged, width:" + width + ",height:" + height);
            // Each size change starts the cast again with the current surface; an invalid surface
            // pauses it instead.
            if (!startCast(holder)) {
                Log.i(TAG, "SurfaceHolder or Surface is null or invalid");
                UCarAdapter.getInstance().pauseCast();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed");
            // The surface is about to go away, so rendering into it is paused.
            UCarAdapter.getInstance().pauseCast();
        }
    };

    /**
     * Must be called before onPause for the pause call to be skipped.
     */
    public void closeByRemote() {
        mDestroyByRemote = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the callback stops surface events from reaching this fragment once it is
        // destroyed.
        mSurfaceView.getHolder().removeCallback(mSurfaceHolderCallback);
    }
}

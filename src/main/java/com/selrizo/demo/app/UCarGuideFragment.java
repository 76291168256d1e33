/*
 * Shows the pairing screen, with the device name and a pin code, and sends user actions outward.
 * setParams must be called before onCreateView, because the exit button's handler reads mHandler
 * when it is tapped. The exit button sends an empty message with what = 107 to that handler, and a
 * tap on the title is forwarded to the optional click listener. updateUI fills in the pin code and
 * device name and works only after onCreateView has found those views.
 */
package com.selrizo.demo.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selrizo.demo.R;
import com.selrizo.demo.widget.UCarPinCodeView;

public class UCarGuideFragment extends Fragment {
    private static final String TAG = "UCarGuideFragment";

    private TextView mDeviceName;

    private Handler mHandler;

    private UCarPinCodeView mPinCodeView;

    private View.OnClickListener mListener;

    public void setParams(Handler handler, View.OnClickListener listener) {
        mHandler = handler;
        mListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ucar_guide, container, false);
        // The lambda reads mHandler only on click, so a handler set later still applies, but a tap
        // with no handler ever set would fail.
        rootView.findViewById(R.id.tv_exit).setOnClickListener(view -> mHandler.sendEmptyMessage(107));
        mDeviceName = rootView.findViewById(R.id.tv_device_name);
        mPinCodeView = rootView.findViewById(R.id.upc_pin_code);
        TextView sdkVersion = rootView.findViewById(R.id.tv_sdk_version);
        sdkVersion.setText("v1.5.1-202307102121-6b313012");
        View ucarTitle = rootView.findViewById(R.id.tv_ucar_title);
        ucarTitle.setOnClickListener(view -> {
            // The listener is optional; with none set, title taps do nothing.
            if (mListener != null) {
                mListener.onClick(view);
            }
        });
        return rootView;
    }

    /**
     * Call only after onCreateView; before that both view fields are null.
     */
    public void updateUI(String pinCode, String deviceName) {
        mPinCodeView.setPinCode(pinCode);
        mDeviceName.setText(deviceName);
    }
}

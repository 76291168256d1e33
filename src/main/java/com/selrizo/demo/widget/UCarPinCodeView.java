/*
 * A TextView whose setPinCode only replaces its text; the constructor with attributes lets layouts
 * inflate it.
 */
package com.selrizo.demo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the pin code that the phone asks the user to enter.
 */
public class UCarPinCodeView extends TextView {

    public UCarPinCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinCode(String pinCode) {
        setText(pinCode);
    }
}

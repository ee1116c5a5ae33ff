/*
 * Both constructors end in the two-argument one, which calls setTypeface after super, so the
 * shared typeface replaces any font the XML attributes set.
 */
package com.talsatra.app.talsatra.core.component.persian;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A Button in the app's Persian typeface.
 */
public class PersianButton extends AppCompatButton {

    public PersianButton(Context context) {
        this(context, null);
    }

    public PersianButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(PersianTextView.typeface(context));
    }
}

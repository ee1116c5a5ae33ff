/*
 * Both constructors end in the two-argument one, which calls setTypeface after super, so the
 * shared typeface overrides whatever font the XML attributes chose.
 */
package com.talsatra.app.talsatra.core.component.persian;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText in the app's Persian typeface.
 */
public class PersianText extends AppCompatEditText {

    public PersianText(Context context) {
        this(context, null);
    }

    public PersianText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(PersianTextView.typeface(context));
    }
}

package com.talsatra.app.talsatra.core.component.persian;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView in the app's Persian typeface, IRANSansMobile.ttf from the assets.
 */
public class PersianTextView extends AppCompatTextView {

    private static Typeface typeface;

    public PersianTextView(Context context) {
        this(context, null);
    }

    public PersianTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(typeface(context));
    }

    public PersianTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(typeface(context));
    }

    // Loaded once and shared by all the Persian widgets.
    static Typeface typeface(Context context) {
        if (typeface == null)
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "IRANSansMobile.ttf");
        return typeface;
    }
}

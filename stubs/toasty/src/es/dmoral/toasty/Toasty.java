package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for Toasty (es.dmoral.toasty), which Maven Central does not serve. Written for this
 * project from its callers: UiHelper.showToast (Toasty.normal(...).show()) and MainActivity
 * (Toasty.Config). normal() makes a real short Toast whose view is a TextView in the configured
 * typeface and text size.
 */
public class Toasty {

    private static Typeface currentTypeface = null;
    private static int textSize = 16; // sp
    private static boolean allowQueue = true;
    private static Toast lastToast = null;

    private Toasty() {
    }

    public static Toast normal(Context context, CharSequence message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        if (currentTypeface != null) {
            text.setTypeface(currentTypeface);
        }
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF353A3E);
        background.setCornerRadius(24 * density);
        text.setBackground(background);
        int padH = (int) (24 * density);
        int padV = (int) (12 * density);
        text.setPadding(padH, padV, padH, padV);
        toast.setView(text);
        // Without a queue a new toast replaces the one still on screen.
        if (!allowQueue) {
            if (lastToast != null) {
                lastToast.cancel();
            }
            lastToast = toast;
        }
        return toast;
    }

    public static class Config {
        private Typeface typeface = currentTypeface;
        private int textSize = Toasty.textSize;
        private boolean allowQueue = Toasty.allowQueue;

        private Config() {
        }

        /**
         * A new Config holding the settings in use; apply() makes its changes the ones in use.
         */
        public static Config getInstance() {
            return new Config();
        }

        /**
         * Normal toasts have no icon, so there is nothing to tint.
         */
        public Config tintIcon(boolean tintIcon) {
            return this;
        }

        public Config setToastTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Config setTextSize(int sizeInSp) {
            this.textSize = sizeInSp;
            return this;
        }

        public Config allowQueue(boolean allowQueue) {
            this.allowQueue = allowQueue;
            return this;
        }

        public void apply() {
            currentTypeface = typeface;
            Toasty.textSize = textSize;
            Toasty.allowQueue = allowQueue;
        }
    }
}

/*
 * Acts as Html's image callback and loads each <img> source asynchronously with Picasso.
 * getDrawable returns an empty PicassoDrawable right away. When the bitmap arrives, the drawable
 * sizes itself to it and sets the TextView's text again so the new bounds are laid out. Data
 * sources are skipped, and relative ones are resolved against the given host over https.
 */
package com.talsatra.app.talsatra.richtext;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class HtmlImageGetter implements Html.ImageGetter {
    private Context context;
    private TextView textView = null;
    private String host;

    public HtmlImageGetter(TextView textView, String host, Context context) {
        this.textView = textView;
        this.context = context;
        this.host = host;
    }

    @Override
    public Drawable getDrawable(String source) {
        // Inline data sources are not loaded; null is returned for them.
        if (source.startsWith("data"))
            return null;

        if (!source.startsWith("http")){
            source = source.replace("../", "");
            source = "https://" + host + "/" + source;
        }

        PicassoDrawable picassoDrawable = new PicassoDrawable(context.getResources(), source);
        // The returned drawable is also the Picasso target that fills itself in later.
        Picasso.get().load(source).into(picassoDrawable);
        return picassoDrawable;
    }

    private class PicassoDrawable extends BitmapDrawable implements Target {
        protected Drawable drawable;

        PicassoDrawable(Resources res, String url) {
            super(res, url);
        }

        @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            setDrawable(new BitmapDrawable(context.getResources(), bitmap));
        }

        /**
         * Paints nothing until a bitmap has been loaded, since drawable is null until then.
         */
        @Override public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

        public void setDrawable(Drawable newDrawable) {
            drawable = newDrawable;

            // The placeholder takes the bitmap's intrinsic size as its own bounds.
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            drawable.setBounds(0, 0, width, height);
            setBounds(0, 0, width, height);

            // HACK: make sure the drawable is now drawn at the correct position
            if (textView != null) {
                textView.setText(textView.getText());
            }
        }

        /**
         * A failed load leaves the placeholder empty, and it never gets bounds from a bitmap.
         */
        @Override public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    }
}

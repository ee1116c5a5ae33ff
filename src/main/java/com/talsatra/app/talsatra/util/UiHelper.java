/*
 * Static helpers shared by screens: dp and scale conversion, drawable tinting, and typed
 * SharedPreferences access selected by a type code from 1 to 5. It also covers number and price
 * formatting, HTML cleanup and rendering into TextViews and WebViews, and keyboard, URL and
 * view-visibility utilities. scaleSize, formatPrice and loadHtml read settings from
 * Company.loadCompany. formatPrice keeps the scale and unit in static fields after the first
 * successful load, so later company changes are not seen until those fields are reset.
 * resolveLinks rewrites relative src and href values against a master domain and is the first step
 * for both setHtmlTextWithImages and loadHtml.
 */
package com.talsatra.app.talsatra.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.richtext.HtmlImageGetter;
import com.talsatra.app.talsatra.richtext.ImageClickSpan;
import com.talsatra.app.talsatra.model.Company;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UiHelper {

    /**
     * Filled by formatPrice together with cachedUnit once a Company loads; the cache is used only
     * when both are non-null, and because it is public it can be cleared or set from elsewhere.
     */
    public static Float cachedScale;
    private static String cachedUnit;

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        // For DIP, applyDimension multiplies by the display density; e.g. 16 dp on a density-2.0
        // screen returns 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static int scaleSize(Context context, int sizeInDp) {

        float scale = 1.0f;

        // Unlike formatPrice, this reloads the company on every call and ignores cachedScale;
        // without a company the size passes through unchanged.
        Company company = Company.loadCompany(context);
        if (company != null)
            scale = company.settingUnit;

        // The cast truncates toward zero: 15 dp with a scale of 1.5 gives 22.5, returned as 22.
        return (int) (sizeInDp * scale);
    }

    /**
     * Tint a drawable using a color
     *
     * @param d The drawable to tint
     * @param c The color to use
     * @return The tinted drawable
     */
    public static Drawable tintDrawable(Drawable d, int c) {

        Drawable wrapperDrawable = DrawableCompat.wrap(d);
        // mutate gives the drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable newDrawable = wrapperDrawable.mutate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(newDrawable, c);
        } else {
            // Before Lollipop the filter is set on the mutated original d; SRC_IN keeps its alpha
            // shape and replaces every colour with c.
            d.mutate().setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }

        newDrawable.invalidateSelf();

        return newDrawable;
    }

    /**
     * Type codes are 1 String, 2 int, 3 long, 4 float and 5 boolean, and any other code returns
     * null. Missing keys give null, -1, -1, -1 or false, and stored text "null" in any case comes
     * back as "". Read with the same code used in putPreference, since a getter of the wrong type
     * throws ClassCastException.
     */
    public static Object getPreference(Context context, String pref, String key, int type){
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        switch (type){
            case 1:
                String ret = sharedPreferences.getString(key, null);
                if(ret != null && ret.equalsIgnoreCase("null"))
                    ret = "";
                return ret;
            case 2:
                return sharedPreferences.getInt(key, -1);
            case 3:
                return sharedPreferences.getLong(key, -1);
            case 4:
                return sharedPreferences.getFloat(key, -1);
            case 5:
                return sharedPreferences.getBoolean(key, false);
            default:
                return null;
        }
    }

    /**
     * The sign is removed before formatting and placed after the digits; e.g. -1234.567 becomes
     * "1,234.57-" under comma grouping. Separators and digits follow the device's default locale.
     */
    public static String formatNumber(double number){
        boolean isNegative = number < 0;
        number = Math.abs(number);
        NumberFormat nf = NumberFormat.getInstance();

        nf.setMaximumFractionDigits(2);

        String ret = nf.format(number);

        return isNegative ? ret + "-" : ret;
    }

    /**
     * Same rules as the double overload; the fraction-digit limit has no effect on ints.
     */
    public static String formatNumber(int number){
        boolean isNegative = number < 0;
        number = Math.abs(number);
        NumberFormat nf = NumberFormat.getInstance();

        nf.setMaximumFractionDigits(2);

        String ret = nf.format(number);

        return isNegative ? ret + "-" : ret;
    }

    public static String formatPrice(Context context, double price, boolean showUnit) {
        return formatPrice(context, (float) price, showUnit);
    }

    public static String formatPrice(Context context, float price, boolean showUnit) {

        float scale;
        String unit;
        String sep = "";

        // load the unit
        if (cachedScale != null && cachedUnit != null) {
            scale = cachedScale;
            unit = cachedUnit;

        } else {

            // Both cached fields are needed for a cache hit; without a company the default unit
            // and a scale of 1 are used but not cached, so the next call tries Company.loadCompany
            // again.
            Company company = Company.loadCompany(context);
            if (company != null) {
                scale = company.settingUnit;
                unit = company.settingUnitName;
                cachedScale = scale;
                cachedUnit = unit;

            } else {
                unit = "تومان";
                scale = 1;
            }
        }

        // Dividing and flooring happen before the sign is split off, so negatives round away from
        // zero: -2500 with scale 1000 gives floor(-2.5) = -3, shown as "-3", while 2500 gives "2".
        price = (float) Math.floor(price / scale);

        if (price < 0) {
            price = Math.abs(price);
            sep = "-";
        }

        // format the price
        Format formatter;
        // The pattern groups by three digits with the default locale's separator and drops any
        // fraction; e.g. 1234567 with unit U and showUnit gives "1,234,567 U", with any minus sign
        // placed in front.
        formatter = new DecimalFormat("#,###,###");
        String priceStr = formatter.format(price);

        return showUnit ? String.format("%s%s %s", sep, priceStr, unit) : sep + priceStr;
    }

    public static String toThumbnailUrl(String imageName) {
        if (imageName == null || imageName.equals(""))
            return "";

        // add tiny thumbnail
        int index = imageName.lastIndexOf(".");
        // An index below 1 rejects names with no dot and names whose only dot comes first, such as
        // ".png"; both give "".
        if (index < 1)
            return "";

        String ext = imageName.substring(index);
        // Example: "img/b.jpg" has extension ".jpg" and becomes "img/b-tmb.jpg".
        String fn = imageName.replace(ext, "-tmb" + ext);

        return fn;
    }

    /**
     * Returns s unchanged when length is at least its size; a negative length makes substring
     * throw.
     */
    public static String truncate(String s, int length) {
        return s.length() > length ? s.substring(0, length) : s;
    }

    public static String truncateHtml(String html, int length) {

        String truncatedHtml = truncate(html, length);

        StringBuilder resultHtmlBuilder = new StringBuilder(truncatedHtml);

        // Characters from the original are appended until the result ends with '>' or the input
        // runs out, so a cut inside markup runs on to the next tag end. Example: "<b>hello</b>"
        // cut at 5 is "<b>he", which grows through "llo</b>" to the full string.
        int i = length;

        // extend the cut text until the open tag is closed
        while (!resultHtmlBuilder.toString().endsWith(">") && i < html.length()) {

            resultHtmlBuilder.append(html.charAt(i));

            i++;

        }

        return resultHtmlBuilder.toString();
    }

    private static String resolveLinks(String html, String masterDomain) {

        Pattern regex = Pattern.compile("src=\"(..\\/|\\/)!*(.*?)\"", Pattern.MULTILINE);
        Matcher m = regex.matcher(html);
        while (m.find()) {

            if (m.groupCount() > 1 && m.group(0) != null) {

                String newUrl = "src=\"" + "http://" + masterDomain + "/" + m.group(2) + "\"";

                // replace rewrites every identical occurrence at once; the matcher keeps scanning
                // the earlier string, so a later duplicate match finds nothing left to change.
                html = html.replace(m.group(0), newUrl);

            }
        }

        // fix links - set masterDomain address
        Pattern regex2 = Pattern.compile("href=\"(..\\/|\\/)!*(.*?)\"", Pattern.MULTILINE);
        Matcher m2 = regex2.matcher(html);
        while (m2.find()) {

            if (m2.groupCount() > 1 && m2.group(0) != null) {
                String newUrl = "href=\"" + "http://" + masterDomain + "/" + m2.group(2) + "\"";
                html = html.replace(m2.group(0), newUrl);
            }
        }

        // Line breaks are dropped rather than turned into spaces, and the following rewrites are
        // plain text substitutions applied wherever the token appears, in tags or in text.
        html = html.replace("\n", "");
        html = html.replace("\r", "");
        html = html.replace("width=", "width=\"98%;\"");
        html = html.replace("width:", "width:\"98%;\"");
        html = html.replace("line-height:", "line-height:\"1em;\"");
        html = html.replace("height=", "height=\"auto;\"");
        html = html.replace("<p>&nbsp;</p>", "");

        // Limit images to the width
        html = html.replace("<img", "<img style=\"max-width:98%;\"");

        return html;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // Flag 0 hides the keyboard without the HIDE_IMPLICIT_ONLY or HIDE_NOT_ALWAYS
        // restrictions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void openUrl(Context context, String siteUrl) {

        Intent i = null;

        // open url
        try {
            i = new Intent(Intent.ACTION_VIEW);
            if (!siteUrl.startsWith("http://") && !siteUrl.startsWith("https://")) {
                siteUrl = "http://" + siteUrl;
            }
            i.setData(Uri.parse(siteUrl));
            // Any failure, such as a null siteUrl or no app able to view the URI, is recorded in
            // Crashlytics instead of being thrown to the caller.
            context.startActivity(i);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Uses the same type codes as getPreference. The value's class must match the code or the cast
     * throws; an unknown code writes nothing but still commits. commit writes to disk
     * synchronously on the calling thread.
     */
    public static void putPreference(Context context, String pref, String key, Object value, int type){
        SharedPreferences.Editor editor = context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit();

        switch (type){
            case 1:
                editor.putString(key, (String) value);
                break;
            case 2:
                editor.putInt(key, (Integer) value);
                break;
            case 3:
                editor.putLong(key, (Long) value);
                break;
            case 4:
                editor.putFloat(key, (Float) value);
                break;
            case 5:
                editor.putBoolean(key, (Boolean) value);
                break;
        }
        editor.commit();
    }

    /**
     * Every exception is swallowed, so a null view or an id that findViewById does not find is
     * silently ignored.
     */
    public static void hideView(View view, int textViewId) {
        try {
            View textView = view.findViewById(textViewId);
            textView.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }
    }

    public static void setHtmlText(TextView textView, String text, Context context) {

        // The movement method set here stays on the view and makes the link spans in the final
        // spanned text clickable; the raw markup set first is replaced by that spanned text.
        textView.setText(text);

        textView.setMovementMethod(LinkMovementMethod.getInstance());
        Linkify.addLinks(textView, Linkify.ALL);

        // render the html
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int flag = Html.FROM_HTML_MODE_COMPACT;
            // FROM_HTML_MODE_COMPACT separates block elements with one newline instead of two.
            spanned = Html.fromHtml(text, flag);
        } else {
            spanned = Html.fromHtml(text);
        }

        textView.setText(spanned);
    }

    public static void setHtmlTextWithImages(TextView textView, String html, String masterDomain, Context context) {

        String text = html;
        // Relative src and href values are made absolute first, so the image getter and link spans
        // receive full URLs.
        text = resolveLinks(text, masterDomain);

        textView.setText(text);

        textView.setMovementMethod(LinkMovementMethod.getInstance());
        Linkify.addLinks(textView, Linkify.ALL);


        Html.ImageGetter imageGetter = new HtmlImageGetter(textView, masterDomain, context);

        Spannable spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int flag = Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH;
            // Html.fromHtml returns a SpannableStringBuilder, so this cast holds and spans can be
            // swapped in place below.
            spanned = (Spannable) Html.fromHtml(text, flag, imageGetter, null);
        } else {
            spanned = (Spannable) Html.fromHtml(text, imageGetter, null);
        }

        ImageSpan[] spans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
        for (ImageSpan span : spans) {
            int start = spanned.getSpanStart(span);
            int end = spanned.getSpanEnd(span);
            spanned.removeSpan(span);

            String url;
            if (span.getSource() != null && !span.getSource().startsWith("http"))
                url = "https://" + masterDomain + "/" + span.getSource().replace("../", "");
            else if (span.getSource() != null)
                url = span.getSource();
            else
                url = "";

            spanned.setSpan(new ImageSpan(span.getDrawable(), url), start, end, 0);

            spanned.setSpan(new ImageClickSpan(url), start, end, 0);
        }

        textView.setText(spanned);
    }

    public static float[] getScreenSize(Context context) {

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        Resources mResources = context.getResources();
        float density = mResources.getDisplayMetrics().density;

        // Pixels divided by density give dp; e.g. 1080x1920 px at density 2.625 gives about
        // 411x731 dp, returned as {width, height}.
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth = outMetrics.widthPixels / density;

        return new float[]{dpWidth, dpHeight};
    }


    /**
     * Setting the controller, notifying the adapter and then scheduling replays the slide-in on
     * the next layout pass; without an adapter the animation is still scheduled.
     */
    public static void runLayoutAnimation(RecyclerView recyclerView) {

        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(recyclerView.getContext(),
                R.anim.layout_animation_slide_from_bottom);

        recyclerView.setLayoutAnimation(controller);

        if (recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();

        recyclerView.scheduleLayoutAnimation();
    }

    /**
     * loads html codes into a WebView
     */
    public static void loadHtml(String htmlCode, WebView webView, Context context) {

        // Without a company nothing is loaded, and the WebView keeps whatever content it already
        // had.
        Company company = Company.loadCompany(context);
        if (company == null)
            return;

        String masterDomain = company.masterDomain;
        String text = htmlCode;
        text = resolveLinks(text, masterDomain);

        // The inline style block and the app's customStyle string resource come before the body;
        // the @font-face file is a relative URL resolved against the asset base URL used below.
        String data = "<style> @font-face {font-family: 'IranSans';src: url('IRANSansMobile.ttf');}body{color:#606060;font-family: 'IranSans', serif;direction:rtl;}.child {\n" +
                "        display: inline-block;\n" +
                "        width: 335px;\n" +
                "        margin: 4px;\n" +
                "        vertical-align: top;\n" +
                "        page-break-inside: avoid;\n" +
                "    }\n" +
                "\n" +
                "    .sticker-child {\n" +
                "        display: inline-block;\n" +
                "        margin: 4px;\n" +
                "        vertical-align: top;\n" +
                "        page-break-inside: avoid;\n" +
                "    }\n" +
                "\n" +
                "    .rtl {\n" +
                "        direction: rtl;\n" +
                "    }\n" +
                "    table{\n" +
                "        border-left:1px solid #94878a;\n" +
                "        border-bottom:1px solid #94878a;\n" +
                "        border-spacing: 0;\n" +
                "        border-collapse: collapse;\n" +
                "        margin: 0 1%;\n" +
                "    }\n" +
                "    th,td{\n" +
                "        border-right:1px solid #94878a;\n" +
                "        border-top:1px solid #94878a;\n" +
                "        overflow-wrap: break-word;\n" +
                "        font-size: 13px;\n" +
                "        padding: 3px;\n" +
                "        color: #000000 !important;\n" +
                "    }\n" +
                "    th{\n" +
                "        font-weight: bold !important;\n" +
                "        background: #e3e3e3 !important;\n" +
                "    }"
                + context.getString(R.string.customStyle) +

                "</style>"
                + text;

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
    }

    /**
     * Keeps at most one fraction digit with no grouping, and whole numbers lose the fraction
     * entirely; e.g. 3.0 gives "3" and 1.26 gives "1.3".
     */
    public static String formatDecimal(double number){
        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        return decimalFormat.format(number);
    }

    /**
     * All debug output uses the single log tag "BP".
     */
    public static void logDebug(String log){
        Log.d("BP", log);
    }

    /**
     * Returns "" instead of throwing when the package info cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }catch (Exception ex){
            return "";
        }

    }

    /**
     * Mirror of hideView: a null view or missing id is silently ignored.
     */
    public static void showView(View view, int textViewId) {
        try {
            View textView = view.findViewById(textViewId);
            textView.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Style blocks, tables and images are removed before parsing so CSS and table contents stay
     * out of the text; (.|\n|\r)*? spans line breaks lazily, so each block ends at its own closing
     * tag.
     */
    public static String toPlainText(String htmlPart) {

        // remove style tags
        String result = htmlPart.replaceAll("<style((.|\\n|\\r)*?)<\\/style>", "");

        // remove table
        result = result.replaceAll("<table((.|\\n|\\r)*?)<\\/table>", "");

        // remove images
        result = result.replaceAll("<img.+?>", "");

        // parse html to text
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(result, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(result);
        }

        // Newlines are removed rather than replaced by spaces, so blocks run together; e.g.
        // "<p>a</p><p>b</p>" yields "ab".
        return spanned.toString()
                .replaceAll("\n", "")
                .trim();
    }

    /**
     * Same steps as toPlainText without first removing styles, tables or images.
     */
    public static String stripHtml(String html) {

        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(html);
        }

        return spanned.toString()
                .replaceAll("\n", "")
                .trim();
    }

    public static String htmlToText(Context context, String html) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and above, each pair of consecutive newlines collapses to one and the ends are
            // trimmed; below N the parsed text is returned untrimmed.
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("\n\\n", "\n").trim();
        } else {
            Spanned s = Html.fromHtml(html);
            String result = s.toString();
            return result;
        }
    }

    public static void showToast(Context context, String msg) {
        // As with any Toast, call this from a thread with a Looper, normally the main thread.
        Toasty.normal(context, msg).show();
    }
}

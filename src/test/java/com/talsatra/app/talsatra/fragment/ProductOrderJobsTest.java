package com.talsatra.app.talsatra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.dialog.CartAddDialog;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubserver.CartApi;
import stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Order a product (ProductOrderFragment) from a home tile, a category and the price list, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ProductOrderJobsTest {

    /** The first view under root showing exactly this text. */
    static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the home tile named text (scrolling its row until it is laid out). */
    static void tapTile(ActivityMain main, String text) {
        ViewGroup sections = main.findViewById(R.id.frg_main_ll_container);
        Host.idleUntil(() -> sections.getChildCount() > 0, 20000);
        Host.idle(300);
        for (int i = 0; i < sections.getChildCount() && find(sections, text) == null; i++) {
            for (RecyclerView row : rows(sections)) row.scrollToPosition(row.getAdapter().getItemCount() - 1);
            Host.idle(200);
        }
        View tile = find(sections, text);
        while (tile.getId() != R.id.holder_menu_cv) tile = (View) tile.getParent();
        tile.performClick();
        Host.idle(500);
    }

    static List<RecyclerView> rows(View v) {
        List<RecyclerView> out = new java.util.ArrayList<>();
        if (v instanceof RecyclerView) out.add((RecyclerView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(rows(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static <T extends Fragment> T shown(ActivityMain main, Class<T> type) {
        Host.idleUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) return true;
            return false;
        }, 20000);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError();
    }

    static String price(View form) {
        return ((TextView) form.findViewById(R.id.frg_product_order_txt_price)).getText().toString();
    }

    /** A small real PNG in the app's cache, as the gallery picker would hand it back. */
    static Uri picture(Activity activity, int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), "pick-" + System.nanoTime() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The user picks this file in the gallery picker the app opened last. */
    static void pick(Activity activity, Uri uri) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static JSONArray cart(String username) {
        return Host.server().area(CartApi.class).cart(Host.server().users().byUsername(username));
    }

    @Test
    public void orderFormFromHomeTilePricesAttachesAndAddsToCart() throws Exception {
        ActivityMain main = Host.startMain("نقش", "sara", "sara1234").get();
        int cartBefore = cart("sara").length();
        tapTile(main, "کارت ویزیت ساده");
        ProductOrderFragment form = shown(main, ProductOrderFragment.class);
        View v = form.getView();
        Host.idleUntil(() -> price(v).length() > 0, 20000);
        Host.idle(500);
        List<String> texts = Host.texts(v);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("کارت ویزیت", "کارت ویزیت ساده", "عرض : 9 سانتی متر",
                "500", "جنس کاغذ (الزامی)", "گوشه گرد", "چاپ پشت", "فایل طرح رو (الزامی)")));
        assertEquals("مبلغ سفارش : 6,000 تومان", price(v));

        // live price: 1000 cards, 2 editions, linen paper (8000 per edition), round corners (10%), both sides (30000 per edition)
        ((Spinner) v.findViewById(8)).setSelection(1);
        Host.idle(100);
        assertEquals("مبلغ سفارش : 10,000 تومان", price(v));
        ((PersianText) v.findViewById(R.id.editionExt)).setText("2");
        assertEquals("مبلغ سفارش : 20,000 تومان", price(v));
        v.findViewById(5012).performClick();
        v.findViewById(5013).performClick();
        assertEquals("مبلغ سفارش : 23,600 تومان", price(v));
        ((Spinner) v.findViewById(53)).setSelection(2);
        Host.idle(100);
        assertEquals("مبلغ سفارش : 29,600 تومان", price(v));

        // the required file: its box opens the chooser, the gallery returns a picture, the upload marks it
        v.findViewById(701).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.imageChooser).getVisibility());
        v.findViewById(R.id.chooseFromGallery).performClick();
        pick(main, picture(main, 60, 40));
        Host.idleUntil(() -> Host.texts(v).contains("انتخاب شد"), 20000);

        ((PersianText) v.findViewById(R.id.frg_product_order_txt_title)).setText("کارت دفتر");
        v.findViewById(R.id.ruleCheckBox).performClick();
        v.findViewById(R.id.frg_product_order_btn_submit).performClick();
        Host.idleUntil(() -> form.getChildFragmentManager().findFragmentByTag("dialog_added_cart") != null, 20000);
        Host.idle(300);

        JSONArray cart = cart("sara");
        assertEquals(cartBefore + 1, cart.length());
        JSONObject order = cart.getJSONObject(cart.length() - 1);
        assertEquals(296000, order.getInt("total_amount"));
        assertEquals(2, order.getInt("edition"));
        assertEquals("کارت دفتر", order.getString("title"));
        assertEquals(1000, order.getJSONArray("items").getJSONObject(0).getInt("count"));
        assertEquals(1, order.getJSONArray("files").length());

        // cancel: the dialog closes, the form stays as it is and the badge follows the server
        CartAddDialog dialog = (CartAddDialog) form.getChildFragmentManager().findFragmentByTag("dialog_added_cart");
        dialog.getView().findViewById(R.id.cancelBtn).performClick();
        Host.idle(1000);
        assertEquals(form, shown(main, ProductOrderFragment.class));
        assertEquals("کارت دفتر", ((PersianText) v.findViewById(R.id.frg_product_order_txt_title)).getText().toString());
        assertEquals(String.valueOf(cart.length()), ((TextView) main.findViewById(R.id.cartItemCount)).getText().toString());
    }
}

/*
 * Exercises the product order form through the real activity against the stub server. The form is
 * reached from a home tile, from a product link in a description, from the price list and by a
 * direct call. The tests fill sizes, counts, editions, options and files, check the live price,
 * and submit into the user's cart, with a login step when nobody is signed in. Carts are read
 * straight from the server's cart area, where amounts are ten times the figure the form shows
 * (29,600 on screen against 296000 stored). A last test calls Product's price methods directly on
 * small hand-built products to pin down the price rules.
 */
package com.talsatra.app.talsatra.fragment;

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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.CartApi;
import stubserver.Host;

import static com.talsatra.app.talsatra.JobSteps.find;
import static com.talsatra.app.talsatra.JobSteps.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Order a product (ProductOrderFragment) from a home tile, a description link and the price list, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ProductOrderJobsTest {

    /**
     * UiHelper.formatPrice keeps the stored company's price unit until the company is changed; tests
     * in one JVM start other shops as a new process would, so each test starts without it.
     */
    @Before
    public void setUp() throws Exception {
        forgetPriceUnit();
    }

    public static void forgetPriceUnit() {
        // Clearing the static cache makes the next formatPrice load the unit again for the current
        // shop.
        com.talsatra.app.talsatra.util.UiHelper.cachedScale = null;
    }

    /** Taps the home tile named text (scrolling its row until it is laid out). */
    public static void tapTile(ActivityMain main, String text) {
        ViewGroup sections = main.findViewById(R.id.frg_main_ll_container);
        // Waits until the home sections are built; a tile may still sit off-screen in a horizontal
        // row.
        Host.idleUntil(() -> sections.getChildCount() > 0, 20000);
        Host.idle(300);
        // Makes at most one pass per section. Each pass scrolls every list to its last item so
        // more tiles get laid out, and the loop stops as soon as the text is found.
        for (int i = 0; i < sections.getChildCount() && find(sections, text) == null; i++) {
            for (RecyclerView row : rows(sections)) row.scrollToPosition(row.getAdapter().getItemCount() - 1);
            Host.idle(200);
        }
        View tile = find(sections, text);
        while (tile.getId() != R.id.holder_menu_cv) tile = (View) tile.getParent();
        tile.performClick();
        Host.idle(500);
    }

    /**
     * Collects RecyclerViews depth first; it does not look inside a RecyclerView it has already
     * found, so lists nested in a list's rows are left out.
     */
    public static List<RecyclerView> rows(View v) {
        List<RecyclerView> out = new java.util.ArrayList<>();
        if (v instanceof RecyclerView) out.add((RecyclerView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(rows(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Waits until a fragment of the type has a view, then returns the first fragment of that type
     * in the manager's list; the AssertionError marks that none was found.
     */
    public static <T extends Fragment> T shown(ActivityMain main, Class<T> type) {
        Host.idleUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) return true;
            return false;
        }, 20000);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError();
    }

    /**
     * The form's running total line, such as the one holding 6,000 at first.
     */
    static String price(View form) {
        return ((TextView) form.findViewById(R.id.frg_product_order_txt_price)).getText().toString();
    }

    /** The shown view with this id (the activity's chooser and a form's share ids). */
    public static View visible(View root, int id) {
        // Checks a view before its children; isShown also needs every ancestor to be visible,
        // which passes over a hidden copy of the same id.
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = visible(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Reads the user's cart from the stub server rather than from the app, so counts reflect what
     * was actually stored.
     */
    public static JSONArray cart(String username) {
        return Host.server().area(CartApi.class).cart(Host.server().users().byUsername(username));
    }

    @Test
    public void orderFormFromHomeTilePricesAttachesAndAddsToCart() throws Exception {
        ActivityMain main = Host.startMain("نقش", "sara", "sara1234").get();
        // Cart size before ordering, so the test expects exactly one more item however many were
        // there already.
        int cartBefore = cart("sara").length();
        tapTile(main, "کارت ویزیت ساده");
        ProductOrderFragment form = shown(main, ProductOrderFragment.class);
        View v = form.getView();
        // The price text fills once product data has loaded; the extra idle lets the form's fields
        // finish building.
        Host.idleUntil(() -> price(v).length() > 0, 20000);
        Host.idle(500);
        List<String> texts = Host.texts(v);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("کارت ویزیت", "کارت ویزیت ساده", "عرض : 9 سانتی متر",
                "500", "جنس کاغذ (الزامی)", "گوشه گرد", "چاپ پشت", "فایل طرح رو (الزامی)")));
        assertEquals("مبلغ سفارش : 6,000 تومان", price(v));

        // live price: 1000 cards, 2 editions, linen paper (8000 per edition), round corners (10%), both sides (30000 per edition)
        ((Spinner) v.findViewById(8)).setSelection(1);
        Host.idle(100);
        // Each change reprices at once: picking the larger count goes from 6,000 to 10,000, and
        // two editions double that to 20,000.
        assertEquals("مبلغ سفارش : 10,000 تومان", price(v));
        ((PersianText) v.findViewById(R.id.editionExt)).setText("2");
        assertEquals("مبلغ سفارش : 20,000 تومان", price(v));
        v.findViewById(5012).performClick();
        v.findViewById(5013).performClick();
        // The two clicks together add 3,600. Round corners at 10% of 20,000 add 2,000, and linen
        // paper at 8000 per edition in the stored unit is 800 shown, times two editions.
        assertEquals("مبلغ سفارش : 23,600 تومان", price(v));
        ((Spinner) v.findViewById(53)).setSelection(2);
        Host.idle(100);
        // Printing both sides adds 6,000: 30000 per edition stored is 3,000 shown, times two
        // editions.
        assertEquals("مبلغ سفارش : 29,600 تومان", price(v));

        // the required file: its box opens the chooser, the gallery returns a picture, the upload marks it
        v.findViewById(701).performClick();
        // Clicking the file box shows the image chooser inside the form.
        assertEquals(View.VISIBLE, v.findViewById(R.id.imageChooser).getVisibility());
        v.findViewById(R.id.chooseFromGallery).performClick();
        // pick returns a generated picture as the gallery result; the upload is done when the box
        // shows it as chosen.
        pick(main, 60, 40);
        Host.idleUntil(() -> Host.texts(v).contains("انتخاب شد"), 20000);

        ((PersianText) v.findViewById(R.id.frg_product_order_txt_title)).setText("کارت دفتر");
        v.findViewById(R.id.ruleCheckBox).performClick();
        v.findViewById(R.id.frg_product_order_btn_submit).performClick();
        // The added-to-cart dialog, looked up by tag in the form's child manager, appears only
        // after the server has taken the order.
        Host.idleUntil(() -> form.getChildFragmentManager().findFragmentByTag("dialog_added_cart") != null, 20000);
        Host.idle(300);

        JSONArray cart = cart("sara");
        assertEquals(cartBefore + 1, cart.length());
        JSONObject order = cart.getJSONObject(cart.length() - 1);
        // 296000 stored matches the 29,600 shown, ten times the screen figure.
        assertEquals(296000, order.getInt("total_amount"));
        assertEquals(2, order.getInt("edition"));
        assertEquals("کارت دفتر", order.getString("title"));
        // The 1000 picked by the count spinner reaches the item, and the one uploaded file is
        // attached.
        assertEquals(1000, order.getJSONArray("items").getJSONObject(0).getInt("count"));
        assertEquals(1, order.getJSONArray("files").length());

        // cancel: the dialog closes, the form stays as it is and the badge follows the server
        CartAddDialog dialog = (CartAddDialog) form.getChildFragmentManager().findFragmentByTag("dialog_added_cart");
        dialog.getView().findViewById(R.id.cancelBtn).performClick();
        Host.idle(1000);
        // Cancel keeps the same form instance, with its loader hidden and its typed title kept.
        assertEquals(form, shown(main, ProductOrderFragment.class));
        assertEquals(View.GONE, v.findViewById(R.id.component_loader_container).getVisibility());
        assertEquals("کارت دفتر", ((PersianText) v.findViewById(R.id.frg_product_order_txt_title)).getText().toString());
        // The toolbar cart count equals the server's cart length after the add.
        assertEquals(String.valueOf(cart.length()), ((TextView) main.findViewById(R.id.cartItemCount)).getText().toString());

        // its cart row opens its detail: sara's mobile and name, the day it is due (48 hours: two working days on)
        main.findViewById(R.id.containerCart).performClick();
        // The new order is the cart's last row; scrolling there first gives it a view holder to
        // click.
        RecyclerView rows = com.talsatra.app.talsatra.fragment.cart.CartJobsTest.shown(main, R.id.cartItemRecyclerView);
        Host.idleUntil(() -> rows.getAdapter().getItemCount() == cart.length(), 20000);
        rows.scrollToPosition(cart.length() - 1);
        Host.idleUntil(() -> rows.findViewHolderForAdapterPosition(cart.length() - 1) != null, 20000);
        rows.findViewHolderForAdapterPosition(cart.length() - 1).itemView.performClick();
        // The detail is ready once its delivery date text is non-empty.
        Host.idleUntil(() -> main.findViewById(R.id.frg_order_detail_txt_deliveryDate) != null
                && ((TextView) main.findViewById(R.id.frg_order_detail_txt_deliveryDate)).length() > 0, 20000);
        List<String> detail = Host.texts(main.findViewById(R.id.activity_main_frg_container));
        assertTrue(detail.toString(), detail.contains("09121234567") && detail.contains("سارا محمدی"));
        String due = ((TextView) main.findViewById(R.id.frg_order_detail_txt_deliveryDate)).getText().toString();
        // The due date reads as a four-digit year starting with 14, then two-digit month and day,
        // separated by slashes.
        assertTrue(due, due.matches("14\\d\\d/\\d\\d/\\d\\d"));
    }

    @Test
    public void loggedOutOrderLogsInFirstAndTheServerPriceMatches() throws Exception {
        ActivityMain main = Host.startMain("نقش", null, null).get();
        int cartBefore = cart("reza").length();
        tapTile(main, "کارت ویزیت ساده");
        View first = shown(main, ProductOrderFragment.class).getView();
        Host.idleUntil(() -> price(first).length() > 0, 20000);

        // the description's product link opens the other product's form
        android.webkit.WebView web = first.findViewById(R.id.webView);
        // Calls the description's WebViewClient directly with a product link; the link is
        // intercepted and opens the form for that product on top of the first one.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://naghsh-print.example/product-item-link?id=102");
        Host.idle(500);
        ProductOrderFragment form = null;
        // Two order forms now exist; the new one is the one whose view is not the first form's.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ProductOrderFragment && f.getView() != first) form = (ProductOrderFragment) f;
        View v = form.getView();
        Host.idleUntil(() -> Host.texts(v).contains("کارت ویزیت لمینت براق"), 20000);
        Host.idle(300);

        // custom size 10 x 6, 1000 cards, glossy (5%), numbering (its price for 1000), a back text, a logo and
        // one back picture (two sent, one removed)
        ((Spinner) v.findViewById(1)).setSelection(2);
        Host.idle(100);
        ((PersianText) v.findViewById(2)).setText("10");
        ((PersianText) v.findViewById(3)).setText("6");
        ((PersianText) v.findViewById(6)).setText("1000");
        ((Spinner) v.findViewById(54)).setSelection(2);
        Host.idle(100);
        // The size spinner's third entry unlocks the width and height fields, which are set to 10
        // and 6 with a count of 1000.
        v.findViewById(5028).performClick();
        ((PersianText) v.findViewById(5023)).setText("نشانی فروشگاه");
        // Picks a picture three times, once for one box and twice for the other. Each click opens
        // a chooser, found by its shown copy because the activity and the form both hold that id.
        for (int id : new int[]{5025, 5027, 5027}) {
            v.findViewById(id).performClick();
            visible(main.getWindow().getDecorView(), R.id.chooseFromGallery).performClick();
            pick(main, 30, 30);
            Host.idle(1500);
        }
        // With all three pictures the total is 109,300; removing the second back picture lowers it
        // by 500 to 108,800 and leaves one picture in that list.
        Host.idleUntil(() -> price(v).equals("مبلغ سفارش : 109,300 تومان"), 20000);
        // The back pictures' list is the first RecyclerView under the box's parent.
        RecyclerView backPictures = rows((View) v.findViewById(5027).getParent()).get(0);
        backPictures.getChildAt(1).findViewById(R.id.closeBtn).performClick();
        Host.idleUntil(() -> price(v).equals("مبلغ سفارش : 108,800 تومان"), 20000);
        assertEquals(1, backPictures.getAdapter().getItemCount());

        // a design from the shop's gallery: the box opens the gallery dialog, one picture is ticked
        v.findViewById(901).performClick();
        // This box opens a gallery dialog in the activity's fragment manager, not the form's; its
        // grid holds three designs.
        Host.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog_gallery_order") != null, 20000);
        View gallery = main.getSupportFragmentManager().findFragmentByTag("dialog_gallery_order").getView();
        RecyclerView grid = gallery.findViewById(R.id.frg_order_gallery_recycle);
        Host.idleUntil(() -> grid.getAdapter() != null && grid.getChildCount() == 3, 20000);
        grid.getChildAt(0).findViewById(R.id.holder_order_gallery_cb).performClick();
        gallery.findViewById(R.id.frg_order_gallery_btn_close).performClick();
        Host.idle(500);
        assertTrue(Host.texts(v).toString(), Host.texts(v).contains("انتخاب شد"));
        // The deposit here is 30% of the total: 32,640 of 108,800 on screen, and 326400 of 1088000
        // in the cart.
        assertEquals("مبلغ پیش پرداخت : 32,640 تومان", ((TextView) v.findViewById(R.id.frg_product_deposit_txt_price)).getText().toString());

        ((PersianText) v.findViewById(R.id.frg_product_order_txt_title)).setText("کارت فروشگاه");
        v.findViewById(R.id.ruleCheckBox).performClick();
        v.findViewById(R.id.frg_product_order_btn_submit).performClick();
        Host.idle(500);
        // Submitting while logged out shows the login dialog first; after logging in, the same
        // form goes on to add the order.
        Fragment login = main.getSupportFragmentManager().findFragmentByTag("dialog_login");
        assertNotNull(login);
        View dialog = login.getView();
        ((PersianText) visible(dialog, R.id.frg_login_txt_username)).setText("reza");
        ((PersianText) visible(dialog, R.id.frg_login_txt_password)).setText("reza1234");
        visible(dialog, R.id.frg_login_btn_submit).performClick();
        // Copied to an effectively final local because form was reassigned in the loop and so
        // cannot be read inside the lambda.
        ProductOrderFragment f = form;
        Host.idleUntil(() -> f.getChildFragmentManager().findFragmentByTag("dialog_added_cart") != null, 20000);

        JSONArray cart = cart("reza");
        assertEquals(cartBefore + 1, cart.length());
        JSONObject order = cart.getJSONObject(cart.length() - 1);
        assertEquals(1088000, order.getInt("total_amount"));
        assertEquals(326400, order.getInt("user_payment_amount"));
        // The five chosen options are on the item, and the ticked design is sent by its gallery
        // image name.
        assertEquals(5, order.getJSONArray("items").getJSONObject(0).getJSONArray("options").length());
        assertEquals("کارت اداری آبی", order.getJSONArray("items").getJSONObject(0).getJSONArray("galleries").getJSONObject(0).getString("gallery_image_name"));
    }

    @Test
    public void priceListUnitsDynamicRowsOpenTheFormAndAFileListShowsItsPictureOrPdf() throws Exception {
        ActivityMain main = Host.startMain("نقش", null, null).get();
        // The drawer's price-list entry opens the list of price-list units.
        main.findViewById(R.id.drawer_rl_container_drawer_item_price_list).performClick();
        RecyclerView units = shown(main, com.talsatra.app.talsatra.c.c.pricelist.PriceListFragment.class).getView().findViewById(R.id.recyclerView);
        // This shop has two price-list units.
        Host.idleUntil(() -> units.getChildCount() == 2, 20000);
        assertTrue(Host.texts(units).containsAll(java.util.Arrays.asList("کارت ویزیت", "بنر و تابلو")));
        View unit = find(units, "کارت ویزیت");
        while (unit.getParent() != units) unit = (View) unit.getParent();
        unit.performClick();
        RecyclerView rows = shown(main, com.talsatra.app.talsatra.c.c.pricelist.DynamicPriceListFragment.class).getView().findViewById(R.id.recyclerView);
        Host.idleUntil(() -> rows.getChildCount() == 2, 20000);
        Host.idle(300);
        List<String> texts = Host.texts(rows);
        // Each row shows the product's title path, count, size, lead time and price.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("کارت ویزیت - کارت ویزیت ساده", "500", "9 × 5", "2 روز کاری", "6,000 تومان",
                "کارت ویزیت - کارت ویزیت لمینت - کارت ویزیت لمینت براق", "100", "2 روز و 2 ساعت کاری", "10,800 تومان")));
        View row = find(rows, "10,800 تومان");
        while (row.getId() != R.id.dynamicItemCard) row = (View) row.getParent();
        // the size's unit has a line of its own under the size, room to read at a phone's width
        assertTrue(row.findViewById(R.id.sizeTitleTxt).getTop() >= row.findViewById(R.id.dynamicSizeTxt).getBottom());
        // Tapping a row opens the order form for that row's product.
        row.performClick();
        View form = shown(main, ProductOrderFragment.class).getView();
        Host.idleUntil(() -> Host.texts(form).contains("کارت ویزیت لمینت براق"), 20000);

        // A second shop whose price list is a picture: the image shows at its loaded width of 120
        // and the text view is hidden.
        ActivityMain other = Host.startMain("پارس", null, null).get();
        other.findViewById(R.id.drawer_rl_container_drawer_item_price_list).performClick();
        View page = shown(other, com.talsatra.app.talsatra.c.c.pricelist.PriceListFragment.class).getView();
        android.widget.ImageView img = page.findViewById(R.id.frg_price_list_img);
        Host.idleUntil(() -> img.getDrawable() instanceof android.graphics.drawable.BitmapDrawable, 20000);
        assertEquals(120, ((android.graphics.drawable.BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, img.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.frg_price_list_txt).getVisibility());

        // a PDF price list is downloaded, its text shown; with no viewer the app says so, with one it is offered
        ActivityMain pdfShop = Host.startMain("سپهر", null, null).get();
        pdfShop.findViewById(R.id.drawer_rl_container_drawer_item_price_list).performClick();
        View pdfPage = shown(pdfShop, com.talsatra.app.talsatra.c.c.pricelist.PriceListFragment.class).getView();
        View txt = pdfPage.findViewById(R.id.frg_price_list_txt);
        // The text view gets its click handler only once the PDF has downloaded.
        Host.idleUntil(() -> txt.hasOnClickListeners(), 20000);
        assertEquals(View.VISIBLE, txt.getVisibility());
        assertEquals(View.GONE, pdfPage.findViewById(R.id.component_loader_container).getVisibility());
        txt.performClick();
        // With no activity that views PDFs, clicking only shows this toast.
        assertEquals(pdfShop.getString(R.string.noSoftwareInstalledForPdfSupport), ShadowToast.getTextOfLatestToast());
        android.content.ComponentName viewer = new android.content.ComponentName("pdf.viewer", "pdf.viewer.View");
        android.content.IntentFilter pdf = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW, "application/pdf");
        pdf.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Registers a viewer activity for PDFs in the shadow package manager, so the next click
        // resolves to it.
        shadowOf(pdfShop.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(pdfShop.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        txt.performClick();
        android.content.Intent offered = shadowOf(pdfShop).getNextStartedActivity();
        assertEquals("application/pdf", offered.getType());
        // The file is shared through the app's FileProvider authority rather than as a raw path.
        assertEquals("com.talsatra.app.talsatra.provider", offered.getData().getAuthority());
        // The downloaded file sits under talsatra in the app's external files dir, named by the
        // URI's last segment; its bytes are read as ISO-8859-1 so the PDF's text operator can be
        // matched as a string.
        java.io.File downloaded = new java.io.File(pdfShop.getExternalFilesDir(null), "talsatra/" + offered.getData().getLastPathSegment());
        assertTrue(new String(java.nio.file.Files.readAllBytes(downloaded.toPath()), "ISO-8859-1").contains("(Price list 1403) Tj"));
    }

    @Test
    public void formChecksShowEveryMissingFieldThenTheFirstMissingFileOrOption() throws Exception {
        ActivityMain main = Host.startMain("نقش", "sara", "sara1234").get();
        int cartBefore = cart("sara").length();
        // Opens the form for product 102 directly, without a tile or link.
        main.showProductOrder(102);
        View v = shown(main, ProductOrderFragment.class).getView();
        Host.idleUntil(() -> price(v).length() > 0, 20000);
        View submit = v.findViewById(R.id.frg_product_order_btn_submit);

        submit.performClick();
        // One submit with everything empty shows a toast for each missing field: rules, title and
        // count.
        for (String message : new String[]{"تایید قوانین و مقررات الزامی است", "عنوان وارد نشده است.", "تعداد سفارش وارد نشده است."})
            assertTrue(message, ShadowToast.showedToast(message));
        ((Spinner) v.findViewById(1)).setSelection(2);
        Host.idle(100);
        submit.performClick();
        // Picking the custom size adds the width and height checks.
        assertTrue(ShadowToast.showedToast("عرض وارد نشده است.") && ShadowToast.showedToast("طول وارد نشده است."));

        // Cleared so the next assertion sees only the toast from the next submit.
        ShadowToast.reset();
        ((Spinner) v.findViewById(1)).setSelection(0);
        Host.idle(100);
        ((PersianText) v.findViewById(R.id.frg_product_order_txt_title)).setText("کارت");
        ((PersianText) v.findViewById(6)).setText("50");
        v.findViewById(R.id.ruleCheckBox).performClick();
        submit.performClick();
        // With the fields filled, only the first missing required option is reported, and nothing
        // reaches the cart.
        assertEquals("تکمیل «نوع لمینت» الزامی است.", ShadowToast.getTextOfLatestToast());
        assertEquals(cartBefore, cart("sara").length());

        // 50 cards of 9 x 5 (below the first tier: 90 x 50 x 12) with matte laminate
        ((Spinner) v.findViewById(54)).setSelection(1);
        Host.idle(100);
        // 50 cards of 9 x 5 at the first tier's 12 give 90 x 50 x 12 = 54000 stored, which shows
        // as 5,400.
        assertEquals("مبلغ سفارش : 5,400 تومان", price(v));
        submit.performClick();
        ProductOrderFragment form = shown(main, ProductOrderFragment.class);
        Host.idleUntil(() -> form.getChildFragmentManager().findFragmentByTag("dialog_added_cart") != null, 20000);
        assertEquals(cartBefore + 1, cart("sara").length());
        assertEquals(54000, cart("sara").getJSONObject(cartBefore).getInt("total_amount"));

        // the dialog's "new order" opens the same product's form afresh, once
        form.getChildFragmentManager().findFragmentByTag("dialog_added_cart").getView().findViewById(R.id.acceptBtn).performClick();
        // The dialog's accept button replaces the form with a new, empty one for the same product;
        // requiring exactly one form rules out a stacked duplicate.
        Host.idle(1000);
        List<ProductOrderFragment> forms = new java.util.ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof ProductOrderFragment) forms.add((ProductOrderFragment) f);
        assertEquals(1, forms.size());
        assertTrue(forms.get(0) != form && ((TextView) forms.get(0).getView().findViewById(R.id.frg_product_order_txt_title)).getText().length() == 0);
    }

    /** The order form's price rules (Product.calculateTotalPrice) on a product of their own. */
    @Test
    public void priceRulesForSizesCountTiersEditionsAndOptions() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Two count tiers shared by the area and sheet products: 100 at 10 and 500 at 8.
        String count1 = "\"counts\": [{\"count_type\": 1, \"prices\": [{\"id\": 1, \"count\": 100, \"price\": 10}, {\"id\": 2, \"count\": 500, \"price\": 8}]}]";
        com.talsatra.app.talsatra.model.Product area = com.talsatra.app.talsatra.model.Product.fromJson(new JSONObject(
                "{\"size_type\": 1, \"price\": 2, " + count1 + ", \"options\": {\"a\": ["
                        + "{\"id\": 11, \"option_group_type\": 1, \"price\": 10, \"price_type\": 1, \"balance\": 1},"
                        + "{\"id\": 12, \"option_group_type\": 1, \"price\": 3, \"count_related\": 1, \"balance\": 1, \"count_prices\": [{\"count\": 500, \"price\": 999}]},"
                        + "{\"id\": 13, \"option_group_type\": 1, \"price\": 100, \"count_related\": 2, \"balance\": 0},"
                        + "{\"id\": 14, \"option_group_type\": 8, \"price\": 50, \"balance\": 1}]}}"));
        // per area x scale: 2 x 10 x 5 x 1.5 = 150 a piece; 80 pieces take the first tier (10), 600 the last (8)
        assertEquals(150 * 80 * 10, area.calculateTotalPrice(10, 5, 80, 1, 1.5, context), 0);
        // 600 is past the 500 tier, so 150 x 600 x 8 = 720000.
        assertEquals(150 * 600 * 8, area.calculateTotalPrice(10, 5, 600, 1, 1.5, context), 0);
        // editions multiply; options: 10% of it, 3 a piece, -100 an edition, 50 a file
        area.selectOption(11, true, true);
        area.selectOption(12, true, true);
        area.selectOption(13, true, true);
        // The file option counts the names it is given, so two files cost 50 x 2.
        area.selectOption(14, true, java.util.Arrays.asList("a", "b"));
        // At 10 x 10 and scale 1 a piece is 200, so 80 pieces at 10 make 160000 per edition and
        // 320000 for two. Then 10% adds 32000, 3 a piece adds 240, the balance 0 option takes 100
        // per edition (200), and the files add 100.
        assertEquals(320000 + 32000 + 3 * 80 - 100 * 2 + 50 * 2, area.calculateTotalPrice(10, 10, 80, 2, 1, context), 0);
        // a count price for exactly 500 replaces the option's own rule
        assertEquals(800000 + 80000 + 999 - 100 + 50 * 2, area.calculateTotalPrice(10, 10, 500, 1, 1, context), 0);

        // fixed list (count type 2): the tier picked by id; fixed size and price
        com.talsatra.app.talsatra.model.Product fixed = com.talsatra.app.talsatra.model.Product.fromJson(new JSONObject(
                "{\"size_type\": 2, \"price\": 3, \"counts\": [{\"count_type\": 2, \"prices\": [{\"id\": 7, \"count\": 250, \"price\": 4}, {\"id\": 8, \"count\": 1000, \"price\": 2}]}]}"));
        // Tier id 8 means 1000 pieces at 2; at price 3 and three editions that is 18000, with
        // width and height playing no part.
        assertEquals(3 * 1000 * 2 * 3, fixed.calculateTotalPrice(9, 5, 8, 3, 1, context), 0);
        // An id that matches no tier prices the order at 0.
        assertEquals(0, fixed.calculateTotalPrice(9, 5, 9, 1, 1, context), 0);

        // base sheets: the fewer of both orientations, and the best layout with remainders
        com.talsatra.app.talsatra.model.Product sheets = com.talsatra.app.talsatra.model.Product.fromJson(new JSONObject(
                "{\"size_type\": 1, \"set_base_dimension\": 1, \"base_width\": 50, \"base_height\": 100, \"price\": 7, " + count1 + "}"));
        // A 120 x 90 piece needs 3 base sheets of 50 x 100.
        assertEquals(3, sheets.calculateUnits(120, 90), 0);
        // Sheets take the place of area here: 7 x 3 sheets x 10 pieces x the first tier's 10 =
        // 2100.
        assertEquals(7 * 3 * 10 * 10, sheets.calculateTotalPrice(120, 90, 10, 1, 1, context), 0);
        sheets.bestLat = true;
        sheets.baseWidth = 20;
        sheets.baseHeight = 10;
        // With bestLat on and a 20 x 10 base, a 25 x 25 piece needs 5 units.
        assertEquals(5, sheets.calculateUnits(25, 25), 0);
    }
}

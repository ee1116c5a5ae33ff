package com.talsatra.app.talsatra.fragment.cart;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.CartApi;
import stubserver.Host;
import stubserver.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cart badge, the cart, checkout and its payments, cart history and a paid cart's detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CartJobsTest {

    /** Sara's open cart holds the seeded two orders again (as the product forms would put them). */
    static void freshCart() throws Exception {
        CartApi carts = Host.server().area(CartApi.class);
        Users.User sara = Host.server().users().byUsername("sara");
        JSONArray cart = carts.cart(sara);
        while (cart.length() > 0) cart.remove(0);
        JSONArray seeded = Host.server().seed("cart").getJSONObject("open_carts").getJSONArray("1");
        for (int i = 0; i < seeded.length(); i++) carts.addOrder(sara, seeded.getJSONObject(i));
    }

    /** The view once the screen holding it is shown. */
    static <T extends View> T shown(ActivityMain main, int id) {
        Host.idleUntil(() -> main.findViewById(id) != null && main.findViewById(id).isShown(), 20000);
        return main.findViewById(id);
    }

    static String screen(ActivityMain main) {
        return Host.texts(main.findViewById(R.id.activity_main_frg_container)).toString();
    }

    /** Waits for a toast (Toasty shows its text in the toast's view). */
    static void waitToast(String text) {
        Host.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .anyMatch(t -> t.getView() instanceof TextView && text.equals(((TextView) t.getView()).getText().toString())), 20000);
    }

    /** Sara on the home screen, her cart opened from the badge. */
    private static ActivityMain openCart() {
        ActivityMain main = Host.startMain("نقش", "sara", "sara1234").get();
        View badge = main.findViewById(R.id.containerCart);
        Host.idleUntil(() -> badge.getVisibility() == View.VISIBLE, 20000);
        assertEquals("2", ((TextView) main.findViewById(R.id.cartItemCount)).getText().toString());
        badge.performClick();
        RecyclerView rows = shown(main, R.id.cartItemRecyclerView);
        Host.idleUntil(() -> rows.getAdapter().getItemCount() == 2 && rows.getChildCount() == 2, 20000);
        return main;
    }

    @Test
    public void badgeOpensTheCartAndARowIsRemoved() throws Exception {
        freshCart();
        ActivityMain main = openCart();
        String cart = screen(main);
        assertTrue(cart, cart.contains("کاغذ: گلاسه ۳۰۰ گرم\nچاپ: دو رو") && !cart.contains("K-12"));
        assertTrue(cart, cart.contains("مبلغ:30,000 تومان") && cart.contains("(پیش پرداخت 15,000 تومان)"));
        assertTrue(cart, cart.contains("مبلغ سفارش : 45,000 تومان") && cart.contains("مبلغ پیش پرداخت : 30,000 تومان"));

        RecyclerView rows = main.findViewById(R.id.cartItemRecyclerView);
        rows.getChildAt(1).findViewById(R.id.holder_cart_item_option_layout).performClick();
        Fragment cartScreen = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_frg_container);
        Host.idleUntil(() -> cartScreen.getChildFragmentManager().findFragmentByTag("dialog_remove_item") != null, 20000);
        Host.idle(300);
        View dialog = cartScreen.getChildFragmentManager().findFragmentByTag("dialog_remove_item").getView();
        assertTrue(Host.texts(dialog).toString(), Host.texts(dialog).toString().contains("کارت ویزیت لمینت براق"));
        dialog.findViewById(R.id.acceptBtn).performClick();
        Host.idleUntil(() -> rows.getAdapter().getItemCount() == 1, 20000);
        assertEquals(1, Host.server().area(CartApi.class).cart(Host.server().users().byUsername("sara")).length());
        assertEquals("1", ((TextView) main.findViewById(R.id.cartItemCount)).getText().toString());
        assertTrue(screen(main), screen(main).contains("مبلغ سفارش : 15,000 تومان"));
    }

    @Test
    public void quantityChangesArePricedByTheServerOrRefused() throws Exception {
        freshCart();
        ActivityMain main = openCart();
        RecyclerView rows = main.findViewById(R.id.cartItemRecyclerView);

        // free quantity: one more card at 15 rials each
        rows.getChildAt(0).findViewById(R.id.holder_cart_item_btn_increase).performClick();
        Host.idleUntil(() -> screen(main).contains("مبلغ سفارش : 45,015 تومان"), 20000);
        assertTrue(screen(main), screen(main).contains("مبلغ:15,015 تومان"));

        // below the product's least count: code 205, the server keeps its count
        ((TextView) rows.getChildAt(0).findViewById(R.id.holder_cart_item_ext_quantity)).setText("50");
        waitToast("حداقل تعداد سفارش این محصول 100 است.");
        assertEquals(1001, Host.server().area(CartApi.class).cart(Host.server().users().byUsername("sara"))
                .getJSONObject(0).getJSONArray("items").getJSONObject(0).getInt("count"));

        // a fixed list of counts: the entry for 500 costs 180000 rials, half of it now
        ((Spinner) rows.getChildAt(1).findViewById(R.id.holder_cart_item_spinner_price)).setSelection(0);
        Host.idleUntil(() -> screen(main).contains("مبلغ سفارش : 33,015 تومان"), 20000);
        assertTrue(screen(main), screen(main).contains("مبلغ پیش پرداخت : 24,015 تومان"));
    }
}

/*
 * Drives the send-orders screen through Robolectric against the stub server. Ready orders are
 * ticked on the first tab, given a send type and submitted, and then show up as shipments on the
 * sending tab. fragment searches the whole fragment tree for a shown fragment by class and status
 * argument. list waits on it and returns that fragment's list. Each test sets the user's credit
 * before starting the activity; the second sets it to zero, so its sending goes to the bank.
 */
package com.talsatra.app.talsatra.c.c.orders;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.CartApi;
import stubserver.Host;

import static com.talsatra.app.talsatra.JobSteps.choose;
import static com.talsatra.app.talsatra.JobSteps.row;
import static com.talsatra.app.talsatra.fragment.cart.CartJobsTest.creditAtLeast;
import static com.talsatra.app.talsatra.fragment.cart.CartJobsTest.creditExactly;
import static com.talsatra.app.talsatra.fragment.cart.CartJobsTest.payByBank;
import static com.talsatra.app.talsatra.fragment.cart.CartJobsTest.price;
import static com.talsatra.app.talsatra.fragment.cart.CartJobsTest.screen;
import static com.talsatra.app.talsatra.fragment.cart.CartJobsTest.shown;
import static com.talsatra.app.talsatra.fragment.cart.CartJobsTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Send orders: tick ready orders, price and pay the sending, the sending and sent shipments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SendOrdersJobsTest {

    /** The shown fragment of this class (with this "status" argument, if any) under the manager's tree. */
    static Fragment fragment(FragmentManager fm, Class<?> type, int status) {
        // Depth-first: each fragment is checked before its children, and the first match is
        // returned. A fragment without arguments matches any status. One without a view is
        // skipped, as it is not shown.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null && (f.getArguments() == null || f.getArguments().getInt("status") == status)) return f;
            Fragment inner = fragment(f.getChildFragmentManager(), type, status);
            if (inner != null) return inner;
        }
        return null;
    }

    static RecyclerView list(ActivityMain main, Class<?> type, int status) {
        Host.idleUntil(() -> fragment(main.getSupportFragmentManager(), type, status) != null, 20000);
        // Looks the fragment up again after the wait, so it must still be shown at that moment.
        return fragment(main.getSupportFragmentManager(), type, status).getView().findViewById(R.id.recyclerView);
    }

    @Test
    public void readyOrdersAreTickedPricedSentAndListedAsSending() throws Exception {
        // Credit of at least 100,000 lets the sending be paid without going to the bank.
        creditAtLeast(100000);
        ActivityMain main = Host.startMain("نقش", "sara", "sara1234").get();
        main.findViewById(R.id.drawer_rl_container_drawer_item_send_orders).performClick();
        RecyclerView ready = list(main, OrderListFragment.class, 0);
        // Ticks one ready order. An order with another title must not be among the ready ones.
        row(ready, "کارت ویزیت نمایشگاه").performClick();
        assertTrue(Host.texts(ready).toString(), !Host.texts(ready).contains("کارت ویزیت پذیرش"));
        ViewPager pager = shown(main, R.id.viewPagerFragment);
        // Submitting before a send type is chosen keeps the pager on the first tab.
        main.findViewById(R.id.submitSendOrderBtn).performClick();
        assertEquals(0, pager.getCurrentItem());
        choose(main, R.id.sendTypeCategory, "پیک");
        choose(main, R.id.sendTypePriceCount, "پیک موتوری");
        main.findViewById(R.id.submitSendOrderBtn).performClick();
        // After the success toast the pager moves to tab 1, whose list fragment carries status 1.
        waitToast(main.getString(R.string.sendCardCreatedSuccessfully));
        Host.idleUntil(() -> pager.getCurrentItem() == 1, 20000);

        RecyclerView sending = list(main, OrderStatusListFragment.class, 1);
        Host.idleUntil(() -> ((TextView) main.findViewById(R.id.activity_main_toolbar_txt_page_title)).getText().toString().equals("سفارشهای در حال ارسال"), 20000);
        // The new shipment shows its price type, and at least two shipments are listed.
        Host.idleUntil(() -> Host.texts(sending).contains("پیک موتوری") && sending.getChildCount() >= 2, 20000);
        sending.getChildAt(0).performClick();
        Fragment tab = fragment(main.getSupportFragmentManager(), OrderStatusListFragment.class, 1);
        Host.idleUntil(() -> tab.getChildFragmentManager().findFragmentByTag("dialog_send_order_details") != null
                && Host.texts(tab.getChildFragmentManager().findFragmentByTag("dialog_send_order_details").getView()).contains("F-903"), 20000);
        // The first shipment's dialog shows order code F-903. Tapping the code opens a screen with
        // the code and its id in brackets, and back returns to the ready list.
        View code = tab.getChildFragmentManager().findFragmentByTag("dialog_send_order_details").getView().findViewById(R.id.send_card_item_txt_code);
        code.performClick();
        Host.idleUntil(() -> screen(main).contains("F-903 ( 903 )"), 20000);
        main.onBackPressed();
        Host.idleUntil(() -> !screen(main).contains("F-903 ( 903 )") && list(main, OrderListFragment.class, 0).getAdapter() != null, 20000);
    }

    /**
     * Linear search of the stub's orders by id; returns null when no order has it.
     */
    private static JSONObject order(int id) throws Exception {
        JSONArray orders = Host.server().area(CartApi.class).orders;
        for (int i = 0; i < orders.length(); i++) if (orders.getJSONObject(i).getInt("id") == id) return orders.getJSONObject(i);
        return null;
    }

    @Test
    public void sendingTheCreditDoesNotCoverGoesToTheBankWhichAnswersUnpaid() throws Exception {
        CartApi carts = Host.server().area(CartApi.class);
        // Copied by printing order 903 and parsing it again, so the edits leave 903 unchanged.
        // send_cart_id 0 marks the copy as not yet sent.
        JSONObject order = new JSONObject(order(903).toString()).put("id", 950).put("code", "F-950").put("title", "کارت ویزیت ارسال بانکی").put("send_cart_id", 0);
        carts.orders.put(order);
        // Zero credit, so the 25,000 sending price must be paid at the bank.
        creditExactly(0);
        ActivityController<ActivityMain> controller = Host.startMain("نقش", "sara", "sara1234");
        ActivityMain main = controller.get();
        main.showSendOrders(2);
        row(list(main, OrderListFragment.class, 0), "کارت ویزیت ارسال بانکی").performClick();
        main.findViewById(R.id.submitSendOrderBtn).performClick();
        choose(main, R.id.sendTypeCategory, "پست");
        choose(main, R.id.sendTypePriceCount, "پست سفارشی");
        main.findViewById(R.id.submitSendOrderBtn).performClick();
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_frg_container);
        assertTrue(payByBank(screen).contains(price(25000)));
        // The bank stub answers with the unpaid return address, status=false.
        assertTrue(Host.payAtBank(controller).startsWith("talsatra://payment/send-cart?status=false"));
        waitToast(main.getString(R.string.alert_order_send_cart_canceled));
        // Read on the same object that was put into the stub's list, so the cancelled payment must
        // leave it unsent.
        assertEquals(0, order.getInt("send_cart_id"));
    }
}

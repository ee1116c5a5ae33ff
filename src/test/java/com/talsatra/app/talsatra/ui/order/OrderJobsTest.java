/*
 * Drives ActivityMain under Robolectric against the stub server to check the order screens: the
 * history list and an order's detail, the paged printed-orders report, cancelling with its refund,
 * and the payment return link. Each test logs in through Host.startMain with a shop name, a
 * username and a password. It then clicks views by id and waits on text appearing on screen.
 * Amounts and statuses are read back from the server's CartApi and FinanceApi areas, so the
 * assertions follow the seeded data instead of copies of it.
 */
package com.talsatra.app.talsatra.ui.order;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.CartApi;
import stubserver.FinanceApi;
import stubserver.Host;
import stubserver.Users;

import static com.talsatra.app.talsatra.JobSteps.row;
import static com.talsatra.app.talsatra.fragment.cart.CartJobsTest.price;
import static com.talsatra.app.talsatra.fragment.cart.CartJobsTest.screen;
import static com.talsatra.app.talsatra.fragment.cart.CartJobsTest.shown;
import static com.talsatra.app.talsatra.fragment.cart.CartJobsTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Order history, the printed-orders report, an order's detail and its cancelling. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    @Test
    public void historyShowsStatusNamesAndARowOpensItsDetail() throws Exception {
        // Logs in as the seeded user sara, whose orders make up the history below.
        ActivityMain main = Host.startMain("نقش", "sara", "sara1234").get();
        main.findViewById(R.id.drawer_rl_container_drawer_item_order_list).performClick();
        RecyclerView rows = shown(main, R.id.frg_orders_recycle);
        View row = row(rows, "F-904");
        assertTrue(Host.texts(row).toString(), Host.texts(row).contains("در حال انجام"));
        // The history must leave out orders F-907 and F-909 of the seeded data even though they
        // exist on the server.
        assertTrue(screen(main), !screen(main).contains("F-907") && !screen(main).contains("F-909"));
        row.findViewById(R.id.holder_order_cv_container).performClick();
        // The detail header shows the code followed by the numeric id in parentheses, which is how
        // every test here recognises that a detail screen opened.
        Host.idleUntil(() -> screen(main).contains("F-904 ( 904 )"), 20000);
        String detail = screen(main);
        assertTrue(detail, detail.contains("کارت ویزیت لمینت براق") && detail.contains("2000 برگ") && detail.contains("9 * 5"));
        // Index 3 of the server's orders array must be order 904 for this to match, and price()
        // must format the amount the same way the screen does.
        assertTrue(detail, detail.contains("مبلغ سفارش : " + price(Host.server().area(CartApi.class).orders.getJSONObject(3).getDouble("total_amount")))
                && detail.contains("1405/09/30"));
        // No cancel button is offered for an order with the in-progress status asserted above.
        assertFalse(main.findViewById(R.id.frg_order_detail_btn_cancel).isShown());
    }

    @Test
    public void reportPagesThirtyAtATimeAndOpensTheOrderTapped() throws Exception {
        // The lookup keeps the 35 orders from being added a second time when the server already
        // holds this user.
        Users.User user = Host.server().users().byUsername("paged");
        if (user == null) {
            user = Host.server().users().add("paged", new JSONObject().put("password", "paged1234").put("company_id", 1).put("name", "کاربر صفحه‌ها").put("role_id", 2));
            CartApi carts = Host.server().area(CartApi.class);
            JSONObject model = null;
            // Copies order 904 as the template. If no order has id 904, model stays null and the
            // copy below fails with a NullPointerException.
            for (int i = 0; i < carts.orders.length(); i++) if (carts.orders.getJSONObject(i).getInt("id") == 904) model = carts.orders.getJSONObject(i);
            for (int i = 1; i <= 35; i++) {
                // Worked numbers: copies get ids 7001 to 7035 and codes P-1 to P-35. All have
                // item_status_id 4 except P-35, which gets 3, the status that cancelling sets in
                // the cancel test. The report is expected to hold 34 rows, so the status-3 order
                // is left out.
                JSONObject order = new JSONObject(model.toString()).put("id", 7000 + i).put("user_id", user.id).put("code", "P-" + i)
                        .put("title", "سفارش " + i).put("item_status_id", i == 35 ? 3 : 4);
                // Moves the copied item to its own id and points its factor_id at the new order,
                // so items of different copies do not share ids.
                order.getJSONArray("items").getJSONObject(0).put("id", 8000 + i).put("factor_id", 7000 + i);
                carts.orders.put(order);
            }
        }
        ActivityMain main = Host.startMain("نقش", "paged", "paged1234").get();
        main.findViewById(R.id.drawer_rl_container_drawer_item_bill_order_list).performClick();
        RecyclerView rows = shown(main, R.id.recyclerView);
        // The first page holds 30 of the 34 orders.
        Host.idleUntil(() -> rows.getAdapter().getItemCount() == 30, 20000);
        // Scrolling far past the end is what asks for the next page, which brings in the last 4.
        rows.scrollBy(0, 100000);
        Host.idleUntil(() -> rows.getAdapter().getItemCount() == 34, 20000);
        // A second scroll after the last page must neither load more nor add duplicates, so the
        // count stays at 34 after the idle.
        rows.scrollBy(0, 100000);
        Host.idle(1000);
        assertEquals(34, rows.getAdapter().getItemCount());
        View row = row(rows, "P-1");
        // The report row shows the size as "9*5", without the spaces the detail screen uses.
        assertTrue(Host.texts(row).toString(), Host.texts(row).contains("9*5") && Host.texts(row).contains("2000"));
        row.performClick();
        Host.idleUntil(() -> screen(main).contains("P-1 ( 7001 )"), 20000);
    }

    @Test
    public void cancelIsOfferedForOrdersAwaitingApprovalPaymentOrAFileAndRefundsThePayment() throws Exception {
        Users.User sara = Host.server().users().byUsername("sara");
        FinanceApi finance = Host.server().area(FinanceApi.class);
        ActivityMain main = Host.startMain("نقش", "sara", "sara1234").get();
        // Orders 909 and 906 must both show the cancel button once their detail has loaded.
        for (int id : new int[]{909, 906}) {
            main.showOrderDetail(id);
            Host.idleUntil(() -> screen(main).contains("F-" + id + " ( " + id + " )"), 20000);
            assertTrue(main.findViewById(R.id.frg_order_detail_btn_cancel).isShown());
        }
        double before = finance.credit(sara);
        // Index 4 is taken as order 905. The same JSONObject is checked after the cancel, so the
        // test relies on the server changing this object in place.
        JSONObject order905 = Host.server().area(CartApi.class).orders.getJSONObject(4);
        double paid = order905.getDouble("paid_amount");
        // With a zero payment, the refund check below would pass even if no credit were returned.
        assertTrue(paid > 0);
        main.showOrderDetail(905);
        Host.idleUntil(() -> screen(main).contains("F-905 ( 905 )"), 20000);
        main.findViewById(R.id.frg_order_detail_btn_cancel).performClick();
        Host.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog_cancel_confirm") != null, 20000);
        Host.idle(300);
        main.getSupportFragmentManager().findFragmentByTag("dialog_cancel_confirm").getView()
                .findViewById(R.id.dialog_cancel_conform_btn_yes).performClick();
        waitToast(main.getString(R.string.alert_order_canceled_success));
        // Cancelling sets the status to 3.
        assertEquals(3, order905.getInt("item_status_id"));
        // Sara's credit must rise by exactly the paid amount, within 0.001.
        assertEquals(before + paid, finance.credit(sara), 0.001);
    }

    @Test
    public void payOrderReturnLinkOpensThePaidOrderOrTellsItFailed() {
        // The controller is kept because openLink takes it rather than the activity.
        ActivityController<ActivityMain> controller = Host.startMain("نقش", "sara", "sara1234");
        ActivityMain main = controller.get();
        // A failed-payment link only shows a toast. The same link with status=true then opens the
        // order's detail.
        Host.openLink(controller, "talsatra://payment/pay-order?status=false&order_id=904");
        waitToast(main.getString(R.string.alert_order_payment_failed));
        Host.openLink(controller, "talsatra://payment/pay-order?status=true&order_id=904");
        Host.idleUntil(() -> screen(main).contains("F-904 ( 904 )"), 20000);

        // a link that starts the app afresh is handled too
        ActivityMain started = Robolectric.buildActivity(ActivityMain.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("talsatra://payment/pay-order?status=true&order_id=905"))).setup().get();
        Host.idleUntil(() -> screen(started).contains("F-905 ( 905 )"), 20000);
    }
}

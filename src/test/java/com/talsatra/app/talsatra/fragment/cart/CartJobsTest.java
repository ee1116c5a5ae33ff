/*
 * Runs the main activity under Robolectric against the in-process stub server reached through
 * Host, and checks the cart from the badge through checkout to the paid cart's detail and the cart
 * history. Static helpers reset server state first: freshCart restores the two seeded orders and
 * creditAtLeast or creditExactly sets the credit. They must run before openCart, which asserts a
 * badge count of 2 as soon as the screen loads. Expected amounts are recomputed from the server's
 * cart JSON and passed through the app's own price formatter, so screen text and server data are
 * compared in one form. Asynchronous work is awaited by polling with Host.idleUntil, mostly with a
 * 20-second limit.
 */
package com.talsatra.app.talsatra.fragment.cart;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.Bank;
import stubserver.CartApi;
import stubserver.FinanceApi;
import stubserver.Host;
import stubserver.NotificationApi;
import stubserver.Users;

import static com.talsatra.app.talsatra.JobSteps.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cart badge, the cart, checkout and its payments, cart history and a paid cart's detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CartJobsTest {

    /** Sara's open cart holds the seeded two orders again (as the product forms would put them). */
    public static void freshCart() throws Exception {
        // Empties the array the cart API returns by removing index 0 until its length is zero,
        // then adds each order of the seed's open_carts entry back through addOrder, so every test
        // starts from the same two orders.
        CartApi carts = Host.server().area(CartApi.class);
        Users.User sara = Host.server().users().byUsername("sara");
        JSONArray cart = carts.cart(sara);
        while (cart.length() > 0) cart.remove(0);
        JSONArray seeded = Host.server().seed("cart").getJSONObject("open_carts").getJSONArray("1");
        for (int i = 0; i < seeded.length(); i++) carts.addOrder(sara, seeded.getJSONObject(i));
    }

    /** The view once the screen holding it is shown. */
    public static <T extends View> T shown(ActivityMain main, int id) {
        // Looks the view up on each poll because it does not exist until its fragment is attached;
        // isShown also requires every ancestor to be visible, so a view on a hidden page does not
        // count.
        Host.idleUntil(() -> main.findViewById(id) != null && main.findViewById(id).isShown(), 20000);
        return main.findViewById(id);
    }

    /** An amount (rials) as the app shows it in the shop's unit. */
    public static String price(double rials) {
        // Uses the app's own formatter with the same arguments as the screen, so expected strings
        // match its digits and unit; the amount is narrowed to float because that is the type
        // formatPrice takes.
        return UiHelper.formatPrice(RuntimeEnvironment.getApplication(), (float) rials, true);
    }

    public static String screen(ActivityMain main) {
        // Host.texts yields a list, so the string is its toString form: a contains check matches
        // within one view's text or across the separator between two views.
        return Host.texts(main.findViewById(R.id.activity_main_frg_container)).toString();
    }

    /** Waits for a toast (Toasty shows its text in the toast's view). */
    public static void waitToast(String text) {
        // Searches every toast shown since the application started, not only new ones, so a toast
        // left by an earlier step with the same text also satisfies the wait.
        Host.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .anyMatch(t -> t.getView() instanceof TextView && text.equals(((TextView) t.getView()).getText().toString())), 20000);
    }

    /** Sara on the home screen, her cart opened from the badge. */
    private static ActivityController<ActivityMain> openCart() {
        // Assumes freshCart ran first: the badge assertion expects exactly the two seeded orders.
        ActivityController<ActivityMain> controller = Host.startMain("نقش", "sara", "sara1234");
        ActivityMain main = controller.get();
        View badge = main.findViewById(R.id.containerCart);
        Host.idleUntil(() -> badge.getVisibility() == View.VISIBLE, 20000);
        assertEquals("2", ((TextView) main.findViewById(R.id.cartItemCount)).getText().toString());
        badge.performClick();
        RecyclerView rows = shown(main, R.id.cartItemRecyclerView);
        // Waits for both the adapter count and the laid-out child count, because the tests then
        // reach rows by child index with getChildAt.
        Host.idleUntil(() -> rows.getAdapter().getItemCount() == 2 && rows.getChildCount() == 2, 20000);
        return controller;
    }

    /** Sara's open cart on the server. */
    static JSONArray saraCart() {
        // Fetched again on every call, so callers polling through it see the server's latest
        // orders.
        return Host.server().area(CartApi.class).cart(Host.server().users().byUsername("sara"));
    }

    /** The key summed over the orders, e.g. total_paid (the cart's price) or user_payment_amount (its deposits). */
    public static double sum(JSONArray orders, String key) {
        double sum = 0;
        // Sums every order; optDouble yields NaN for a missing key, and that makes the whole sum
        // NaN. Example: two orders with total_paid 120000 and 80000 give 200000.
        for (int i = 0; i < orders.length(); i++) sum += orders.optJSONObject(i).optDouble(key);
        return sum;
    }

    /** What checkout asks: the deposits, shipping and the discount. */
    private static double payable(double shipping, double discount) {
        // Example: deposits of 150000, express post at 35000 and the 20000 discount give 150000 +
        // 35000 - 20000 = 165000.
        return sum(saraCart(), "user_payment_amount") + shipping - discount;
    }

    /** The cart's totals as the cart screen writes them. */
    private static boolean showsTotals(ActivityMain main) {
        // Recomputes both totals from the server on each call, so inside idleUntil it waits until
        // the screen and the server agree.
        return screen(main).contains("مبلغ سفارش : " + price(sum(saraCart(), "total_paid")))
                && screen(main).contains("مبلغ پیش پرداخت : " + price(sum(saraCart(), "user_payment_amount")));
    }

    @Test
    public void badgeOpensTheCartAndARowIsRemoved() throws Exception {
        freshCart();
        ActivityMain main = openCart().get();
        String cart = screen(main);
        // The first server order is the laminated one whose options and prices the first row must
        // show.
        JSONObject laminated = saraCart().getJSONObject(0);
        assertTrue(cart, cart.contains("نوع لمینت: مات") && cart.contains("جنس کاغذ: گلاسه ۳۰۰ گرم\nچاپ پشت: دو رو"));
        assertTrue(cart, cart.contains("مبلغ:" + price(laminated.getDouble("total_paid")))
                && cart.contains("(پیش پرداخت " + price(laminated.getDouble("user_payment_amount")) + ")"));
        assertTrue(cart, showsTotals(main));

        RecyclerView rows = main.findViewById(R.id.cartItemRecyclerView);
        // Opens the remove dialog for the second row; the dialog text is then checked for that
        // order's product name.
        rows.getChildAt(1).findViewById(R.id.holder_cart_item_option_layout).performClick();
        Fragment cartScreen = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_frg_container);
        Host.idleUntil(() -> cartScreen.getChildFragmentManager().findFragmentByTag("dialog_remove_item") != null, 20000);
        // Lets the dialog fragment create its view; the fragment can be found before getView
        // returns a view.
        Host.idle(300);
        View dialog = cartScreen.getChildFragmentManager().findFragmentByTag("dialog_remove_item").getView();
        assertTrue(Host.texts(dialog).toString(), Host.texts(dialog).toString().contains("کارت ویزیت ساده"));
        dialog.findViewById(R.id.acceptBtn).performClick();
        // Removal is confirmed three ways: the adapter count, the server's cart length and the
        // badge all drop to 1, and the totals are recomputed for the one order left.
        Host.idleUntil(() -> rows.getAdapter().getItemCount() == 1, 20000);
        assertEquals(1, saraCart().length());
        assertEquals("1", ((TextView) main.findViewById(R.id.cartItemCount)).getText().toString());
        assertTrue(screen(main), showsTotals(main));
    }

    @Test
    public void quantityChangesArePricedByTheServerOrRefused() throws Exception {
        freshCart();
        ActivityMain main = openCart().get();
        RecyclerView rows = main.findViewById(R.id.cartItemRecyclerView);
        // The item is fetched before the click and then polled, so the wait below sees the count
        // that the server writes into this object.
        JSONObject item = saraCart().getJSONObject(0).getJSONArray("items").getJSONObject(0);

        // free quantity: one card more, priced again by the product's rules
        double before = saraCart().getJSONObject(0).getDouble("total_paid");
        rows.getChildAt(0).findViewById(R.id.holder_cart_item_btn_increase).performClick();
        // 1001 is one card above the seeded count; the server reprices the order, so its
        // total_paid must rise above the value read before the click.
        Host.idleUntil(() -> item.optInt("count") == 1001, 20000);
        assertTrue(saraCart().getJSONObject(0).getDouble("total_paid") > before);
        Host.idleUntil(() -> showsTotals(main), 20000);
        assertTrue(screen(main), screen(main).contains("مبلغ:" + price(saraCart().getJSONObject(0).getDouble("total_paid"))));

        // below the count row's least count (set by the shop): code 205, the server keeps its count
        saraCart().getJSONObject(0).getJSONObject("product").getJSONArray("counts").getJSONObject(0).put("min_count", 500);
        ((TextView) rows.getChildAt(0).findViewById(R.id.holder_cart_item_ext_quantity)).setText("50");
        waitToast("حداقل تعداد سفارش این محصول 500 است.");
        // The refused change leaves the server's count at the 1001 set by the increase.
        assertEquals(1001, item.getInt("count"));

        // a fixed list of counts: the spinner sends the entry for 500
        JSONObject listed = saraCart().getJSONObject(1);
        ((Spinner) rows.getChildAt(1).findViewById(R.id.holder_cart_item_spinner_price)).setSelection(0);
        // Selecting the spinner's first entry must send 500 as the count of the second order's
        // item.
        Host.idleUntil(() -> listed.optJSONArray("items").optJSONObject(0).optInt("count") == 500, 20000);
        Host.idleUntil(() -> showsTotals(main), 20000);
    }

    /** Sara's credit raised to at least this much, as the shop's admin would. */
    public static void creditAtLeast(double amount) throws Exception {
        Users.User sara = Host.server().users().byUsername("sara");
        FinanceApi finance = Host.server().area(FinanceApi.class);
        // Records only the shortfall as an admin credit, so credit already above the amount is
        // left as it is. Example: credit 50000 and amount 165000 record 115000.
        if (finance.credit(sara) < amount) finance.record(sara, amount - finance.credit(sara), "admin", "شارژ توسط مدیر");
    }

    /** From the cart to checkout: the address (her only one), post by express, the code WELCOME. */
    private static ViewPager checkout(ActivityMain main) {
        // The pager's pages run in reverse: checkout opens on item 2 (the orders), the next button
        // moves to 1 (sending) and then to 0 (payment).
        main.findViewById(R.id.frg_product_order_btn_submit).performClick();
        ViewPager pager = shown(main, R.id.viewPagerFragment);
        // Both orders must be listed before moving on, so the address and orders have loaded.
        Host.idleUntil(() -> pager.getCurrentItem() == 2 && ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildCount() == 2, 20000);
        main.findViewById(R.id.orderNextBtn).performClick();
        assertEquals(1, pager.getCurrentItem());
        choose(main, R.id.sendTypeCategory, "پست");
        choose(main, R.id.sendTypePriceCount, "پست پیشتاز");
        // The express post price of 35000 shown here is the shipping that payable(35000, 20000)
        // assumes.
        assertTrue(screen(main), screen(main).contains("تحویل ۲ تا ۴ روز کاری\n" + price(35000)));
        main.findViewById(R.id.orderNextBtn).performClick();
        assertEquals(0, pager.getCurrentItem());
        // The code is entered on page 0, after sending is chosen; its 20000 discount is the second
        // argument of payable.
        acceptCode(main, "WELCOME");
        return pager;
    }

    /** Enters an accepted discount code and closes the dialog that shows its discount. */
    private static void acceptCode(ActivityMain main, String code) {
        ((TextView) main.findViewById(R.id.discountCodeExt)).setText(code);
        // Checking the code opens a dialog that shows the discount; the dialog is dismissed so it
        // cannot block later clicks.
        main.findViewById(R.id.checkDiscountCodeBtn).performClick();
        Fragment finalize = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_frg_container);
        Host.idleUntil(() -> finalize.getChildFragmentManager().findFragmentByTag("dialog_discount") != null, 20000);
        ((DialogFragment) finalize.getChildFragmentManager().findFragmentByTag("dialog_discount")).dismiss();
        // Gives the dismissal time to finish before the caller clicks again.
        Host.idle(300);
    }

    @Test
    public void checkoutPaidFromCreditOpensThePaidCart() throws Exception {
        freshCart();
        // Computed before checkout from the same shipping and discount that checkout chooses; the
        // credit is then raised to cover it, so no bank step is needed.
        double payable = payable(35000, 20000);   // express post, WELCOME
        creditAtLeast(payable);
        Users.User sara = Host.server().users().byUsername("sara");
        double before = Host.server().area(FinanceApi.class).credit(sara);
        ActivityMain main = openCart().get();
        checkout(main);
        // The payment page must show the payable computed from the server's deposits.
        assertTrue(screen(main), screen(main).contains(price(payable)));
        main.findViewById(R.id.paymentBtn).performClick();
        waitToast(main.getString(R.string.orderSuccessfulyPaidString));
        shown(main, R.id.cartDetailsHolder);
        Host.idleUntil(() -> screen(main).contains("پست پیشتاز"), 20000);
        String detail = screen(main);
        // The paid cart's detail must name the code with its 20000 discount, the paid state and
        // the address.
        assertTrue(detail, detail.contains("(WELCOME) " + price(20000)) && detail.contains("پرداخت شده") && detail.contains("تهران-تهران-"));
        // The credit drops by exactly the payable, and the open cart on the server is then empty.
        assertEquals(before - payable, Host.server().area(FinanceApi.class).credit(sara), 0.001);
        assertEquals(0, Host.server().area(CartApi.class).cart(sara).length());
    }

    @Test
    public void historyListsPaidCartsAndOpensOneWithItsShipment() throws Exception {
        Users.User sara = Host.server().users().byUsername("sara");
        NotificationApi notifications = Host.server().area(NotificationApi.class);
        // Taken before the new notice is added, so returning to this count later shows that the
        // notice was marked seen.
        int unseen = notifications.unseen(sara, 1);
        notifications.notify(sara, 1, 16, new JSONObject().put("code", "C-501"), 501);
        ActivityMain main = Host.startMain("نقش", "sara", "sara1234").get();
        main.findViewById(R.id.drawer_rl_container_drawer_item_basket_list).performClick();
        RecyclerView rows = shown(main, R.id.recyclerView);
        // Waits for at least four rows; the loop below picks the row whose texts include the code
        // put in the notice.
        Host.idleUntil(() -> rows.getChildCount() >= 4, 20000);
        View sent = null;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (Host.texts(rows.getChildAt(i)).contains("C-501")) sent = rows.getChildAt(i);
        assertTrue(Host.texts(sent).toString(), Host.texts(sent).contains("ارسال شده") && Host.texts(sent).contains("1405/08/05"));
        sent.findViewById(R.id.holder_cart_history_btn_detail).performClick();
        shown(main, R.id.cartDetailsHolder);
        // The tracking number appears once the detail screen has loaded the cart's shipment.
        Host.idleUntil(() -> screen(main).contains("RR123456789IR"), 20000);
        // opening the cart marks its notice seen
        Host.idleUntil(() -> { try { return notifications.unseen(sara, 1) == unseen; } catch (Exception e) { return false; } }, 20000);
        String detail = screen(main);
        // Expected amounts come from the first stored cart and its first two orders on the server.
        JSONObject cart = Host.server().area(CartApi.class).carts.getJSONObject(0);
        JSONArray orders = Host.server().area(CartApi.class).orders;
        // the items' prices summed on the screen (orders 901 and 902), the paid amount with 35000 for the express post
        assertTrue(detail, detail.contains(price(orders.getJSONObject(0).getDouble("total_paid") + orders.getJSONObject(1).getDouble("total_paid")))
                && detail.contains(price(cart.getDouble("payment_amount"))) && detail.contains(price(35000)));
        assertTrue(detail, detail.contains("تهران-تهران-تهران، خیابان ولیعصر، کوچه نسترن، پلاک ۱۰"));
        assertTrue(detail, detail.contains("کارت ویزیت فروشگاه") && detail.contains("500، گلاسه ۳۰۰ گرم، دو رو"));
        RecyclerView items = main.findViewById(R.id.recyclerView);
        items.getChildAt(0).performClick();
        // Opening the first item row must show its order code with the id in parentheses.
        Host.idleUntil(() -> screen(main).contains("F-901 ( 901 )"), 20000);
    }

    /** Sara's credit set to this much, as the shop's admin would. */
    public static void creditExactly(double amount) throws Exception {
        Users.User sara = Host.server().users().byUsername("sara");
        FinanceApi finance = Host.server().area(FinanceApi.class);
        // Records a signed difference, which is negative when the credit is lowered, so the credit
        // ends at exactly the amount.
        finance.record(sara, amount - finance.credit(sara), "admin", "اصلاح اعتبار توسط مدیر");
    }

    /** The bank dialog the screen opened: its texts, and the first gateway paid with. */
    public static List<String> payByBank(Fragment host) {
        // Waits for the dialog fragment, then for the gateway spinner to have a selection, since
        // the pay button needs a chosen gateway.
        Host.idleUntil(() -> host.getChildFragmentManager().findFragmentByTag("cart_bank_dialog") != null, 20000);
        View dialog = host.getChildFragmentManager().findFragmentByTag("cart_bank_dialog").getView();
        Host.idleUntil(() -> ((Spinner) dialog.findViewById(R.id.bankModulesSpinner)).getSelectedItem() != null, 20000);
        // The texts are read before the click, because paying can change or close the dialog.
        List<String> texts = Host.texts(dialog);
        dialog.findViewById(R.id.onlinePaymentBtn).performClick();
        // Gives the click a second to start the payment before the caller continues.
        Host.idle(1000);
        return texts;
    }

    /** Checkout whose payable the credit (100000 rials) does not cover: the bank is asked for the rest. */
    private static ActivityController<ActivityMain> checkoutAtTheBank() throws Exception {
        freshCart();
        double payable = payable(35000, 20000);
        // Exactly 100000 of credit, so the dialog must show three amounts: the payable, the credit
        // and the remainder sent to the bank. Example: a payable of 165000 leaves 65000 for the
        // bank.
        creditExactly(100000);
        ActivityController<ActivityMain> controller = openCart();
        ActivityMain main = controller.get();
        checkout(main);
        Fragment finalize = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_frg_container);
        main.findViewById(R.id.paymentBtn).performClick();
        List<String> dialog = payByBank(finalize);
        assertTrue(dialog.toString(), dialog.contains(price(payable)) && dialog.contains(price(100000)) && dialog.contains(price(payable - 100000)));
        return controller;
    }

    @Test
    public void bankAnsweringUnpaidShowsTheFailureAndKeepsTheCart() throws Exception {
        ActivityController<ActivityMain> controller = checkoutAtTheBank();
        ActivityMain main = controller.get();
        // The bank answers through the stub's default, which is false (the paid test restores it
        // to false), so the return link carries status=false.
        String link = Host.payAtBank(controller);
        assertTrue(link, link.startsWith("talsatra://payment/cart-payment?status=false&id="));
        waitToast(main.getString(R.string.alert_order_payment_failed));
        Users.User sara = Host.server().users().byUsername("sara");
        // A failed payment keeps both orders and leaves the credit at the 100000 that was set.
        assertEquals(2, Host.server().area(CartApi.class).cart(sara).length());
        assertEquals(100000, Host.server().area(FinanceApi.class).credit(sara), 0.001);
    }

    @Test
    public void bankAnsweringPaidOpensThePaidCart() throws Exception {
        ActivityController<ActivityMain> controller = checkoutAtTheBank();
        ActivityMain main = controller.get();
        double payable = payable(35000, 20000);
        // Makes the stub bank approve; the finally block restores refusal so later tests are not
        // affected.
        Bank.answer = p -> true;
        try {
            Host.payAtBank(controller);
        } finally {
            Bank.answer = p -> false;
        }
        waitToast(main.getString(R.string.alert_order_payment_success));
        Host.idleUntil(() -> main.findViewById(R.id.cartDetailsHolder) != null && screen(main).contains(price(payable)), 20000);
        assertTrue(screen(main), screen(main).contains("پرداخت شده") && screen(main).contains("پست پیشتاز"));
        Users.User sara = Host.server().users().byUsername("sara");
        assertEquals(0, Host.server().area(CartApi.class).cart(sara).length());
        // After a paid bank checkout the credit ends at 0, so it was also spent on the payable.
        assertEquals(0, Host.server().area(FinanceApi.class).credit(sara), 0.001);
    }

    @Test
    public void checkoutWantsASendTypeOrDecideLaterAndChecksTheDiscountCode() throws Exception {
        freshCart();
        // With zero shipping and zero discount, payable is the sum of the deposits alone.
        double deposits = payable(0, 0);
        creditAtLeast(deposits);
        Users.User sara = Host.server().users().byUsername("sara");
        double before = Host.server().area(FinanceApi.class).credit(sara);
        ActivityMain main = openCart().get();
        main.findViewById(R.id.frg_product_order_btn_submit).performClick();
        ViewPager pager = shown(main, R.id.viewPagerFragment);
        Host.idleUntil(() -> pager.getCurrentItem() == 2 && ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildCount() == 2, 20000);
        main.findViewById(R.id.orderNextBtn).performClick();
        choose(main, R.id.sendTypeCategory, "پست");
        main.findViewById(R.id.orderNextBtn).performClick();
        // Only the category is chosen, with no send type, so the next button shows the
        // required-send-type toast and the pager stays on page 1.
        waitToast(main.getString(R.string.sendTypeIsReuqired));
        assertEquals(1, pager.getCurrentItem());
        // Deciding later satisfies the sending step without a send type.
        main.findViewById(R.id.decideLaterHolder).performClick();
        main.findViewById(R.id.orderNextBtn).performClick();
        assertEquals(0, pager.getCurrentItem());

        main.findViewById(R.id.checkDiscountCodeBtn).performClick();
        // An empty code is refused with a toast before any code is checked.
        waitToast("کد تخفیف نمیتواند خالی باشد.");
        // an accepted code, then a refused one: neither the page nor the charge keeps the discount
        acceptCode(main, "WELCOME");
        ((TextView) main.findViewById(R.id.discountCodeExt)).setText("NOPE");
        main.findViewById(R.id.checkDiscountCodeBtn).performClick();
        waitToast("کد تخفیف معتبر نمی باشد.");
        // After WELCOME is accepted and NOPE is then refused, the page shows the deposits without
        // the 20000 discount.
        assertTrue(screen(main), screen(main).contains(price(deposits)));

        // sending decided later: the deposits alone are paid, the paid cart has no shipment
        main.findViewById(R.id.paymentBtn).performClick();
        waitToast(main.getString(R.string.orderSuccessfulyPaidString));
        Host.idleUntil(() -> main.findViewById(R.id.cartDetailsHolder) != null && screen(main).contains(price(deposits)), 20000);
        // With sending decided later, the paid cart's detail hides the shipment section and the
        // credit drops by the deposits only.
        assertFalse(main.findViewById(R.id.sendCartHolder).isShown());
        assertEquals(before - deposits, Host.server().area(FinanceApi.class).credit(sara), 0.001);
    }
}

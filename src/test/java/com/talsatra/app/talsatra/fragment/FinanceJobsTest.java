/*
 * Robolectric tests of the finance screens in ActivityMain (credit, charge, transactions, cheques
 * and receipts) against the stub server's FinanceApi. Most tests call start() to create a uniquely
 * named shop-1 user with ledger rows seeded on the server, log in, and open a screen through the
 * drawer helpers; the list tests log in as a seeded account instead. The helpers share the
 * controller and main fields that start() or the test sets, so they must be called after a login.
 * Amounts typed or shown are in display units, and the server stores them times the shop's unit of
 * 10, e.g. 120000 typed becomes 1200000 stored.
 */
package com.talsatra.app.talsatra.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.SimpleItem;
import com.talsatra.app.talsatra.model.Transaction;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Bank;
import stubserver.FinanceApi;
import stubserver.Host;
import stubserver.Users;

import static com.talsatra.app.talsatra.JobSteps.pick;
import static com.talsatra.app.talsatra.JobSteps.refresh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Credit, charge, transactions, cheques and receipts, from ActivityMain's drawer against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FinanceJobsTest {
    /**
     * Static so the counter survives JUnit's new instance per test, and each start() gets a fresh
     * user name: finance1, finance2 and so on.
     */
    private static int users;
    private ActivityController<ActivityMain> controller;
    private ActivityMain main;

    /** A new app process: the price unit and the ledger list are read anew. */
    @Before
    public void freshProcess() throws Exception {
        // These statics would otherwise keep the ledger list and price scale cached by an earlier
        // test; clearing them makes each test read both from the server again.
        Transaction.loaded = false;
        UiHelper.cachedScale = null;
    }

    private static FinanceApi finance() {
        return Host.server().area(FinanceApi.class);
    }

    /** A new user of shop 1, logged in on ActivityMain, with the given ledger amounts (base units). */
    private Users.User start(long... ledger) throws Exception {
        // role_id 2 and company_id 1 tie the user to shop 1, whose unit of 10 the amount checks
        // rely on.
        String name = "finance" + (++users);
        Users.User user = Host.server().users().add(name, new JSONObject().put("password", "pass1234")
                .put("company_id", 1).put("name", "کاربر " + name).put("role_id", 2));
        // Positive amounts are recorded as admin deposits and negative ones as cart purchases,
        // which sets the type and description each transaction row shows.
        for (long amount : ledger) finance().record(user, amount, amount > 0 ? "admin" : "buy_cart", amount > 0 ? "واریز توسط مدیر" : "خرید سبد");
        // The controller is kept because Host.payAtBank needs it to return from the bank page.
        controller = Host.startMain("نقش", name, "pass1234");
        main = controller.get();
        return user;
    }

    /**
     * The short idle lets the fragment transaction and first layout run before the caller looks
     * for views.
     */
    private void drawer(int item) {
        main.findViewById(item).performClick();
        Host.idle(300);
    }

    /**
     * Collects every text under the fragment container in view order, which the list assertions
     * compare with.
     */
    private List<String> screen() {
        return Host.texts(main.findViewById(R.id.activity_main_frg_container));
    }

    /**
     * Polls with the limit of 20000 passed to Host.idleUntil, since screens fill in from
     * asynchronous server calls.
     */
    private void waitFor(String text) {
        Host.idleUntil(() -> screen().contains(text), 20000);
    }

    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        Host.idle(200);
    }

    /** The cheques and receipts screen, then its button's menu item (the cheque or the receipt form). */
    private void submitForm(int menuItem) {
        drawer(R.id.drawer_rl_container_drawer_item_financial);
        // The floating button appears only once the list screen is up, so clicking earlier could
        // miss it.
        Host.idleUntil(() -> main.findViewById(R.id.floatingBtn).isShown(), 20000);
        click(R.id.floatingBtn);
        click(menuItem);
    }

    /**
     * Depth-first, parent before children, so results come in layout order; pickDate relies on
     * that order for its wheels and OK button.
     */
    private static <T extends View> List<T> all(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all(((ViewGroup) view).getChildAt(i), type, out);
        return out;
    }

    /** The user's pick in the Persian date picker the form opened (month 0-based), then OK. */
    private void pickDate(int dateButton, int year, int month, int day) {
        click(dateButton);
        // The date picker is a framework fragment, so it is found through getFragmentManager, not
        // the support manager.
        View picker = main.getFragmentManager().findFragmentByTag("DatePickerDialog").getView();
        List<NumberPicker> wheels = all(picker, NumberPicker.class, new ArrayList<>());
        // The first three wheels are taken as year, month and day; the month is 0-based, so 8
        // shows up in the form as 9.
        wheels.get(0).setValue(year);
        wheels.get(1).setValue(month);
        wheels.get(2).setValue(day);
        // The first button found in the dialog is taken to be OK.
        all(picker, Button.class, new ArrayList<>()).get(0).performClick();
        Host.idle(200);
    }

    private String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void creditShowsTheLedgerAndItsButtonOpensCharge() throws Exception {
        // 400000 − 150000 = 250000 base units, which is 25,000 at the unit of 10.
        start(400000, -150000);
        drawer(R.id.drawer_rl_container_drawer_item_money_bag);
        // The last line stays 0 because this shop gives the user no credit line.
        waitFor("25,000 تومان");
        // usable (twice), remained, the shop's credit line
        assertEquals(Arrays.asList("25,000 تومان", "25,000 تومان", "25,000 تومان", "0 تومان", "شارژ حساب"), screen());

        click(R.id.addCreditBtn);
        Host.idle(300);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.activity_main_frg_container) instanceof ChargeFragment);
    }

    @Test
    public void chargeOpensTheBankPageAndOnlyAPaidChargeGrowsTheCredit() throws Exception {
        Users.User user = start(100000);
        drawer(R.id.drawer_rl_container_drawer_item_charge);
        Spinner banks = main.findViewById(R.id.frg_charge_spinner_banks);
        Host.idleUntil(() -> banks.getAdapter() != null, 20000);
        assertEquals("زرین پال", ((SimpleItem) banks.getAdapter().getItem(1)).name);   // no title: the module type's name

        type(R.id.frg_charge_txt_amount, "20000");
        click(R.id.frg_charge_btn_submit);
        Host.idle(1000);
        // Bank.answer defaults to refusing, so the bank returns status=false and the credit must
        // stay at the seeded 100000.
        assertEquals("talsatra://payment/charge?status=false", Host.payAtBank(controller));
        assertEquals("شارژ حساب انجام نشد.", latestToast());
        assertEquals(100000, finance().credit(user), 0);

        // The override is undone in finally so a failed assertion cannot leave later tests with a
        // bank that approves.
        Bank.answer = p -> true;
        try {
            click(R.id.frg_charge_btn_submit);
            Host.idle(1000);
            assertEquals("talsatra://payment/charge?status=true", Host.payAtBank(controller));
        } finally {
            Bank.answer = p -> false;
        }
        assertEquals("شارژ حساب با موفقیت انجام شد.", latestToast());
        drawer(R.id.drawer_rl_container_drawer_item_money_bag);
        // 100000 base units show as 10,000; the 20,000 typed is added only after the approved
        // payment.
        waitFor("30,000 تومان");   // 10,000 + the 20,000 charged
    }

    @Test
    public void transactionsShowCreditDebitAndBalanceAndRefresh() throws Exception {
        // Seeds 300000 and −120000, shown as 30,000 and −12,000 with a running balance of 18,000.
        Users.User user = start(300000, -120000);
        drawer(R.id.drawer_rl_container_drawer_item_credit_account);
        RecyclerView list = main.findViewById(R.id.frg_transaction_list_recycle);
        Host.idleUntil(() -> list.getChildCount() == 2, 20000);
        String today = FinanceApi.today();
        assertEquals(Arrays.asList("ردیف: 1", today, "شرح: واریز توسط مدیر", "نوع: ثبت توسط مدیر",
                "بستانکار", "30,000 تومان", "بدهکار", "0", "30,000 تومان"), Host.texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("ردیف: 2", today, "شرح: خرید سبد", "نوع: خرید سبد",
                "بستانکار", "0", "بدهکار", "-12,000 تومان", "18,000 تومان"), Host.texts(list.getChildAt(1)));

        // A receipt recorded on the server after the list loaded shows up only through the
        // pull-to-refresh below.
        finance().record(user, 50000, "receipt", "فیش ۴۴۱");
        refresh(main.findViewById(R.id.frg_transaction_list_swipe_refresh));
        Host.idleUntil(() -> list.getAdapter().getItemCount() == 3, 20000);
        // Scrolling makes the RecyclerView bind row 2, so a view holder exists to read; its 5,000
        // raises the balance from 18,000 to 23,000.
        list.scrollToPosition(2);
        Host.idle(200);
        assertTrue(Host.texts(list.findViewHolderForAdapterPosition(2).itemView).containsAll(Arrays.asList("نوع: فیش", "5,000 تومان", "23,000 تومان")));
    }

    @Test
    public void chequesAndReceiptsListOpensTheirDetails() {
        // A seeded stub-server account that already holds three cheques and receipts, not a user
        // made by start().
        controller = Host.startMain("نقش", "sara", "sara1234");
        main = controller.get();
        drawer(R.id.drawer_rl_container_drawer_item_financial);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        Host.idleUntil(() -> list.getChildCount() == 3, 20000);
        assertEquals("مالی", ((TextView) main.findViewById(R.id.activity_main_toolbar_txt_page_title)).getText().toString());
        assertEquals(Arrays.asList("25,000 تومان", "1405/09/18", "لغو شده", "حواله کارت به کارت"), Host.texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("150,000 تومان", "1405/09/20", "بررسی نشده", "چک ثبت شده"), Host.texts(list.getChildAt(2)));

        // The details dialogs are added to this fragment's child manager, so it is captured before
        // the rows are clicked.
        Fragment financial = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_frg_container);
        list.getChildAt(2).performClick();
        Host.idle(300);
        assertEquals(Arrays.asList("بانک ملت", "1234", "150,000 تومان", "1405/10/01", "سارا محمدی", "0123456789",
                "چک بابت سفارش کارت ویزیت", "مشاهده تصویر"),
                Host.texts(financial.getChildFragmentManager().findFragmentByTag("dialog_check_details").getView()));
        list.getChildAt(0).performClick();
        Host.idle(300);
        assertEquals(Arrays.asList("بانک تجارت، کارت ۵۸۵۹۸۳۱۰۰۰۱۲۳۴۵۶", "کارت به کارت", "25,000 تومان", "1405/09/18", "918273"),
                Host.texts(financial.getChildFragmentManager().findFragmentByTag("dialog_receipt_details").getView()));
    }

    @Test
    public void statusFilterListsOnlyTheChosenStatuses() {
        controller = Host.startMain("نقش", "sara", "sara1234");
        main = controller.get();
        drawer(R.id.drawer_rl_container_drawer_item_financial);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        Host.idleUntil(() -> list.getChildCount() >= 3, 20000);

        // The filters start all on; each click turns one status off and reloads the list from the
        // server.
        click(R.id.acceptedFilterBtn);     // off: pending and rejected stay
        click(R.id.pendingStatusBtn);      // off: rejected alone
        Host.idleUntil(() -> list.getChildCount() == 1, 20000);
        assertTrue(Host.texts(list.getChildAt(0)).contains("لغو شده"));

        // With every filter off the app asks for no status, and the server then lists all rows
        // again.
        click(R.id.notAcceptedFilterBtn);  // none chosen: no status is asked for, the server lists all
        Host.idleUntil(() -> list.getChildCount() >= 3, 20000);
    }

    @Test
    public void submitChequeWithPickedDateAndPhoto() throws Exception {
        // No ledger rows: the user starts with no receipts, so index 0 below is the cheque just
        // sent.
        Users.User user = start();
        submitForm(R.id.checkHolder);
        type(R.id.checkBankNameExt, "بانک سپه");
        type(R.id.checkBranchCodeExt, "0321");
        type(R.id.checkAmountExt, "120000");
        type(R.id.checkAccountOwner, "مریم احمدی");
        type(R.id.accountNumberExt, "44556677");
        type(R.id.receiptNumberExt, "100234");
        pickDate(R.id.checkDateBtn, 1405, 8, 25);   // 25 Azar 1405
        assertEquals("1405/9/25", ((EditText) main.findViewById(R.id.checkDateExt)).getText().toString());

        click(R.id.receiptPicUploader);
        click(R.id.chooseFromGallery);
        // The picked image is sent as a JPEG, which the first two bytes FF D8 confirm on the
        // server side.
        pick(main, 40, 20);
        assertTrue(screen().contains("فایل پیوست شد."));

        click(R.id.checkSubmitBtn);
        Host.idleUntil(() -> "چک با موفقیت ثبت شد.".equals(latestToast()), 20000);
        waitFor("120,000 تومان");   // back on the list, which holds the new cheque
        JSONObject cheque = finance().receiptsOf(user).getJSONObject(0);
        // 120000 typed × the unit of 10 = 1200000 stored.
        assertEquals(1200000, cheque.getInt("amount"));   // × the shop's unit 10
        assertEquals("1405/9/25", cheque.getString("receipt_date"));
        assertEquals("بانک سپه|0321|مریم احمدی|44556677|100234", cheque.getString("bank") + "|" + cheque.getString("branch_code")
                + "|" + cheque.getString("account_owner") + "|" + cheque.getString("account_number") + "|" + cheque.getString("receipt_number"));
        byte[] image = finance().image(cheque.getString("pic"));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(image, 2));   // the JPEG the app sent
    }

    @Test
    public void submitCardToCardReceipt() throws Exception {
        Users.User user = start();
        submitForm(R.id.receiptHolder);
        Spinner banks = main.findViewById(R.id.frg_receipt_spinner_banks);
        Host.idleUntil(() -> banks.getAdapter() != null, 20000);
        Host.idle(300);
        ((Spinner) main.findViewById(R.id.frg_receipt_spinner_paymentType)).setSelection(2);   // کارت به کارت
        banks.setSelection(1);
        type(R.id.receiptAmountExt, "45000");
        type(R.id.receiptNumber, "918273");
        // Day 30 of the last month is accepted only because 1403 is a leap year in the Persian
        // calendar.
        pickDate(R.id.receiptDateBtn, 1403, 11, 30);   // 30 Esfand of the leap year 1403
        assertEquals("1403/12/30", ((EditText) main.findViewById(R.id.receiptDateExt)).getText().toString());

        click(R.id.receiptSubmitBtn);
        Host.idleUntil(() -> "حواله با موفقیت ثبت شد.".equals(latestToast()), 20000);
        JSONObject receipt = finance().receiptsOf(user).getJSONObject(0);
        assertEquals(3, receipt.getInt("type"));
        assertEquals(2, receipt.getInt("receipt_bank"));
        // 45000 typed × 10 = 450000; with no photo attached, pic is stored as the empty string.
        assertEquals(450000, receipt.getInt("amount"));
        assertEquals("1403/12/30", receipt.getString("receipt_date"));
        assertEquals("", receipt.getString("pic"));
    }

    @Test
    public void chequeAndReceiptChecksNameTheMissingFieldAndSendNothing() throws Exception {
        Users.User user = start();
        submitForm(R.id.checkHolder);
        // Each step fills one more field and expects the toast for the next check in the form's
        // order, e.g. "checkAmountExt:1000" types 1000 into that field and then the bank name is
        // reported missing.
        String[][] cheque = {{"", "مقدار باید بیشتر از صفر باشد."}, {"checkAmountExt:1000", "نام بانک وارد نشده است."},
                {"checkBankNameExt:ملت", "کد شعبه وارد نشده است."}, {"checkBranchCodeExt:12", "صاحب حساب وارد نشده است."},
                {"checkAccountOwner:مریم", "شماره حساب وارد نشده است."}, {"accountNumberExt:99", "تاریخ ثبت چک انتخاب نشده است."}};
        for (String[] step : cheque) {
            // The field name is resolved to its R.id constant by reflection; getInt(null) works
            // because the ids are static fields.
            if (!step[0].isEmpty()) type(R.id.class.getField(step[0].split(":")[0]).getInt(null), step[0].split(":")[1]);
            click(R.id.checkSubmitBtn);
            assertEquals(step[1], latestToast());
        }
        // Back closes the cheque form; the longer idle lets the list screen come back so its
        // floating button can be clicked.
        main.onBackPressed();
        Host.idle(1500);
        click(R.id.floatingBtn);
        click(R.id.receiptHolder);
        Host.idleUntil(() -> ((Spinner) main.findViewById(R.id.frg_receipt_spinner_banks)).getAdapter() != null, 20000);
        Host.idle(300);
        click(R.id.receiptSubmitBtn);
        // With nothing chosen, the payment type is the first check of the receipt form, before the
        // amount and the date.
        assertEquals("روش پرداخت انتخاب نشده است.", latestToast());
        ((Spinner) main.findViewById(R.id.frg_receipt_spinner_paymentType)).setSelection(1);
        click(R.id.receiptSubmitBtn);
        assertEquals("مقدار باید بیشتر از صفر باشد.", latestToast());
        type(R.id.receiptAmountExt, "5000");
        click(R.id.receiptSubmitBtn);
        assertEquals("تاریخ ثبت حواله انتخاب نشده است.", latestToast());
        // The extra idle gives any stray request time to reach the server before it is checked
        // that nothing was stored.
        Host.idle(500);
        assertEquals(0, finance().receiptsOf(user).length());
    }
}

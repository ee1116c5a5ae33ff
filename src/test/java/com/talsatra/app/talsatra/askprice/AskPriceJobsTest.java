/*
 * These Robolectric tests drive the price-request screens end to end against a stub server. Each
 * test creates a fresh user, opens ActivityMain and interacts with views by id or shown text. It
 * waits on toasts, list sizes or server state using Host.idleUntil, then checks the request,
 * replies, notifications and cart the server recorded. The tests share no state beyond the server,
 * because each one works with its own new user.
 */
package com.talsatra.app.talsatra.askprice;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.talsatra.app.talsatra.JobSteps;
import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubserver.AskPriceApi;
import stubserver.CartApi;
import stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Price requests from the drawer: create one from a category's question form, as a guest too; read, reply, accept an offer. */
@RunWith(RobolectricTestRunner.class)
public class AskPriceJobsTest {

    /**
     * Goes from the empty request list to the category picker, then through each required-field
     * check of the generated form, and finally to the stored HTML content.
     */
    @Test
    public void createRequestFromCategoryForm() throws Exception {
        // A brand-new user has no requests, which is what makes the empty-list toast appear below.
        String user = JobSteps.newUser(null);
        ActivityMain main = Host.startMain("نقش", user, "pass1234").get();
        main.findViewById(R.id.drawer_rl_container_drawer_item_ask_price).performClick();
        // Waiting for this toast confirms that the list request has completed before the screen is
        // inspected.
        Host.idleUntil(() -> ShadowToast.showedToast("استعلام قیمتی ثبت نشده است."), 20000);
        Fragment list = JobSteps.screen(main);
        assertEquals("استعلام قیمت", ((android.widget.TextView) main.findViewById(R.id.activity_main_toolbar_txt_page_title)).getText().toString());
        list.getView().findViewById(R.id.frg_ask_price_btn_submit).performClick();
        Host.idle(300);
        // The category picker lives in the list fragment's child manager under this tag, not in
        // the activity's manager.
        DialogFragment categories = (DialogFragment) list.getChildFragmentManager().findFragmentByTag("dialog_special_list");
        RecyclerView choices = categories.getDialog().findViewById(R.id.recyclerView);
        // Two rows means both categories have loaded; asserting on the texts earlier could see a
        // partly filled list.
        Host.idleUntil(() -> choices.getChildCount() == 2, 20000);
        assertEquals(Arrays.asList("چاپ روی لیوان", "چاپ کاتالوگ"), Host.texts(choices));
        JobSteps.tap(choices, "چاپ کاتالوگ");

        View form = JobSteps.screen(main).getView();
        // The form builds its fields after loading the category's questions, so a generated id
        // appearing means the form is ready.
        Host.idleUntil(() -> form.findViewById(121) != null, 20000);
        assertEquals("استعلام قیمت چاپ کاتالوگ", ((android.widget.TextView) main.findViewById(R.id.activity_main_toolbar_txt_page_title)).getText().toString());
        form.findViewById(R.id.frg_ask_price_create_btn_submit).performClick();
        // Validation stops at the first missing input, so each submit here is expected to show
        // exactly one toast.
        assertTrue(ShadowToast.showedToast("عنوان وارد نشده است."));
        ((PersianText) form.findViewById(R.id.frg_ask_price_create_txt_tile)).setText("کاتالوگ محصولات");
        ((EditText) form.findViewById(101)).setText("۱۶");
        ((RadioButton) form.findViewById(111)).setChecked(true);
        form.findViewById(R.id.frg_ask_price_create_btn_submit).performClick();
        assertTrue(ShadowToast.showedToast("پر کردن  زمان الزامی است."));

        JobSteps.tap(form, "انتخاب تاریخ");
        Host.idle(300);
        android.app.DialogFragment picker = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("DatePickerDialog");
        JobSteps.tap(picker.getView(), "تایید");
        PersianCalendar now = new PersianCalendar();
        // PersianCalendar months count from zero, so one is added. This matches the unpadded
        // year/month/day text the picker writes into the field.
        String today = now.getPersianYear() + "/" + (now.getPersianMonth() + 1) + "/" + now.getPersianDay();
        assertEquals(today, ((EditText) form.findViewById(121)).getText().toString());
        form.findViewById(131).performClick();
        form.findViewById(R.id.chooseFromGallery).performClick();
        // The gallery chooser must already be launched, since pick answers the last activity
        // started for a result.
        JobSteps.pick(main, 8, 8);
        ((PersianText) form.findViewById(R.id.frg_ask_price_create_txt_content)).setText("۲۰۰ نسخه");
        form.findViewById(R.id.frg_ask_price_create_btn_submit).performClick();
        Host.idleUntil(() -> ShadowToast.showedToast("استعلام قیمت با موفقیت ثبت شد."), 20000);

        // The request is read from the server, which proves the form was actually submitted and
        // not just validated locally.
        JSONObject sent = Host.server().area(AskPriceApi.class).requestsOf(Host.server().users().byUsername(user).id).getJSONObject(0);
        assertEquals("کاتالوگ محصولات", sent.getString("title"));
        String content = sent.getString("content");
        // Each answer appears as "group - label : value" followed by a br tag. The uploaded image
        // becomes a link under /upload/1/product_special/, and the free text follows a br, br, hr
        // separator.
        assertTrue(content, content.startsWith("مشخصات - تعداد صفحات : ۱۶<br>نوع کاغذ : گلاسه<br>زمان - تاریخ تحویل : " + today + "<br>تصاویر - نمونه طرح : <a href=\"/upload/1/product_special/"));
        assertTrue(content, content.endsWith("<br><br><hr>۲۰۰ نسخه"));
        assertEquals(1, sent.getJSONArray("files").length());
        // The file entry has no leading slash while the link in the content does, so the
        // comparison uses only the part after the folder prefix.
        assertTrue(content.contains(sent.getJSONArray("files").getString(0).substring("upload/1/product_special/".length())));
    }

    @Test
    public void guestLogsInAndTheRequestGoesOut() throws Exception {
        // The user exists on the server but the app starts logged out, so the login has to happen
        // partway through the flow.
        String user = JobSteps.newUser(null);
        ActivityMain main = Host.startMain("نقش", null, null).get();
        // The form is opened directly for category 2, skipping the drawer and the category picker.
        main.showAskPriceCreate(2, "چاپ روی لیوان");
        View form = JobSteps.screen(main).getView();
        Host.idleUntil(() -> form.findViewById(202) != null, 20000);
        // With the title field hidden, the request's title comes from the category name, as the
        // assertion at the end shows.
        assertFalse(form.findViewById(R.id.formTitleContainer).isShown());
        form.findViewById(R.id.frg_ask_price_create_btn_submit).performClick();
        assertTrue(ShadowToast.showedToast("پر کردن یکی از موارد رنگ لیوان الزامی است."));
        ((CheckBox) form.findViewById(202)).setChecked(true);
        form.findViewById(R.id.frg_ask_price_create_btn_submit).performClick();
        assertTrue(ShadowToast.showedToast("متن پیام وارد نشده است."));
        ((PersianText) form.findViewById(R.id.frg_ask_price_create_txt_content)).setText("۵۰ لیوان با لوگو");
        form.findViewById(R.id.frg_ask_price_create_btn_submit).performClick();
        // Submitting as a guest opens the login dialog instead of sending the request.
        Host.idle(500);

        DialogFragment login = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog_login");
        View page = login.getDialog().getWindow().getDecorView();
        ((PersianText) page.findViewById(R.id.frg_login_txt_username)).setText(user);
        ((PersianText) page.findViewById(R.id.frg_login_txt_password)).setText("pass1234");
        page.findViewById(R.id.frg_login_btn_submit).performClick();
        // The success toast after login shows that the pending request was sent without a second
        // submit.
        Host.idleUntil(() -> ShadowToast.showedToast("استعلام قیمت با موفقیت ثبت شد."), 20000);

        JSONObject sent = Host.server().area(AskPriceApi.class).requestsOf(Host.server().users().byUsername(user).id).getJSONObject(0);
        assertEquals("چاپ روی لیوان", sent.getString("title"));
        // The single checked option is rendered as "label : value", then the separator and the
        // message text.
        assertEquals("رنگ لیوان : مشکی<br><br><hr>۵۰ لیوان با لوگو", sent.getString("content"));
    }

    @Test
    public void readReplyAndAcceptTheLastOffer() throws Exception {
        String user = JobSteps.newUser(null);
        int userId = Host.server().users().byUsername(user).id;
        AskPriceApi shop = Host.server().area(AskPriceApi.class);
        // The request and both offers are created on the server before the app starts, so the
        // first list load already contains them.
        int id = shop.open(userId, 1, "چاپ ۱۰۰۰ تراکت", "تراکت A5 دورو").getInt("id");
        shop.offer(id, "مریم احمدی", "روی کاغذ تحریر", 9000000, 0, 1000, 0, 0);
        // The arguments 11000000, 3000000, 1000, 15 and 21 appear in the row as price, prepayment,
        // count, width and length, as the text checked below shows.
        int last = shop.offer(id, "مریم احمدی", "روی کاغذ گلاسه", 11000000, 3000000, 1000, 15, 21).getInt("id");
        // The server counts three unseen notifications at this point, and opening the detail
        // screen must bring that to zero.
        assertEquals(3, JobSteps.unseen(userId));
        ActivityMain main = Host.startMain("نقش", user, "pass1234").get();
        main.findViewById(R.id.drawer_rl_container_drawer_item_ask_price).performClick();
        RecyclerView rows = JobSteps.screen(main).getView().findViewById(R.id.frg_ask_price_list_recycle);
        Host.idleUntil(() -> rows.getChildCount() == 1, 20000);
        JobSteps.tap(rows, "مشاهده");
        View detail = JobSteps.screen(main).getView();
        RecyclerView thread = detail.findViewById(R.id.frg_ask_price_detail_recycle);
        // Three thread items are the request and its two offers; the adapter is null until the
        // first reply arrives.
        Host.idleUntil(() -> thread.getAdapter() != null && thread.getAdapter().getItemCount() == 3, 20000);
        // Polling the server shows that the detail screen marks the notifications as seen on its
        // own.
        Host.idleUntil(() -> JobSteps.unseen(userId) == 0, 20000);

        detail.findViewById(R.id.frg_ask_price_detail_img_send).performClick();
        assertTrue(ShadowToast.showedToast("متن پیام وارد نشده است."));
        ((PersianText) detail.findViewById(R.id.frg_ask_price_detail_txt_reply_content)).setText("زمان تحویل؟");
        detail.findViewById(R.id.frg_ask_price_detail_img_send).performClick();
        Host.idleUntil(() -> thread.getAdapter().getItemCount() == 4, 20000);
        // After the user's reply, the server records the request with status 5.
        assertEquals(5, shop.requestsOf(userId).getJSONObject(0).getInt("status"));

        // Position 2 is the last offer. Scrolling lays out its row, so its texts can be found
        // among the visible views.
        thread.scrollToPosition(2);
        Host.idle(300);
        String offer = "قیمت پیشنهادی : 11000000 و تعداد : 1000 و مبلغ پیش پرداخت : 3000000 و عرض : 15 و طول : 21";
        assertTrue(Host.texts(thread).toString(), Host.texts(thread).containsAll(Arrays.asList(offer, "پذیرش پیشنهاد")));
        // Of the two offers, only one row shows the accept button, so exactly one match is
        // expected.
        assertEquals(1, Host.texts(thread).stream().filter("پذیرش پیشنهاد"::equals).count());
        JobSteps.tap(thread, "پذیرش پیشنهاد");
        Host.idle(300);
        DialogFragment accept = (DialogFragment) JobSteps.screen(main).getChildFragmentManager().findFragmentByTag("dialog_accept_offer");
        assertTrue(Host.texts(accept.getDialog().getWindow().getDecorView()).toString().contains(offer));
        accept.getDialog().findViewById(R.id.acceptBtn).performClick();
        Host.idleUntil(() -> Host.texts(thread).contains("پذیرفته شده توسط " + user), 20000);
        // the label reads as given, the username not put in capitals
        android.widget.TextView label = (android.widget.TextView) JobSteps.find(thread, "پذیرفته شده توسط " + user);
        // The text is compared after any transformation method is applied, because an all-caps
        // transform would change how the username is shown.
        assertEquals("پذیرفته شده توسط " + user, label.getTransformationMethod() == null ? label.getText().toString()
                : label.getTransformationMethod().getTransformation(label.getText(), label).toString());

        assertEquals(1, shop.requestsOf(userId).getJSONObject(0).getInt("status"));
        JSONArray cart = Host.server().area(CartApi.class).cart(Host.server().users().byId(userId));
        assertEquals(1, cart.length());
        // Accepting the offer puts one cart item on the server, carrying the offer's price as
        // total amount, its prepayment as the user's payment, and the last offer's id.
        assertEquals(11000000, cart.getJSONObject(0).getInt("total_amount"));
        assertEquals(3000000, cart.getJSONObject(0).getInt("user_payment_amount"));
        assertEquals(last, cart.getJSONObject(0).getInt("suggestion_id"));
    }
}

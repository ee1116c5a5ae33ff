/*
 * Drives the drawer's message box under Robolectric against the stub server: one test creates a
 * ticket with a department and an attachment, the other reads a ticket the server opened and
 * replies to it. Each test registers a new user with JobSteps.newUser, so the server's ticket list
 * for that user starts empty. Results on screen are checked through ShadowToast and list rows,
 * then against the records TicketApi stores.
 */
package com.talsatra.app.talsatra.ticket;

import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.JobSteps;
import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Host;
import stubserver.TicketApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Tickets from the drawer's message box: open one with a department and an attachment; read one (its notification then seen) and reply. */
@RunWith(RobolectricTestRunner.class)
public class TicketJobsTest {

    @Test
    public void openTicketWithDepartmentAndAttachment() throws Exception {
        String user = JobSteps.newUser(null);
        ActivityMain main = Host.startMain("نقش", user, "pass1234").get();
        main.findViewById(R.id.drawer_rl_container_drawer_item_message_box).performClick();
        // The empty-list toast shows that the new user has no tickets before the form is opened.
        Host.idleUntil(() -> ShadowToast.showedToast("تیکتی ثبت نشده است."), 20000);
        JobSteps.screen(main).getView().findViewById(R.id.frg_ticket_btn_submit).performClick();
        View form = JobSteps.screen(main).getView();
        Spinner departments = form.findViewById(R.id.frg_ticket_spinner_departments);
        Host.idleUntil(() -> departments.getAdapter() != null, 20000);
        // The department spinner must list three entries from the server.
        assertEquals(3, departments.getAdapter().getCount());

        form.findViewById(R.id.frg_ticket_create_btn_submit).performClick();
        // Submitting with no title and no text must show both missing-field toasts from a single
        // click.
        assertTrue(ShadowToast.showedToast("عنوان وارد نشده است.") && ShadowToast.showedToast("متن پیام وارد نشده است."));

        // The entry at index 1 is sent as department_id 2, as the server check below requires.
        departments.setSelection(1);
        ((PersianText) form.findViewById(R.id.frg_ticket_create_txt_tile)).setText("فاکتور رسمی");
        ((PersianText) form.findViewById(R.id.frg_ticket_create_txt_content)).setText("لطفا فاکتور رسمی صادر کنید.");
        form.findViewById(R.id.frg_ticket_create_img_btn_attach).performClick();
        // Completes the pick that the attach button started, so the submit carries an attachment.
        JobSteps.pick(main, 8, 8);
        form.findViewById(R.id.frg_ticket_create_btn_submit).performClick();
        Host.idleUntil(() -> ShadowToast.showedToast("تیکت با موفقیت ثبت شد."), 20000);
        RecyclerView rows = JobSteps.screen(main).getView().findViewById(R.id.frg_ticket_list_recycle);
        Host.idleUntil(() -> rows.getChildCount() == 1, 20000);
        assertTrue(Host.texts(rows).toString(), Host.texts(rows).containsAll(java.util.Arrays.asList("فاکتور رسمی", "در انتظار پاسخ")));

        JSONArray sent = Host.server().area(TicketApi.class).ticketsOf(Host.server().users().byUsername(user).id);
        assertEquals(1, sent.length());
        assertEquals(2, sent.getJSONObject(0).getInt("department_id"));
        // The stored attachment path shows that the file was uploaded with the ticket.
        assertTrue(sent.getJSONObject(0).getString("attachment").startsWith("uploads/ticket/"));
    }

    @Test
    public void readTicketAndReplyWithAttachment() throws Exception {
        String user = JobSteps.newUser(null);
        int userId = Host.server().users().byUsername(user).id;
        int ticketId = Host.server().area(TicketApi.class).open(userId, 1, 3, "مریم احمدی", "تسویه فاکتور", "مانده فاکتور را تسویه کنید.").getInt("id");
        // The ticket opened on the server leaves one unseen notice before the app starts.
        assertEquals(1, JobSteps.unseen(userId));
        ActivityMain main = Host.startMain("نقش", user, "pass1234").get();
        main.findViewById(R.id.drawer_rl_container_drawer_item_message_box).performClick();
        RecyclerView rows = JobSteps.screen(main).getView().findViewById(R.id.frg_ticket_list_recycle);
        Host.idleUntil(() -> rows.getChildCount() == 1, 20000);
        rows.getChildAt(0).findViewById(R.id.holder_ticket_btn_detail).performClick();
        View detail = JobSteps.screen(main).getView();
        RecyclerView thread = detail.findViewById(R.id.frg_ticket_detail_recycle);
        Host.idleUntil(() -> thread.getChildCount() == 1, 20000);
        // Opening the ticket detail must bring the unseen count to 0.
        Host.idleUntil(() -> JobSteps.unseen(userId) == 0, 20000);
        assertTrue(Host.texts(thread).toString(), Host.texts(thread).containsAll(java.util.Arrays.asList("مریم احمدی", "مانده فاکتور را تسویه کنید.")));

        detail.findViewById(R.id.frg_ticket_detail_img_send).performClick();
        // An empty reply is refused with the missing-text toast before anything is sent.
        assertTrue(ShadowToast.showedToast("متن پیام وارد نشده است."));
        ((PersianText) detail.findViewById(R.id.frg_ticket_detail_txt_reply_content)).setText("رسید واریز پیوست شد.");
        detail.findViewById(R.id.frg_ticket_detail_img_attach).performClick();
        JobSteps.pick(main, 8, 8);
        detail.findViewById(R.id.frg_ticket_detail_img_send).performClick();
        // The thread grows to two entries once the server accepts the reply.
        Host.idleUntil(() -> thread.getAdapter().getItemCount() == 2, 20000);
        assertTrue(ShadowToast.showedToast("پاسخ شما با موفقیت ارسال شد."));

        JSONArray all = Host.server().area(TicketApi.class).ticketsOf(userId);
        // The reply is stored as the user's second record, linked to the opened ticket through
        // parent_id.
        assertEquals(ticketId, all.getJSONObject(1).getInt("parent_id"));
        assertEquals(2, all.getJSONObject(1).getInt("type"));
        assertTrue(all.getJSONObject(1).getString("attachment").startsWith("uploads/ticket/"));
        assertEquals(1, all.getJSONObject(0).getInt("status"));
    }
}

/*
 * Robolectric tests of the drawer's feedback form against the stub server. One test logs in a
 * fresh user, submits without a description to see the refusal, then adds a description and a
 * gallery attachment and reads the stored feedback back from TicketApi. The other submits as a
 * user made with "email_confirmed" and drives the confirm-email dialog that the feedback fragment
 * opens in its child fragment manager. It first gives a malformed address, which must leave the
 * dialog up, then a well-formed one, which must dismiss it.
 */
package com.talsatra.app.talsatra.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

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

import stubserver.Host;
import stubserver.TicketApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Feedback from the drawer: sent with an attachment; a description is required; an unconfirmed e-mail is asked to be confirmed (a malformed one is refused). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {

    @Test
    public void sendFeedbackWithAttachment() throws Exception {
        // A new stub-server user keeps this feedback apart from other tests' records, so last()
        // below is this user's entry.
        String user = JobSteps.newUser(null);
        ActivityMain main = Host.startMain("نقش", user, "pass1234").get();
        main.findViewById(R.id.drawer_rl_container_drawer_item_feedback).performClick();
        View form = JobSteps.screen(main).getView();
        assertEquals("انتقادات و پیشنهادات", ((TextView) main.findViewById(R.id.activity_main_toolbar_txt_page_title)).getText().toString());
        ((PersianText) form.findViewById(R.id.frg_feedback_txt_title)).setText("پیشنهاد");
        // Only the title is filled in, so this submit must stop at the missing-description toast
        // before any request is made.
        form.findViewById(R.id.frg_feedback_btn_submit).performClick();
        assertTrue(ShadowToast.showedToast("توضیحات وارد نشده است."));

        ((PersianText) form.findViewById(R.id.frg_feedback_txt_description)).setText("ارسال با پیک هم اضافه شود.");
        // The attachment icon opens the source chooser; the gallery entry is picked and
        // JobSteps.pick completes the choice.
        form.findViewById(R.id.frg_feedback_attachment_file_img).performClick();
        form.findViewById(R.id.chooseFromGallery).performClick();
        JobSteps.pick(main, 8, 8);
        form.findViewById(R.id.frg_feedback_btn_submit).performClick();
        // Sending is asynchronous, so the test polls for the success toast instead of asserting
        // right after the click.
        Host.idleUntil(() -> ShadowToast.showedToast("پیام شما با موفقیت ارسال شد."), 20000);

        // The newest stored feedback is taken as the one just sent; its user_id must match the
        // stub server's id for the logged-in user.
        JSONObject sent = last(Host.server().area(TicketApi.class).feedbacks());
        assertEquals(Host.server().users().byUsername(user).id, sent.getInt("user_id"));
        assertEquals("ارسال با پیک هم اضافه شود.", sent.getString("description"));
        // Only the path prefix is checked, since the rest of the uploaded file's name is set on
        // the server side.
        assertTrue(sent.getString("file").startsWith("uploads/feedback/"));
    }

    @Test
    public void unconfirmedEmailOpensTheConfirmDialog() throws Exception {
        String user = JobSteps.newUser("email_confirmed");
        ActivityMain main = Host.startMain("نقش", user, "pass1234").get();
        main.findViewById(R.id.drawer_rl_container_drawer_item_feedback).performClick();
        Fragment feedback = JobSteps.screen(main);
        ((PersianText) feedback.getView().findViewById(R.id.frg_feedback_txt_description)).setText("سلام");
        feedback.getView().findViewById(R.id.frg_feedback_btn_submit).performClick();
        // Submitting with a description makes the fragment ask about the e-mail first; the dialog
        // is found by its tag in the feedback fragment's child manager once it has been added.
        Host.idleUntil(() -> feedback.getChildFragmentManager().findFragmentByTag("confirm_email_dialog") != null, 20000);

        DialogFragment confirm = (DialogFragment) feedback.getChildFragmentManager().findFragmentByTag("confirm_email_dialog");
        TextView email = confirm.getDialog().findViewById(R.id.userEmailExt);
        // The dialog is prefilled with the address the stub server holds for this user.
        assertEquals(user + "@mail.example", email.getText().toString());
        assertTrue(ShadowToast.showedToast("برای ارسال پیام ابتدا ایمیل خود را تایید کنید."));
        // An address with no "@" must be refused by the dialog itself: a malformed-address toast
        // and the dialog still added.
        email.setText("user.mail.example");
        confirm.getDialog().findViewById(R.id.acceptBtn).performClick();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.error_email_malformed)));
        assertTrue(confirm.isAdded());
        email.setText(user + "@work.example");
        confirm.getDialog().findViewById(R.id.acceptBtn).performClick();
        // A well-formed address is sent, and once the confirm-code toast appears the dialog must
        // have been dismissed.
        Host.idleUntil(() -> ShadowToast.showedToast(main.getString(R.string.emailWithConfirmCodeSendString)), 20000);
        assertFalse(confirm.isAdded());
    }

    /**
     * Precondition: the array is non-empty; on an empty one the index becomes -1 and getJSONObject
     * throws.
     */
    private static JSONObject last(JSONArray a) throws Exception {
        return a.getJSONObject(a.length() - 1);
    }
}

/*
 * Walks the account screens through Robolectric against the stub server. It covers login on its
 * page and in the dialog, registration and mobile activation on both, the register form's rules,
 * password recovery by SMS and by e-mail, and logout by the drawer or by a 403 reply. user makes
 * users on the server, and code reads back what the server would have sent. type fills a field and
 * fires its focus-loss listener, where several field checks run, so the order of type and click
 * calls decides which toasts appear. until runs the looper for up to 10 seconds.
 */
package com.talsatra.app.talsatra.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.talsatra.app.talsatra.JobSteps;
import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.dialog.LoginRegisterDialog;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.view.activity.ActivityMain;
import com.talsatra.app.talsatra.view.activity.ActivitySearchCompany;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import co.ronash.pushe.Pushe;
import stubserver.AccountApi;
import stubserver.Host;
import stubserver.NotificationApi;

import static com.talsatra.app.talsatra.JobSteps.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in (page, dialog), register and activate (page, dialog tab), recover a password, log out (the e-mail confirmation: FeedbackJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** An active user of shop 1, made on the server as an admin would. */
    private static void user(String username, String password, String mobile, String email) throws Exception {
        // The user is made active directly, so tests can log in without registering first.
        Host.server().users().add(username, new JSONObject().put("password", password).put("company_id", 1)
                .put("name", username).put("mobile", mobile).put("email", email));
    }

    private static String code(String to) {
        // The last code the stub sent to this mobile number or e-mail address.
        return Host.server().area(AccountApi.class).outbox.get(to);
    }

    /** Types into the field and leaves it, as focus moving on does. */
    private static void type(View root, int id, String text) {
        EditText field = root.findViewById(id);
        // Setting text does not move focus, so the listener is called by hand with hasFocus false.
        // settle then lets the checks it starts finish.
        field.setText(text);
        if (field.getOnFocusChangeListener() != null) field.getOnFocusChangeListener().onFocusChange(field, false);
        settle();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private static void until(BooleanSupplier done) {
        Host.idleUntil(done, 10000);
    }

    private static void untilToast(String text) {
        until(() -> ShadowToast.showedToast(text));
    }

    private static String title(ActivityMain main) {
        return ((TextView) main.findViewById(R.id.activity_main_toolbar_txt_page_title)).getText().toString();
    }

    /**
     * Waits until a view with this id exists, then returns the activity's content root, so later
     * lookups search the whole screen.
     */
    private static View page(ActivityMain main, int id) {
        until(() -> main.findViewById(id) != null);
        return main.findViewById(android.R.id.content);
    }

    /** The shared part of both register forms: name, username, mobile, passwords, male. */
    private static void fillRegisterForm(View root, String username, String mobile) {
        type(root, R.id.frg_register_txt_name, "کاربر تازه");
        type(root, R.id.frg_register_txt_username, username);
        type(root, R.id.frg_register_txt_mobile, mobile);
        type(root, R.id.frg_register_txt_password, username + "1234");
        type(root, R.id.frg_register_txt_password_confirm, username + "1234");
        ((Spinner) root.findViewById(6)).setSelection(1);
    }

    /**
     * reportedLoggedIn is a one-element array so the anonymous callback can store a result the
     * test reads afterwards. It is set true only when the reply succeeded and a user is stored as
     * logged in.
     */
    private static LoginRegisterDialog showLoginDialog(ActivityMain main, boolean[] reportedLoggedIn) {
        // as the order, price-request and gallery screens open it when nobody is logged in
        LoginRegisterDialog dialog = new LoginRegisterDialog();
        dialog.setResultListener(new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                reportedLoggedIn[0] = response.success && User.isLoggedIn(main);
            }

            @Override
            public void onResult(String message) {
            }
        });
        dialog.show(main.getSupportFragmentManager(), "dialog_login");
        // The dialog counts as ready once its view exists and holds the view with id 6.
        until(() -> dialog.getView() != null && dialog.getView().findViewById(6) != null);
        return dialog;
    }

    @Test
    public void loginPage() throws Exception {
        user("elham", "elham1234", "09120000010", "");
        ActivityMain main = Host.startMain("نقش", null, null).get();
        click(main.findViewById(R.id.activity_main_drawer), R.id.drawer_rl_container_drawer_item_login);
        View root = page(main, R.id.frg_login_btn_submit);
        assertEquals("ورود", title(main));

        // An empty submit reports the missing username and the missing password together.
        click(root, R.id.frg_login_btn_submit);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.error_no_username)) && ShadowToast.showedToast(main.getString(R.string.error_no_password)));
        type(root, R.id.frg_login_txt_username, "elham");
        type(root, R.id.frg_login_txt_password, "elham");
        // A wrong password shows the server's error and leaves nobody logged in.
        click(root, R.id.frg_login_btn_submit);
        untilToast("نام کاربری یا رمز عبور اشتباه است.");
        assertFalse(User.isLoggedIn(main));

        type(root, R.id.frg_login_txt_password, "elham1234");
        click(root, R.id.frg_login_btn_submit);
        // A right login leaves the login page. The drawer then shows the user's name and swaps
        // login for logout.
        until(() -> main.findViewById(R.id.frg_login_btn_submit) == null);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.alert_login_done)));
        assertEquals("elham", User.getCurrentUser(main).username);
        assertEquals("elham", ((TextView) main.findViewById(R.id.drawer_txt_user)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.drawer_rl_container_drawer_item_login).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawer_rl_container_drawer_item_logout).getVisibility());
        // the device's push id goes to the server after the login
        NotificationApi notifications = Host.server().area(NotificationApi.class);
        // Waits because the device record reaches the server only after the login; its pid must
        // equal the device's own push id.
        until(() -> notifications.device(Host.server().users().byUsername("elham")) != null);
        assertEquals(Pushe.getPusheId(main), notifications.device(Host.server().users().byUsername("elham")).optString("pid"));
    }

    @Test
    public void loginDialog() throws Exception {
        user("parisa", "parisa1234", "09120000011", "");
        ActivityMain main = Host.startMain("نقش", null, null).get();
        boolean[] reported = {false};
        LoginRegisterDialog dialog = showLoginDialog(main, reported);
        View root = dialog.getView();
        type(root, R.id.frg_login_txt_username, "parisa");
        type(root, R.id.frg_login_txt_password, "parisa1234");
        click(root, R.id.frg_login_btn_submit);
        // The dialog closes itself after the login, and the listener reports success.
        until(() -> !dialog.isAdded());
        assertTrue(reported[0]);
        assertEquals("parisa", ((TextView) main.findViewById(R.id.drawer_txt_user)).getText().toString());
    }

    @Test
    public void registerAndActivateInDialogThenLoggedIn() {
        ActivityMain main = Host.startMain("نقش", null, null).get();
        boolean[] reported = {false};
        LoginRegisterDialog dialog = showLoginDialog(main, reported);
        View root = dialog.getView();
        ((ViewPager) root.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 of the dialog's pager, set just above, is the register form. Its ten-digit mobile
        // fails on submit with the invalid-mobile toast, and an eleven-digit one then passes.
        fillRegisterForm(root, "leila", "0912000000");
        click(root, 1000);
        click(root, R.id.frg_register_btn_submit);
        untilToast(main.getString(R.string.error_mobile_invalid));
        type(root, R.id.frg_register_txt_mobile, "09120000002");
        // a chosen gender and occupation survive the partner box going on and off
        ((Spinner) root.findViewById(9)).setSelection(1);
        ((CheckBox) root.findViewById(R.id.frg_register_ch_partner)).setChecked(true);
        ((CheckBox) root.findViewById(R.id.frg_register_ch_partner)).setChecked(false);
        // Both spinner positions must stay as chosen after the partner box is ticked and unticked.
        assertEquals(1, ((Spinner) root.findViewById(6)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) root.findViewById(9)).getSelectedItemPosition());
        click(root, R.id.frg_register_btn_submit);
        // A valid submit replaces the form with the activation-code field inside the same dialog.
        until(() -> root.findViewById(R.id.frg_mobile_activation_txt_code) != null);

        // The code the stub sent to this mobile activates the account, closes the dialog and logs
        // the new user in.
        type(root, R.id.frg_mobile_activation_txt_code, code("09120000002"));
        click(root, R.id.frg_mobile_actiovation_btn_submit);
        until(() -> !dialog.isAdded());
        assertTrue(reported[0]);
        assertEquals("leila", User.getCurrentUser(main).username);
    }

    @Test
    public void registerAndActivatePageThenLogin() {
        ActivityMain main = Host.startMain("نقش", null, null).get();
        click(main.findViewById(R.id.activity_main_drawer), R.id.drawer_rl_container_drawer_item_register);
        // The register page counts as shown once the view with id 1000 exists.
        View root = page(main, 1000);
        assertEquals("ثبت نام", title(main));
        fillRegisterForm(root, "nima", "09120000001");
        click(root, 1000);
        type(root, R.id.frg_register_txt_email, "nima@mail.example");
        click(root, R.id.frg_register_btn_submit);
        page(main, R.id.frg_mobile_activation_txt_code);
        // The user exists on the server before activation. The gender position chosen in the form,
        // 1, is stored as 2, and the e-mail is kept.
        JSONObject made = Host.server().users().byUsername("nima").data;
        assertEquals(2, made.optInt("gender"));
        assertEquals("nima@mail.example", made.optString("email"));

        // A wrong code keeps the activation page and shows an error toast. The code actually sent
        // then activates the account and opens the login page.
        type(root, R.id.frg_mobile_activation_txt_code, "00000");
        click(root, R.id.frg_mobile_actiovation_btn_submit);
        untilToast("کد فعال‌سازی اشتباه است.");
        type(root, R.id.frg_mobile_activation_txt_code, code("09120000001"));
        click(root, R.id.frg_mobile_actiovation_btn_submit);
        page(main, R.id.frg_login_btn_submit);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.alert_activation_done)));

        type(root, R.id.frg_login_txt_username, "nima");
        type(root, R.id.frg_login_txt_password, "nima1234");
        click(root, R.id.frg_login_btn_submit);
        // Unlike the dialog, the page flow needs a separate login after activation.
        until(() -> User.isLoggedIn(main));
        assertEquals("09120000001", User.getCurrentUser(main).mobile);
        // back on home, where register was opened from, with no spent page behind it; its tiles answer
        until(() -> JobSteps.screen(main) instanceof MainFragment);
        // A single back-stack entry shows the register, activation and login pages were not left
        // behind. A tile tap must then open the order screen.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        ProductOrderJobsTest.tapTile(main, "کارت ویزیت ساده");
        until(() -> JobSteps.screen(main) instanceof ProductOrderFragment);
    }

    /** A shop that sets no law gets no law box, and both register forms go through without it. */
    @Test
    public void registerWithoutALawSetting() throws Exception {
        ActivityMain main = Host.startMain("نقش", null, null).get();
        // Reads the shop's saved info from preferences, blanks its law setting and saves it back
        // before the register page opens.
        JSONObject shop = new JSONObject((String) UiHelper.getPreference(main, "talsatra_app", "company_info", 1));
        Company.saveCompanyInfo(shop.put("setting_site_law", "").toString(), main);
        click(main.findViewById(R.id.activity_main_drawer), R.id.drawer_rl_container_drawer_item_register);
        // Waited for by view 6. Neither form here clicks view 1000 before submitting, yet both
        // users must still be made on the server.
        View root = page(main, 6);
        fillRegisterForm(root, "shirin", "09120000005");
        click(root, R.id.frg_register_btn_submit);
        until(() -> Host.server().users().byUsername("shirin") != null);

        // The dialog's register tab must go through the same way.
        View dialog = showLoginDialog(main, new boolean[1]).getView();
        ((ViewPager) dialog.findViewById(R.id.pager)).setCurrentItem(1);
        fillRegisterForm(dialog, "kaveh", "09120000006");
        click(dialog, R.id.frg_register_btn_submit);
        until(() -> Host.server().users().byUsername("kaveh") != null);
    }

    /** The first block stops at its first failure; the second reports every missing field of the mode. */
    @Test
    public void registerRules() throws Exception {
        user("taken", "taken1234", "09120000012", "");
        ActivityMain main = Host.startMain("نقش", null, null).get();
        click(main.findViewById(R.id.activity_main_drawer), R.id.drawer_rl_container_drawer_item_register);
        View root = page(main, 1000);
        // An empty submit stops at the first failure, the username.
        click(root, R.id.frg_register_btn_submit);
        untilToast(main.getString(R.string.error_username_invalid));

        // The username check runs on focus loss. A taken name is checked with the server, and a
        // name with a space fails at once.
        type(root, R.id.frg_register_txt_username, "taken");
        untilToast(main.getString(R.string.error_username_used_before));
        type(root, R.id.frg_register_txt_username, "new user");
        assertTrue(ShadowToast.showedToast(main.getString(R.string.error_username_english_and_number)));
        type(root, R.id.frg_register_txt_username, "omid");
        // A ten-digit mobile shows the minimum-length toast on focus loss and fails again as
        // invalid on submit.
        type(root, R.id.frg_register_txt_mobile, "0912000001");
        assertTrue(ShadowToast.showedToast(main.getString(R.string.error_mobile_min_is_11)));
        click(root, R.id.frg_register_btn_submit);
        untilToast(main.getString(R.string.error_mobile_invalid));
        type(root, R.id.frg_register_txt_mobile, "09120000013");
        // View 11 gets a five-digit value, which is rejected on submit.
        type(root, 11, "12345");
        click(root, R.id.frg_register_btn_submit);
        untilToast(main.getString(R.string.error_national_code_invalid));

        type(root, 11, "0012345679");
        // A three-character password shows the minimum-length toast right away and the
        // invalid-password toast afterwards.
        type(root, R.id.frg_register_txt_password, "123");
        click(root, R.id.frg_register_btn_submit);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.error_password_min_is_4)));
        untilToast(main.getString(R.string.error_password_invalid));

        type(root, R.id.frg_register_txt_password, "omid1234");
        click(root, R.id.frg_register_btn_submit);
        // With the earlier fields valid, the next failure is the unchecked-law toast.
        untilToast(main.getString(R.string.error_no_law_checked));

        click(root, 1000);
        // From here every missing field of the mode is reported at once. Without partner, these
        // are name, password confirmation and gender, but not occupation.
        type(root, R.id.frg_register_txt_password_confirm, "OMID1234");
        click(root, R.id.frg_register_btn_submit);
        for (int error : new int[]{R.string.error_no_name, R.string.error_no_password_confirm, R.string.error_no_gender})
            assertTrue(main.getString(error), ShadowToast.showedToast(main.getString(error)));
        assertFalse(ShadowToast.showedToast(main.getString(R.string.error_no_occupation)));

        ((CheckBox) root.findViewById(R.id.frg_register_ch_partner)).setChecked(true);
        // Ticking partner adds phone, occupation, address and city to the required fields. After
        // these failed submits, no user exists on the server.
        click(root, R.id.frg_register_btn_submit);
        for (int error : new int[]{R.string.error_no_phone, R.string.error_no_occupation, R.string.error_no_address, R.string.error_no_city})
            assertTrue(main.getString(error), ShadowToast.showedToast(main.getString(error)));
        assertNull(Host.server().users().byUsername("omid"));
        // a chosen gender and occupation survive the mode's switch
        ((Spinner) root.findViewById(6)).setSelection(2);
        ((Spinner) root.findViewById(9)).setSelection(1);
        ((CheckBox) root.findViewById(R.id.frg_register_ch_partner)).setChecked(false);
        // Positions set while partner was ticked must survive unticking it.
        assertEquals(2, ((Spinner) root.findViewById(6)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) root.findViewById(9)).getSelectedItemPosition());
    }

    @Test
    public void recoverPasswordBySmsThenLogin() throws Exception {
        user("hoda", "hoda1234", "09120000014", "hoda@mail.example");
        ActivityMain main = Host.startMain("نقش", null, null).get();
        click(main.findViewById(R.id.activity_main_drawer), R.id.drawer_rl_container_drawer_item_login);
        View root = page(main, R.id.forgetPass);
        click(root, R.id.forgetPass);
        page(main, R.id.frg_forgot_btn_submit);
        // An unknown username gets a not-found toast and stays on the form.
        type(root, R.id.frg_forgot_txt_username, "nobody");
        click(root, R.id.frg_forgot_btn_submit);
        untilToast("کاربری با این نام کاربری یافت نشد.");
        type(root, R.id.frg_forgot_txt_username, "hoda");
        click(root, R.id.frg_forgot_btn_submit);
        page(main, R.id.recoveryByPhone);
        until(() -> main.findViewById(R.id.recoveryByPhone).getVisibility() == View.VISIBLE);
        // The mobile is shown masked, with its first four and last four digits kept. Since an
        // e-mail is set, the e-mail option is offered too.
        assertEquals("0912***0014", ((TextView) main.findViewById(R.id.phoneNumberTxt)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.recoveryByEmail).getVisibility());

        click(root, R.id.recoveryByPhone);
        page(main, R.id.pin_hidden_edittext);
        // pin_hidden_edittext takes the SMS code. A differing repeat puts an error on the repeat
        // field instead of changing the password.
        type(root, R.id.pin_hidden_edittext, code("09120000014"));
        type(root, R.id.password, "hoda5678");
        type(root, R.id.repeatPassword, "hoda5679");
        click(root, R.id.frg_forgot_btn_submit);
        assertEquals(main.getString(R.string.repeatPassWrongString), ((EditText) main.findViewById(R.id.repeatPassword)).getError().toString());
        type(root, R.id.repeatPassword, "hoda5678");
        click(root, R.id.frg_forgot_btn_submit);
        // A matching repeat changes the password and returns to login, where the new password
        // works.
        until(() -> main.findViewById(R.id.frg_login_btn_submit) != null);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.passwordChangeSuccessString)));

        type(root, R.id.frg_login_txt_username, "hoda");
        type(root, R.id.frg_login_txt_password, "hoda5678");
        click(root, R.id.frg_login_btn_submit);
        until(() -> User.isLoggedIn(main));
    }

    @Test
    public void recoverPasswordByEmailSendsCodeAndGoesBack() throws Exception {
        // With an empty mobile, only recovery by e-mail is offered.
        user("sima", "sima1234", "", "sima@mail.example");
        ActivityMain main = Host.startMain("نقش", null, null).get();
        click(main.findViewById(R.id.activity_main_drawer), R.id.drawer_rl_container_drawer_item_login);
        View root = page(main, R.id.forgetPass);
        click(root, R.id.forgetPass);
        page(main, R.id.frg_forgot_btn_submit);
        type(root, R.id.frg_forgot_txt_username, "sima");
        click(root, R.id.frg_forgot_btn_submit);
        page(main, R.id.recoveryByEmail);
        until(() -> main.findViewById(R.id.recoveryByEmail).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.recoveryByPhone).getVisibility());
        click(root, R.id.recoveryByEmail);
        // Tapping e-mail sends a code and returns to login without asking for it. The code the
        // stub sent has five characters.
        until(() -> main.findViewById(R.id.frg_login_btn_submit) != null);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.emailRecoveryString)));
        assertEquals(5, code("sima@mail.example").length());
    }

    @Test
    public void logoutFromDrawerOpensCompanySearch() throws Exception {
        user("yas", "yas1234", "09120000015", "");
        ActivityMain main = Host.startMain("نقش", "yas", "yas1234").get();
        click(main.findViewById(R.id.activity_main_drawer), R.id.drawer_rl_container_drawer_item_logout);
        // Half a second lets the logout finish before the checks.
        Host.idle(500);
        assertLoggedOut(main, "yas");
    }

    /** Any 403 reply (here: the session ended on the server, then the address list is asked for) logs out. */
    @Test
    public void forbiddenReplyLogsOut() throws Exception {
        user("arash", "arash1234", "09120000016", "");
        ActivityMain main = Host.startMain("نقش", "arash", "arash1234").get();
        // Ending the session on the server makes the next request, for the address list, get a
        // 403.
        Host.server().users().logout(Host.server().users().byUsername("arash"));
        click(main.findViewById(R.id.activity_main_drawer), R.id.drawer_rl_container_drawer_item_address);
        // Waits for the activity to finish, which the logout brings about.
        until(main::isFinishing);
        assertLoggedOut(main, "arash");
    }

    /**
     * Shared by both logout paths: the activity finishes, no user is stored, and the company
     * search is the next activity started. The server clears the user's token.
     */
    private static void assertLoggedOut(ActivityMain main, String username) {
        assertTrue(main.isFinishing());
        assertNull(User.getCurrentUser(main));
        assertEquals(ActivitySearchCompany.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        until(() -> Host.server().users().byUsername(username).token == null);
    }
}

/*
 * Drives the drawer's address list under Robolectric: listing, adding with state and city
 * spinners, editing a row and deleting after confirmation. Each test registers its own user on the
 * stub server through start. When an address is passed, start adds it with the app's
 * Address.addAddress and waits before the list is opened, so the list begins with one row. Saved
 * state and city ids are then read back through AccountApi.
 */
package com.talsatra.app.talsatra.ui.address;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.model.Address;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.SimpleItem;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubserver.AccountApi;
import stubserver.Host;

import static com.talsatra.app.talsatra.JobSteps.choose;
import static com.talsatra.app.talsatra.JobSteps.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The address list (drawer), adding and editing with states and cities, deleting through RemoveAddressDialog. */
@RunWith(RobolectricTestRunner.class)
public class AddressJobsTest {

    private static void until(BooleanSupplier done) {
        // Polls for up to 10 seconds, a shorter limit than the cart and ticket tests use.
        Host.idleUntil(done, 10000);
    }

    /** A user of shop 1 logged in on the home screen; with an address when one is given (added through the app's Address). */
    private static ActivityMain start(String username, String address) throws Exception {
        // The password given here must match the one startMain logs in with.
        Host.server().users().add(username, new JSONObject().put("password", "pass1234").put("company_id", 1).put("name", username));
        ActivityMain main = Host.startMain("نقش", username, "pass1234").get();
        if (address != null) {
            // The callback does nothing, so completion is awaited by settle below instead; state 1
            // and city 103 are the pair that the edit test expects the form to show.
            Address.addAddress(main, "گیرنده", "09121111111", 1, 103, address, new UploadCallback() {
                @Override
                public void onResult(ApiResponse response) {
                }

                @Override
                public void onResult(String message) {
                }
            });
            // Lets the add request finish before the caller opens the list.
            settle();
        }
        return main;
    }

    private static JSONArray saved(String username) throws Exception {
        return Host.server().area(AccountApi.class).addressesOf(Host.server().users().byUsername(username));
    }

    private static RecyclerView openList(ActivityMain main) {
        main.findViewById(R.id.drawer_rl_container_drawer_item_address).performClick();
        // The list screen is ready once its new-address button is visible; the short idle then
        // lets the rows load.
        until(() -> main.findViewById(R.id.newAddressBtn) != null && main.findViewById(R.id.newAddressBtn).getVisibility() == View.VISIBLE);
        Host.idle(300);
        return main.findViewById(R.id.recyclerView);
    }

    private static String selected(ActivityMain main, int spinnerId) {
        // The spinner's selected item is a SimpleItem, and its name is the text compared.
        return ((SimpleItem) ((Spinner) main.findViewById(spinnerId)).getSelectedItem()).name;
    }

    private static void type(ActivityMain main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    @Test
    public void listThenAdd() throws Exception {
        ActivityMain main = start("ali", null);
        RecyclerView list = openList(main);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.noAddressString)));
        // A user with no address sees the empty-list toast and zero rows.
        assertEquals(0, list.getAdapter().getItemCount());

        main.findViewById(R.id.newAddressBtn).performClick();
        until(() -> main.findViewById(R.id.frg_product_order_address_btn_submit) != null);
        choose(main, R.id.frg_product_order_address_spinner_state, "اصفهان");
        choose(main, R.id.frg_product_order_address_spinner_city, "کاشان");
        // Each submit stops at the first empty field and shows its toast: first the phone, then
        // the name, then the address.
        main.findViewById(R.id.frg_product_order_address_btn_submit).performClick();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.userPhoneNumberCannotBeEmptyString)));
        type(main, R.id.addressPhoneExt, "09131234567");
        main.findViewById(R.id.frg_product_order_address_btn_submit).performClick();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.userNameCannotBeEmptyString)));
        type(main, R.id.addressUserNameExt, "علی رضایی");
        main.findViewById(R.id.frg_product_order_address_btn_submit).performClick();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.addressCannotBeEmptyString)));
        type(main, R.id.frg_product_order_address_txt_address, "کاشان، خیابان امیرکبیر، پلاک ۳");
        main.findViewById(R.id.frg_product_order_address_btn_submit).performClick();

        until(() -> main.findViewById(R.id.recyclerView) != null && ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildCount() == 1);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.addressAddedSuccessfulyString)));
        String row = Host.texts(((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(0)).toString();
        assertTrue(row, row.contains("علی رضایی") && row.contains("اصفهان") && row.contains("کاشان") && row.contains("کاشان، خیابان امیرکبیر، پلاک ۳"));
        JSONObject made = saved("ali").getJSONObject(0);
        // The chosen state and city are stored as ids 2 and 202.
        assertEquals(2, made.getInt("state_id"));
        assertEquals(202, made.getInt("city_id"));
    }

    @Test
    public void rowOpensEditForm() throws Exception {
        ActivityMain main = start("bahar", "ری، خیابان فدائیان اسلام");
        RecyclerView list = openList(main);
        // Clicking a row opens the form filled with that address.
        list.getChildAt(0).performClick();
        until(() -> main.findViewById(R.id.frg_product_order_address_btn_submit) != null);
        // Waits for the form's loads so the spinners hold the saved state and city before they are
        // read.
        settle();
        assertEquals("ری، خیابان فدائیان اسلام", ((EditText) main.findViewById(R.id.frg_product_order_address_txt_address)).getText().toString());
        assertEquals("تهران", selected(main, R.id.frg_product_order_address_spinner_state));
        assertEquals("ری", selected(main, R.id.frg_product_order_address_spinner_city));

        choose(main, R.id.frg_product_order_address_spinner_city, "شهریار");
        type(main, R.id.frg_product_order_address_txt_address, "شهریار، بلوار امام");
        main.findViewById(R.id.frg_product_order_address_btn_submit).performClick();
        until(() -> main.findViewById(R.id.recyclerView) != null && ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildCount() == 1);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.addressEditedSuccessfulyString)));
        assertTrue(Host.texts(main.findViewById(R.id.recyclerView)).contains("شهریار، بلوار امام"));
        // Changing the city in the edit form stores id 102 for the same single address.
        assertEquals(102, saved("bahar").getJSONObject(0).getInt("city_id"));
    }

    @Test
    public void deleteAreaRemovesAfterConfirm() throws Exception {
        ActivityMain main = start("kian", "ری، میدان شهرداری");
        RecyclerView list = openList(main);
        // The row's delete area opens a confirmation dialog; nothing is removed until it is
        // accepted.
        list.getChildAt(0).findViewById(R.id.deleteHolder).performClick();
        Fragment listScreen = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_frg_container);
        until(() -> listScreen.getChildFragmentManager().findFragmentByTag("dialog_remove_item") != null);
        DialogFragment dialog = (DialogFragment) listScreen.getChildFragmentManager().findFragmentByTag("dialog_remove_item");
        // The dialog fragment can exist before its view, so the view is awaited before its text is
        // read.
        until(() -> dialog.getView() != null);
        assertTrue(Host.texts(dialog.getView()).contains("ایا میخواهید آدرس گیرنده از لیست آدرس ها حذف شود؟"));

        dialog.getView().findViewById(R.id.acceptBtn).performClick();
        // After accepting, both the list and the server's saved addresses are empty.
        until(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, saved("kian").length());
    }
}

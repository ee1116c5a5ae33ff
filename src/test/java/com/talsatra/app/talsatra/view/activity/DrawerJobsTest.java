/*
 * Checks ActivityMain's drawer and toolbar under Robolectric. This covers which rows show by login
 * state, the user and shop in the header, the cart and notification badges, and changing the
 * company. It also checks contact us and how back restores the screen code that later drawer taps
 * depend on. Tests log in through Host.startMain, or pass null user and password to start without
 * a login. External intents are read through the activity's Robolectric shadow.
 */
package com.talsatra.app.talsatra.view.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.fragment.CategoryFragment;
import com.talsatra.app.talsatra.fragment.ContactUsFragment;
import com.talsatra.app.talsatra.model.Company;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.CartApi;
import stubserver.Host;
import stubserver.NotificationApi;
import stubserver.Users;

import static com.talsatra.app.talsatra.JobSteps.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer and toolbar (rows by login state, header, badges, change company), back, contact us. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {

    /**
     * Clicks and then idles 800 ms, so the work started by the click runs before the next step
     * looks at the screen.
     */
    static void tap(ActivityMain main, int id) {
        main.findViewById(id).performClick();
        Host.idle(800);
    }

    /** Opens the drawer from the toolbar and taps the row (which closes it again). */
    static void drawer(ActivityMain main, int row) {
        tap(main, R.id.activity_main_toolbar_img_menu);
        tap(main, row);
    }

    /**
     * Returns the View visibility constant (VISIBLE, INVISIBLE or GONE), not a boolean, so callers
     * compare it with those constants.
     */
    static int shown(ActivityMain main, int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void loggedInStartShowsTheProfileAndTheServerCountsOnTheBadges() throws Exception {
        Users.User sara = Host.server().users().byUsername("sara");
        CartApi carts = Host.server().area(CartApi.class);
        // The order and the notification are added before startMain, so the counts the activity
        // fetches at start already include them.
        carts.addOrder(sara, new JSONObject().put("title", "کارت ویزیت ساده"));
        Host.server().area(NotificationApi.class).notify(sara, 1, 7, new JSONObject().put("ticket_id", 3), 3);
        ActivityMain main = Host.startMain("نقش", "sara", "sara1234").get();
        Host.idle(500);
        assertEquals("sara", ((TextView) main.findViewById(R.id.drawer_txt_user)).getText().toString());
        assertEquals("چاپخانه نقش‌آفرین", ((TextView) main.findViewById(R.id.drawer_txt_company)).getText().toString());
        assertEquals(View.VISIBLE, shown(main, R.id.drawer_rl_container_drawer_item_logout));
        assertEquals(View.GONE, shown(main, R.id.drawer_rl_container_drawer_item_register));

        // The expected badge is the server's cart length for sara, so it follows whatever the seed
        // and earlier steps put in her cart.
        assertEquals(String.valueOf(carts.cart(sara).length()), ((TextView) main.findViewById(R.id.cartItemCount)).getText().toString());
        assertEquals(View.VISIBLE, shown(main, R.id.containerCart));
        TextView count = main.findViewById(R.id.activity_main_toolbar_txt_notification_count);
        // unseen is called with the same second argument 1 that notify used above.
        assertEquals(String.valueOf(Host.server().area(NotificationApi.class).unseen(sara, 1)), count.getText().toString());
        assertEquals(View.VISIBLE, shown(main, R.id.activity_main_toolbar_fl_container_notification));
    }

    @Test
    public void changeCompanyForgetsTheShopAndReturnsToTheSearch() {
        ActivityMain main = Host.startMain("نقش", null, null).get();
        drawer(main, R.id.drawer_rl_container_drawer_item_change_company);

        // Reads the intent the shadow recorded for the next started activity. It must target the
        // shop search, and the main activity must be finishing.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySearchCompany.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The stored company is cleared, so loadCompany gives null.
        assertEquals(null, Company.loadCompany(main));
    }

    @Test
    public void contactUsShowsTheStoredShop() {
        ActivityMain main = Host.startMain("نقش", null, null).get();
        drawer(main, R.id.drawer_rl_container_drawer_item_contact_us);

        assertTrue(screen(main) instanceof ContactUsFragment);
        // The whole text list is compared, so both the order and the set of texts on the contact
        // screen are fixed by this expectation.
        assertEquals("[چاپخانه نقش‌آفرین, تهران، خیابان انقلاب، کوچه چاپ، پلاک ۱۲, 021-66400012, info@naghsh-print.example, naghsh-print.example]",
                Host.texts(main.findViewById(R.id.activity_main_frg_container)).toString());
        // The Facebook icon is hidden, while tapping the Instagram icon starts an activity whose
        // data is the shop's Instagram address.
        assertEquals(View.GONE, shown(main, R.id.frg_contact_us_img_social_facebook));
        tap(main, R.id.frg_contact_us_img_social_instagram);
        assertEquals("https://instagram.example/naghsh_print", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** Back restores the code of the screen it returns to, so a drawer tap after it is never ignored. */
    @Test
    public void backRestoresTheScreenCode() {
        ActivityMain main = Host.startMain("نقش", null, null).get();
        drawer(main, R.id.drawer_rl_container_drawer_item_contact_us);
        drawer(main, R.id.drawer_rl_container_drawer_item_categories);
        main.onBackPressed();
        Host.idle(500);
        assertTrue(screen(main) instanceof ContactUsFragment);
        // After back returns to contact us, 28 is the screen code the test expects for it.
        assertEquals(28, main.currentScreenId);

        // If back had left the code at the categories value, this tap to categories would be
        // treated as the current screen and ignored.
        drawer(main, R.id.drawer_rl_container_drawer_item_categories);
        assertTrue(screen(main) instanceof CategoryFragment);

        // contact us and forgot password no longer share a code: one opens over the other
        main.showForgotPasswordFragment();
        Host.idle(500);
        drawer(main, R.id.drawer_rl_container_drawer_item_contact_us);
        assertTrue(screen(main) instanceof ContactUsFragment);
    }
}

/*
 * Checks notifications end to end against the stub server. A push broadcast posts a system
 * notification whose tap reopens the app on the notification list. Each row type opens its own
 * detail screen, and tapping a type 10 row marks it seen on the server and updates the toolbar
 * badge. Notifications are queued on the server for the stub user before the activity starts or
 * before a refresh, and the list shows them newest first, which the row positions below rely on.
 */
package com.talsatra.app.talsatra.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.askprice.AskPriceDetailFragment;
import com.talsatra.app.talsatra.fragment.cart.CartDetailsFragment;
import com.talsatra.app.talsatra.ticket.TicketDetailFragment;
import com.talsatra.app.talsatra.ui.order.OrderDetailFragment;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.Host;
import stubserver.NotificationApi;
import stubserver.Users;

import static com.talsatra.app.talsatra.JobSteps.refresh;
import static com.talsatra.app.talsatra.JobSteps.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushed notifications, the notification list, its rows by type, the badge. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * The server's notification area and the stub user every test logs in as, both taken from the
     * shared Host server.
     */
    private final NotificationApi server = Host.server().area(NotificationApi.class);
    private final Users.User reza = Host.server().users().byUsername("reza");

    /**
     * Waits until the list exists and holds at least atLeast rows, then looks it up afresh, since
     * the view present when waiting began may not be the one shown at the end.
     */
    private static RecyclerView list(ActivityMain main, int atLeast) {
        Host.idleUntil(() -> {
            RecyclerView rows = main.findViewById(R.id.frg_notification_recycle);
            return rows != null && rows.getAdapter() != null && rows.getAdapter().getItemCount() >= atLeast;
        }, 20000);
        return main.findViewById(R.id.frg_notification_recycle);
    }

    /** Taps the row at position (the newest is 0). */
    private static void tapRow(ActivityMain main, int position) {
        // Asks for position + 1 rows because position is zero-based; scrolling first lays the row
        // out, without which findViewHolderForAdapterPosition returns null.
        RecyclerView rows = list(main, position + 1);
        rows.scrollToPosition(position);
        Host.idle(300);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.idle(800);
    }

    @Test
    public void pushShowsASystemNotificationWhoseTapOpensTheList() throws Exception {
        // Queued before start-up, so the list already holds this type 12 row for ticket 21 when
        // the notification is tapped.
        server.notify(reza, 1, 12, new JSONObject().put("ticket_id", 21), 21);
        ActivityMain main = Host.startMain("نقش", "reza", "reza1234").get();
        Context app = main.getApplicationContext();
        // A push receiver broadcast carrying the title and content as a JSON string, which the app
        // turns into a system notification.
        app.sendBroadcast(new Intent("co.ronash.pushe.RECEIVE")
                .putExtra("notification_data", "{\"title\":\"پاسخ تیکت\",\"content\":\"به تیکت ۲۱ پاسخ داده شد.\"}"));
        Host.idle(300);

        // Read by the id the app posts under; title and text are checked in both the normal and
        // the big-text extras.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1152);
        assertEquals("پاسخ تیکت", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("به تیکت ۲۱ پاسخ داده شد.", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("پاسخ تیکت", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE_BIG)));
        assertEquals("به تیکت ۲۱ پاسخ داده شد.", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        // The tap intent must be immutable.
        assertTrue((shadowOf(posted.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);

        // Builds a new activity from the intent the notification would fire, as a user's tap
        // would.
        ActivityMain opened = Robolectric.buildActivity(ActivityMain.class, shadowOf(posted.contentIntent).getSavedIntent()).setup().get();
        assertTrue(screen(opened) instanceof NotificationFragment);
        // The newest row reads as the ticket-response string with the ticket_id 21 filled in.
        assertEquals(String.format(opened.getString(R.string.notification_user_ticket_response_back), "21"),
                Host.texts(list(opened, 1).findViewHolderForAdapterPosition(0).itemView).get(0));
    }

    @Test
    public void rowsOpenTheirScreenByType() throws Exception {
        // Queued oldest first, so in the list type 6 is row 0, then types 7, 13 and 16, with type
        // 8 last at row 4.
        server.notify(reza, 1, 8, new JSONObject().put("receipt_number", "77").put("status_text", "تایید شد"), 77);
        server.notify(reza, 1, 16, new JSONObject().put("code", "C-12"), 12);
        server.notify(reza, 1, 13, new JSONObject().put("product_special_id", 4).put("product_special_title", "جعبه"), 4);
        server.notify(reza, 1, 7, new JSONObject().put("ticket_id", 9), 9);
        server.notify(reza, 1, 6, new JSONObject().put("factor_title", "کارت ویزیت").put("factor_id", 55)
                .put("factor_new_status_text", "در حال چاپ").put("master_factor_id", 55), 55);
        ActivityMain main = Host.startMain("نقش", "reza", "reza1234").get();
        main.showNotifications();

        // Screens expected for rows 0 to 3, in the order set by the queue above; going back after
        // each tap returns to the list for the next one.
        Class<?>[] screens = {OrderDetailFragment.class, TicketDetailFragment.class, AskPriceDetailFragment.class, CartDetailsFragment.class};
        for (int i = 0; i < screens.length; i++) {
            tapRow(main, i);
            assertTrue(i + ": " + screen(main), screens[i].isInstance(screen(main)));
            main.onBackPressed();
            Host.idle(500);
        }
        tapRow(main, 4);   // type 8 opens nothing
        assertTrue(screen(main) instanceof NotificationFragment);
    }

    @Test
    public void type10IsMarkedSeenAndTheListRefreshesAndTheBadgeFollows() throws Exception {
        // notify returns the server's own record, so its seen_status can be read after the app
        // acts on it.
        JSONObject confirmed = server.notify(reza, 1, 10, new JSONObject().put("username", "reza"), 2);
        ActivityMain main = Host.startMain("نقش", "reza", "reza1234").get();
        main.showNotifications();
        int shown = list(main, 1).getAdapter().getItemCount();
        // A newer row is added and pulled in by swipe-refresh; the type 10 row then moves from
        // position 0 to 1, which is why row 1 is tapped.
        server.notify(reza, 1, 7, new JSONObject().put("ticket_id", 5), 5);
        refresh(main.findViewById(R.id.frg_notification_swipe_refresh));
        list(main, shown + 1);

        tapRow(main, 1);
        // Tapping a type 10 row leaves the list for the main fragment.
        Host.idleUntil(() -> screen(main) instanceof MainFragment, 20000);
        assertEquals(1, confirmed.getInt("seen_status"));
        Host.idle(500);
        TextView badge = main.findViewById(R.id.activity_main_toolbar_txt_notification_count);
        // The badge shows the server's remaining unseen count for the user, so it reflects the
        // seen mark just made.
        assertEquals(String.valueOf(server.unseen(reza, 1)), badge.getText().toString());
    }
}

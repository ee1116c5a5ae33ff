/*
 * Checks the dashboard's figures against the stub server's data: ready orders without a send cart,
 * waiting cheques and receipts, the three status tabs, and a chart of this Persian year's orders
 * per month. count and monthCounts recompute the expected values from the stub's order list, so
 * the checks hold whatever orders it contains. The chart is drawn onto a bitmap-backed canvas, and
 * the texts Robolectric records are compared with those counts. Two shortcuts are then tapped and
 * the screens they open are checked.
 */
package com.talsatra.app.talsatra.dashboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.fragment.FinancialFragment;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.CartApi;
import stubserver.FinanceApi;
import stubserver.Host;

import static com.talsatra.app.talsatra.fragment.cart.CartJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard: its figures, the chart of the year's orders, the status tabs and the shortcuts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DashboardJobsTest {

    /** Sara's orders with this status (and, for 5, no send cart yet when noSendCart). */
    private static int count(int status, boolean noSendCart) throws Exception {
        // Counts only the orders of user id 1. optInt gives 0 when send_cart_id is absent, so such
        // an order counts as having no send cart.
        JSONArray orders = Host.server().area(CartApi.class).orders;
        int n = 0;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            if (o.getInt("user_id") == 1 && o.getInt("item_status_id") == status && (!noSendCart || o.optInt("send_cart_id") == 0)) n++;
        }
        return n;
    }

    @Test
    public void figuresChartAndTabsFollowTheOrders() throws Exception {
        ActivityMain main = Host.startMain("نقش", "sara", "sara1234").get();
        main.findViewById(R.id.drawer_rl_container_drawer_item_dashboard).performClick();
        TabLayout tabs = shown(main, R.id.tab_layout);
        Host.idleUntil(() -> tabs.getTabCount() == 3, 20000);
        assertEquals(String.valueOf(count(5, true)), ((TextView) main.findViewById(R.id.frg_dashboard_txt_order_require_countTxt)).getText().toString());
        JSONArray submitted = Host.server().area(FinanceApi.class).receiptsOf(Host.server().users().byUsername("sara"));
        // Items with status 0 are waiting. Type 1 counts as a cheque and every other type as a
        // receipt.
        int cheques = 0, receipts = 0;
        for (int i = 0; i < submitted.length(); i++)
            if (submitted.getJSONObject(i).getInt("status") == 0) {
                if (submitted.getJSONObject(i).getInt("type") == 1) cheques++;
                else receipts++;
            }
        assertEquals(String.valueOf(cheques), ((TextView) main.findViewById(R.id.frg_dashboard_txt_check_waiting_count)).getText().toString());
        assertEquals(String.valueOf(receipts), ((TextView) main.findViewById(R.id.frg_dashboard_txt_receipt_waiting_count)).getText().toString());
        List<String> tabTexts = new ArrayList<>();
        for (int i = 0; i < 3; i++) tabTexts.add(Host.texts(tabs.getTabAt(i).getCustomView()).toString());
        // Each tab's custom view holds a title and a count, so the joined text reads like
        // "[[title, n], ...]" for in progress, awaiting approval and ready.
        assertEquals("[[در حال انجام, " + count(4, false) + "], [در انتظار تایید, " + count(1, false) + "], [آماده تحویل, " + count(5, false) + "]]", tabTexts.toString());
        ViewPager pager = main.findViewById(R.id.pager);
        // The dashboard opens on the ready tab, index 2.
        assertEquals(2, pager.getCurrentItem());

        // the chart draws one bar per month of this year, each with its count over it
        View chart = main.findViewById(R.id.chart);
        // Bitmap.createBitmap rejects a zero width or height, so the chart must already be laid
        // out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        List<String> drawn = new ArrayList<>();
        // The shadow canvas records every drawText call, and their texts are gathered in drawing
        // order.
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) drawn.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        // The twelve counts must appear as one unbroken run in month order, with month names among
        // the drawn texts.
        assertTrue(drawn.toString(), Collections.indexOfSubList(drawn, monthCounts()) >= 0 && drawn.contains("آذر") && drawn.contains("اسفند"));

        // the ready tab lists the ready orders, a row opens its detail
        Fragment ready = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, 2);
        RecyclerView rows = ready.getView().findViewById(R.id.frg_orders_recycle);
        int ready5 = count(5, false);
        // Waits for one row per ready order. F-908 is ready and F-904 is not.
        Host.idleUntil(() -> rows.getChildCount() == ready5, 20000);
        assertTrue(Host.texts(rows).toString(), Host.texts(rows).contains("F-908") && !Host.texts(rows).contains("F-904"));
        // The ready-without-send-cart shortcut opens the send-orders screen. After back, the
        // waiting-cheques holder opens the financial screen.
        main.findViewById(R.id.frg_dashboard_txt_order_require_send_cart).performClick();
        shown(main, R.id.submitSendOrderBtn);
        main.onBackPressed();
        shown(main, R.id.frg_dashboard_txt_check_waiting_holder).performClick();
        Host.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.activity_main_frg_container) instanceof FinancialFragment, 20000);
    }

    /** The bar values: sara's orders in each month of this Persian year. */
    private static List<String> monthCounts() throws Exception {
        // Floats make String.valueOf give texts like "3.0", the form in which the chart writes its
        // numbers.
        float[] months = new float[12];
        // An order belongs to this year when its Persian date starts with the current year and a
        // slash.
        String year = new PersianCalendar().getPersianYear() + "/";
        JSONArray orders = Host.server().area(CartApi.class).orders;
        for (int i = 0; i < orders.length(); i++) {
            String date = orders.getJSONObject(i).optString("order_date_persian");
            // The month is the two characters after "YYYY/", so "/07" gives index 6. Other users'
            // orders and other years are skipped.
            if (orders.getJSONObject(i).getInt("user_id") == 1 && date.startsWith(year)) months[Integer.parseInt(date.substring(5, 7)) - 1]++;
        }
        List<String> out = new ArrayList<>();
        for (float m : months) out.add(String.valueOf(m));
        return out;
    }
}

/*
 * Shows a dashboard with three waiting counts, a bar chart of per-month values and a tab pager of
 * order groups, all filled from one asynchronous POST. onCreateView inflates the layout, wires the
 * count views and their click handlers through initViews, and sends the request. onViewCreated
 * then finds the chart, pager and tabs, loads the typeface and draws an empty chart. When the
 * reply comes, handleDashboardResponse parses it and fills the counts. It also redraws the chart
 * through showUserFactorChart and rebuilds the pager through setupTabs, so it relies on the fields
 * that onViewCreated set.
 */
package com.talsatra.app.talsatra.dashboard;

import android.content.ContentValues;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.DrawerItem;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.adapter.OrderDetailTabsAdapter;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardFragment extends BaseFragment {

    private PersianTextView checkCountView;
    private PersianTextView receiptCountView;
    private LinearLayout receiptHolder;
    private LinearLayout checkHolder;
    private PersianTextView orderRequireCountView;
    private LinearLayout sendCartHolder;

    private AppBarLayout appBarLayout;
    private OrderDetailTabsAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager pager;
    private BarChart chart;
    /**
     * Loaded from an asset in onViewCreated and applied to every text element of the chart; it is
     * null until then.
     */
    private Typeface typeface;

    /**
     * Posts the current user's token and the saved company id, and routes the raw reply text to
     * handleDashboardResponse.
     */
    private void requestDashboard() {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(String response) {
                handleDashboardResponse(response);
            }

            // Left empty: this request's reply is handled only through the String overload above.
            @Override
            public void onResult(ApiResponse response) {

            }
        };

        ApiClient apiClient = new ApiClient(context);
        String url = Endpoints.DASHBOARD_DATA_URL;
        Company company = Company.loadCompany(context);
        User user = User.getCurrentUser(context);

        // With no current user no request is sent, so handleDashboardResponse never runs and the
        // chart keeps the empty state drawn in onViewCreated.
        if (user == null)
            return;

        ContentValues values = new ContentValues();
        values.put("token", user.token);
        values.put("company_id", company.id);
        // The final false is passed to ApiClient unchanged.
        apiClient.postFormAsync(callback, url, values, false);
    }

    /**
     * Needs rootView to be inflated already. The chart, pager, tabs and typeface are not set here;
     * onViewCreated sets them.
     */
    private void initViews() {
        receiptCountView = rootView.findViewById(R.id.frg_dashboard_txt_receipt_waiting_count);
        checkHolder = rootView.findViewById(R.id.frg_dashboard_txt_check_waiting_holder);
        checkCountView = rootView.findViewById(R.id.frg_dashboard_txt_check_waiting_count);
        receiptHolder = rootView.findViewById(R.id.frg_dashboard_txt_receipt_waiting_holder);
        orderRequireCountView = rootView.findViewById(R.id.frg_dashboard_txt_order_require_countTxt);
        sendCartHolder = rootView.findViewById(R.id.frg_dashboard_txt_order_require_send_cart);
        appBarLayout = rootView.findViewById(R.id.app_bar_layout);
        checkHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cheque holder and the receipt holder both open showFinancial with the same
                // argument, 0.
                activity.showFinancial(0);
            }
        });

        receiptHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFinancial(0);
            }
        });

        sendCartHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showSendOrders(2);
            }
        });

    }

    /**
     * Replaces the placeholder adapter from onViewCreated with one built from the reply's items,
     * then binds the tabs to the pager.
     */
    private void setupTabs(List<DrawerItem> items) {

        pagerAdapter = new OrderDetailTabsAdapter(getChildFragmentManager(), 1, context, items);
        pager.setAdapter(pagerAdapter);

        // With the three items built in handleDashboardResponse, a limit of 5 keeps every page
        // alive while the user switches tabs.
        pager.setOffscreenPageLimit(5);
        // Index 2 is the third item in the list, the one built from order_ready_count.
        pager.setCurrentItem(2, false);
        tabLayout.setupWithViewPager(pager);

        // setLayoutDirection exists only from API 17, so older devices keep the default direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            pager.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        // Custom tab views are set after setupWithViewPager because that call rebuilds the tabs
        // from the adapter and would drop views set earlier.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);

            if (tab != null) {
                tab.setCustomView(pagerAdapter.getTabView(i));
            }

        }
    }

    /**
     * Draws one bar per value, with bar i at x position i, and styles the axes, legend and
     * description with the loaded typeface.
     */
    private void showUserFactorChart(List<Integer> uerFactors) {

        List<BarEntry> entries = new ArrayList<>();

        for (int i = 0; i < uerFactors.size(); i++) {
            entries.add(new BarEntry(i, uerFactors.get(i)));
        }

        BarDataSet set = new BarDataSet(entries, "تعداد");
        // Passing the context makes the library resolve these resource ids to colours. Bar i takes
        // colour i modulo 12, so a thirteenth bar reuses the first colour.
        set.setColors(new int[]{R.color.chart1, R.color.chart2, R.color.chart3, R.color.chart4, R.color.chart5,
                R.color.chart6, R.color.chart7, R.color.chart8, R.color.chart9, R.color.chart10, R.color.chart11,
                R.color.chart12}, getContext());

        // Persian month names, indexed by the bar position
        final String[] labels = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر",
                "دی", "بهمن", "اسفند"};
        // Maps an x position to a month label by array index, so it covers positions 0 to 11; for
        // example, the axis value 2.0 gives labels[2].
        ValueFormatter formatter = new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return labels[(int) value];
            }
        };

        BarData barData = new BarData(set);
        barData.setValueFormatter(formatter);
        barData.setValueTypeface(typeface);

        YAxis right = chart.getAxisRight();
        right.setTypeface(typeface);
        // A granularity of 1 keeps the y axes on whole-number steps, which suits integer counts.
        right.setGranularity(1.0F);
        right.setGranularityEnabled(true);

        YAxis left = chart.getAxisLeft();
        left.setTypeface(typeface);
        left.setTextSize(12F);
        left.setGranularity(1F);
        left.setGranularityEnabled(true);

        XAxis bottom = chart.getXAxis();
        bottom.setTextSize(10F);
        bottom.setTypeface(typeface);
        // Together with the formatter, a granularity of 1 stops the x axis from asking for
        // fractional positions, which would truncate to a repeated label.
        bottom.setGranularity(1F);
        bottom.setGranularityEnabled(true);
        bottom.setValueFormatter(formatter);
        bottom.setLabelRotationAngle(45F);
        // Requests one label for each of the twelve month positions.
        bottom.setLabelCount(12);
        bottom.setYOffset(-2F);

        chart.setFitBars(true);
        chart.setData(barData);

        Legend legend = chart.getLegend();
        legend.setTypeface(typeface);
        legend.setTextSize(12F);
        List<LegendEntry> items = new ArrayList<>();
        LegendEntry item = new LegendEntry();
        item.label = "تعداد";
        items.add(item);
        // A custom legend replaces the one the library would build from the data set, leaving a
        // single labelled entry.
        legend.setCustom(items);

        Description description = new Description();
        description.setText("سفارشات اخیر");
        description.setTypeface(typeface);
        description.setTextSize(12F);
        chart.setDescription(description);
        // Forces a redraw so that new data also shows when the chart is already on screen.
        chart.invalidate();

    }

    /**
     * Hides the loader before parsing. Each failure path ends in a return or a toast and leaves
     * the screen as it was.
     */
    private void handleDashboardResponse(String response) {

        // The reply can arrive after the fragment has been detached; without this check, views and
        // context might no longer be valid.
        if (!isAdded())
            return;

        // Done before any parsing, so the loader also goes away when the reply is missing
        // "success", reports failure, or fails to parse.
        appBarLayout.setVisibility(View.VISIBLE);
        UiHelper.hideView(rootView, R.id.component_loader_container);

        try {

            JSONObject result = new JSONObject(response);

            if (!result.has("success"))
                return;

            ApiResponse apiResponse = new ApiResponse();
            apiResponse.success = result.getBoolean("success");

            if (!apiResponse.success) {
                if (result.has("message")) {
                    // "message" is read as a JSON array, and only its first element is shown.
                    String msg = result.getJSONArray("message").getString(0);
                    UiHelper.showToast(context, msg);
                }
                return;
            }

            // A missing key here or in the getters below throws JSONException, which the catch at
            // the end reports as a toast. Counts already set stay on screen.
            JSONObject resultJson = result.getJSONObject("result");
            checkCountView.setText(resultJson.getString("cheque_count"));
            receiptCountView.setText(resultJson.getString("receipt_count"));
            orderRequireCountView.setText(resultJson.getString("orderRequireSendCart"));
            JSONArray factorJson = resultJson.getJSONArray("userFactors");

            List<Integer> userFactors = new ArrayList<>();
            if (factorJson != null) {
                int len = factorJson.length();

                // Each element is turned into a string before parsing, so numbers and numeric
                // strings go the same way; for example, [3, "7"] becomes "3" and "7".
                for (int i = 0; i < len; i++) {
                    String factor = factorJson.get(i).toString();
                    userFactors.add(JsonUtils.parseIntOrZero(factor));
                }
            }

            showUserFactorChart(userFactors);

            // Builds the three pager items from the reply's order counts, in the order in-process,
            // new, ready.
            List<DrawerItem> drawerItems = new ArrayList<>();
            drawerItems.add(new DrawerItem(JsonUtils.getInt(resultJson, "order_in_process_count"), "در حال انجام", ContextCompat.getDrawable(context, R.drawable.custom_oval_shape_purple), 4));
            drawerItems.add(new DrawerItem(JsonUtils.getInt(resultJson, "order_new_count"), "در انتظار تایید", ContextCompat.getDrawable(context, R.drawable.custom_oval_shape_gray), 1));
            drawerItems.add(new DrawerItem(JsonUtils.getInt(resultJson, "order_ready_count"), "آماده تحویل", ContextCompat.getDrawable(context, R.drawable.custom_oval_shape_green), 5));
            setupTabs(drawerItems);
        } catch (Exception e) {
            UiHelper.showToast(context, e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = LayoutInflater.from(context).inflate(R.layout.frg_dashboard, container, false);

        // initViews must run before requestDashboard, because the reply handler writes into the
        // count views it sets.
        activity.setToolbarTitle(getString(R.string.dashboard));
        initViews();
        requestDashboard();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // A placeholder with no items. setupTabs replaces it once the reply arrives.
        pagerAdapter = new OrderDetailTabsAdapter(getChildFragmentManager(), 1, getContext(), new ArrayList<>());
        tabLayout = view.findViewById(R.id.tab_layout);
        pager = view.findViewById(R.id.pager);
        chart = view.findViewById(R.id.chart);
        // Must be loaded before showUserFactorChart, which applies it to every chart text element.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "IRANSansMobile.ttf");

        // Draws the chart with no bars, so the axes and legend are styled before any data arrives.
        showUserFactorChart(new ArrayList<>());
    }
}

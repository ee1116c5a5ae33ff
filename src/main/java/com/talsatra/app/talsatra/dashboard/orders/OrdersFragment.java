/*
 * Shows the user's orders for one status in a pull-to-refresh list. The status comes from
 * newInstance arguments and is read in onCreate. onViewCreated sets up the views and the refresh
 * handler. onResume fetches through UserOrder.fetchByStatus, and the reply reaches
 * handleOrdersResponse, which toggles the empty view and installs a fresh adapter.
 */
package com.talsatra.app.talsatra.dashboard.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.UserOrder;
import com.talsatra.app.talsatra.adapter.OrderListAdapter;
import com.talsatra.app.talsatra.fragment.BaseFragment;

import java.util.List;

public class OrdersFragment extends BaseFragment {

    /**
     * Shown when the reply holds no orders and hidden otherwise.
     */
    private NestedScrollView emptyView;
    private OrderListAdapter ordersAdapter;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView ordersRecycler;

    /**
     * This flag is cleared in onPause so the next onResume fetches again. It is set after the first
     * fetch so repeated onResume calls don't refetch.
     */
    private boolean dataLoaded;
    private String orderStatus;
    private View contentView;

    private void initViews() {
        emptyView = contentView.findViewById(R.id.emptyOrders);
        swipeRefresh = contentView.findViewById(R.id.frg_orders_swipe_refresh);
        ordersRecycler = contentView.findViewById(R.id.frg_orders_recycle);

        // A pull shows the loader overlay and fetches again with the load flag set.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UiHelper.showView(contentView, R.id.component_loader_container);
                loadOrders(true);
            }
        });
    }

    /**
     * Runs for every reply, including failures. It stops both the progress bar and the refresh
     * spinner before checking success.
     */
    private void handleOrdersResponse(ApiResponse response) {

        if (!isAdded())
            return;

        // Both indicators stop before the success check, so a failed reply does not leave either
        // spinning.
        UiHelper.hideView(contentView, R.id.progressBar);
        swipeRefresh.setRefreshing(false);

        try {
            if (!response.success)
                return;

            // Unchecked cast: result is assumed to hold a List of UserOrder for this request.
            List<UserOrder> orderList = (List<UserOrder>) response.result;
            // On a null or empty list the empty view is shown, else hidden; the adapter is replaced
            // either way.
            if (orderList == null || orderList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            // A new adapter and layout manager replace the previous ones on each successful reply,
            // which discards the old list.
            ordersAdapter = new OrderListAdapter(context, orderList);
            ordersRecycler.setLayoutManager(new LinearLayoutManager(context));
            ordersRecycler.setAdapter(ordersAdapter);
        } catch (Exception e) {
            UiHelper.showToast(context, e.getMessage());
        }
    }

    public static OrdersFragment newInstance(String orderStatus) {
        OrdersFragment fragment = new OrdersFragment();
        Bundle args = new Bundle();
        // Stored under "orderStatus" and read back in onCreate.
        args.putString("orderStatus", orderStatus);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The reply arrives through the ApiResponse overload; the String overload is ignored. The load
     * flag is passed unchanged to UserOrder.fetchByStatus.
     */
    private void loadOrders(boolean load) {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(String response) {
            }

            @Override
            public void onResult(ApiResponse response) {
                handleOrdersResponse(response);
            }
        };

        // orderStatus is the value read in onCreate and may be null.
        UserOrder.fetchByStatus(orderStatus, context, callback , load);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag here means the next onResume fetches again.
        dataLoaded = false;
    }

    @Override
    public void onResume() {
        // The fetch starts before super.onResume, and the flag is set right after whether or not
        // the fetch succeeds.
        if (!dataLoaded) {
            loadOrders(true);
        }
        dataLoaded = true;
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.fragment_frg_order_tab, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has set contentView, which initViews reads.
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, orderStatus stays null and is passed as null to fetchByStatus.
        if (getArguments() != null) {
            orderStatus = getArguments().getString("orderStatus");
        }
    }
}

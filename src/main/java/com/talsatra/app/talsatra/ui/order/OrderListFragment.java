/*
 * Shows the user's orders in a vertical list fetched through UserOrder.fetchByStatus. The fetch
 * starts when the view is created and again on pull-to-refresh, each time with reload set to true.
 * Each successful reply builds a new adapter over the returned list, while a failed reply only
 * clears the loading indicators.
 */
package com.talsatra.app.talsatra.ui.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class OrderListFragment extends BaseFragment implements View.OnClickListener {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private OrderListAdapter adapter;
    /**
     * Stays empty, since nothing in this class assigns it, and is passed to fetchByStatus as is.
     */
    private String token = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = LayoutInflater.from(context).inflate(R.layout.frg_orders, container, false);
        activity.setToolbarTitle(getString(R.string.page_title_order_history));
        initViews();
        // initViews must run first, because the reply handler uses swipeRefresh and recyclerView.
        loadOrders(true);
        return rootView;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

        }

    }

    private void initViews() {
        this.swipeRefresh = this.rootView.findViewById(R.id.frg_orders_swipe_refresh);
        this.recyclerView = this.rootView.findViewById(R.id.frg_orders_recycle);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The loader is shown before the refetch and hidden again in onOrdersLoaded.
                UiHelper.showView(rootView, R.id.component_loader_container);
                OrderListFragment.this.loadOrders(true);
            }
        });
    }

    private void onOrdersLoaded(ApiResponse response) {
        if (!isAdded()) {
            return;
        }
        // Loading indicators are cleared before success is checked, so a failed reply leaves the
        // previous list in place without a message.
        UiHelper.hideView(rootView, R.id.component_loader_container);
        swipeRefresh.setRefreshing(false);

        try {

            if (!response.success) return;
            // The result is cast to a raw List and handed to a new adapter, which replaces the old
            // one on every load.
            List items = (List) response.result;
            this.adapter = new OrderListAdapter(this.context, items);
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
            this.recyclerView.setAdapter(adapter);

        } catch (Exception e) {
            UiHelper.showToast(context, e.getMessage());
        }
    }

    private void loadOrders(boolean reload) {

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(String result) {
            }

            @Override
            public void onResult(ApiResponse result) {
                onOrdersLoaded(result);
            }
        };
        // The reload flag is passed straight through to fetchByStatus, and the reply is routed to
        // onOrdersLoaded.
        UserOrder.fetchByStatus(this.token, context, callback, reload);

    }

}

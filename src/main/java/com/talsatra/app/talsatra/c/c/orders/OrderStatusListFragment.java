/*
 * Lists the user's sent carts for one status value, which newInstance stores and onCreate reads
 * back. Loading is lazy: onResume fetches only while this page is the visible one and no fetch has
 * yet succeeded. The Refreshable refresh call clears the rows and fetches again. Tapping a row
 * opens a details dialog under this fragment. When that dialog reports a chosen order through
 * onOrderSelected, the activity shows that order's detail.
 */
package com.talsatra.app.talsatra.c.c.orders;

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
import com.talsatra.app.talsatra.model.Shipment;
import com.talsatra.app.talsatra.model.UserOrder;
import com.talsatra.app.talsatra.adapter.SendOrderStatusAdapter;
import com.talsatra.app.talsatra.dialog.SendOrderDetailsDialog;
import com.talsatra.app.talsatra.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class OrderStatusListFragment extends BaseFragment implements SendOrderDetailsDialog.OrderSelectedListener, Refreshable {

    /**
     * The status filter sent with every fetch. It stays 0 when the fragment was built without
     * arguments.
     */
    private int status;

    private SendOrderStatusAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View emptyView;

    /**
     * Set only after a successful fetch, so a failed load is tried again on the next onResume.
     */
    private boolean loaded;

    private void loadOrders() {
        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                handleOrdersResult(response);
            }

            @Override
            public void onResult(String message) {

            }
        };

        // The overlay is skipped while the swipe spinner already shows progress.
        if (!swipeRefresh.isRefreshing()) UiHelper.showView(rootView, R.id.component_loader_container);
        UserOrder.fetchUserSendCarts(status, context, uploadCallback);
    }

    /**
     * The isAdded guard keeps a late response away from the views of a detached fragment. Both
     * progress indicators are cleared before the outcome is checked.
     */
    private void handleOrdersResult(ApiResponse response) {
        if (!isAdded()) return;

        swipeRefresh.setRefreshing(false);

        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (response.success) {
            loaded = true;

            List<Shipment> list = (List<Shipment>) response.result;
            // A null result shows the empty text and leaves the current rows untouched.
            if (list == null) {
                emptyView.setVisibility(View.VISIBLE);
                return;
            }

            // With 0 shipments the empty text shows. With 2 shipments it hides, and the two rows
            // go into the adapter.
            emptyView.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
            adapter.updateItems(list);
        } else {
            if (response.messages != null && response.messages.size() > 0)
                for (String message : response.messages)
                    UiHelper.showToast(context, message);
        }
    }

    private void initViews(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefresh = rootView.findViewById(R.id.frg_orders_swipe_refresh);
        emptyView = rootView.findViewById(R.id.noItemTxt);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter = new SendOrderStatusAdapter(getContext(), new ArrayList<>(), new SendOrderStatusAdapter.OnStatusClickListener() {
            @Override
            public void onStatusClick(int id) {
                SendOrderDetailsDialog orderDetailDialog = SendOrderDetailsDialog.newInstance(id);
                // The dialog is shown through the child fragment manager, so it lives under this
                // fragment, which implements its OrderSelectedListener.
                orderDetailDialog.show(OrderStatusListFragment.this.getChildFragmentManager(), "dialog_send_order_details");
            }
        }));

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While the spinner is refreshing, loadOrders would skip the overlay, so the
                // overlay is shown here before the load.
                UiHelper.showView(rootView, R.id.component_loader_container);
                loadOrders();
            }
        });
    }

    public static OrderStatusListFragment newInstance(int status) {
        OrderStatusListFragment fragment = new OrderStatusListFragment();
        Bundle args = new Bundle();
        args.putInt("status", status);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void refresh() {
        // adapter is null until the view exists. The rows are cleared first so that old entries do
        // not stay visible while the new fetch runs.
        if (adapter != null) {
            adapter.updateItems(new ArrayList<>());
        }
        loadOrders();
    }

    @Override
    public void onResume() {
        super.onResume();

        // getUserVisibleHint limits the fetch to the page currently shown. loaded stops a repeat
        // fetch after a success.
        if (getUserVisibleHint() && !loaded) {
            loadOrders();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_frg_send_order_status_list, container, false);
    }

    @Override
    public void onOrderSelected(int order) {
        activity.showOrderDetail(order);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reads back the status that newInstance stored under the same key.
            status = getArguments().getInt("status");
        }
    }
}

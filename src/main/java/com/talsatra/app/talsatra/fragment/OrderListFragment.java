/*
 * Shows the user's print orders as a paged list. The first page loads when the view is created;
 * scrolling down to the end requests the next page, and pull-to-refresh starts again from page 1.
 * Each response is merged into orders, skipping entries whose first item id is already present,
 * and the whole list goes to the adapter. The loading and hasMore flags let only one page load at
 * a time and stop paging after a short page. Tapping an order asks the activity to open its
 * detail.
 */
package com.talsatra.app.talsatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.UserOrder;
import com.talsatra.app.talsatra.adapter.OrderBillAdapter;

import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends BaseFragment {

    private OrderBillAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;

    private View view;
    /**
     * page starts at 1, is increased on scroll, stepped back when that load fails and reset to 1
     * on refresh. Only page 1 plays the layout animation.
     */
    private int page = 1;
    private int pageSize = 30;
    /**
     * Sent unchanged with every page request.
     */
    private String filter = "3,6,7";
    /**
     * Set to false after a null or short page, and set back to true on refresh.
     */
    private boolean hasMore = true;
    /**
     * Set when a request starts and cleared when it is handled. It keeps the scroll and refresh
     * listeners from starting overlapping loads.
     */
    private boolean loading = false;

    /**
     * Accumulates across pages and is not cleared on refresh. A refreshed page 1 therefore adds
     * only orders that containsOrder does not already find.
     */
    private List<UserOrder> orders = new ArrayList<>();

    private void loadOrders() {

        UploadCallback callback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse response) {
                OrderListFragment.this.onOrdersLoaded(response);
            }

            @Override
            public void onResult(String message) {
            }

        };

        loading = true;

        // The full loader appears only when the swipe spinner is not already showing.
        if (! swipeRefresh.isRefreshing()) {
            UiHelper.showView(view, R.id.component_loader_container);
        }

        UserOrder.fetchPaged(page, pageSize, filter, context, callback);
    }

    private void onOrdersLoaded(ApiResponse response) {

        // The response can arrive after the view is gone. Nothing is touched unless isAdded()
        // holds.
        if (! isAdded()) {
            return;
        }

        swipeRefresh.setRefreshing(false);

        UiHelper.hideView(view, R.id.component_loader_container);

        if (response.success) {
            List<UserOrder> newOrders = (List<UserOrder>) response.result;

            if(newOrders == null){
                hasMore = false;
                loading = false;
                return;
            }

            // A page shorter than pageSize is taken as the last one. For example, 30 results may
            // have more after them, while 12 stop further paging.
            if (newOrders.size() < pageSize) {
                hasMore = false;
            }

            addNewOrders(newOrders);

            // The whole accumulated list is passed each time, not just the new page.
            adapter.setOrders(orders);

            if (page == 1) {
                UiHelper.runLayoutAnimation(recyclerView);
            }

            // Warns when the list is still empty after a successful load.
            if (adapter.getItemCount() == 0) {
                UiHelper.showToast(context, context.getString(R.string.alert_no_order));
            }
        } else {
            // Stepping back lets the next scroll retry the same page. For example, a failed page 3
            // resets page to 2, and the next scroll raises it to 3 again.
            if (page > 1) {
                --page;
            }

            if (response.messages != null && response.messages.size() > 0) {

                for (String message : response.messages) {
                    UiHelper.showToast(context, message);
                }

            }
        }

        // Reached on both success and failure. The early return for a detached fragment leaves
        // loading set.
        loading = false;
    }

    /**
     * Two orders match when their first items share an id. An order with no items never matches,
     * so it is always added. Each check scans every stored order.
     */
    private boolean containsOrder(UserOrder order) {

        for (UserOrder o : this.orders) {
            if (o.items.size() < 1 || order.items.size() < 1) {
                continue;
            }

            if (o.items.get(0).id == order.items.get(0).id) {
                return true;
            }
        }

        return false;
    }

    private void initViews(View view) {

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        swipeRefresh = view.findViewById(R.id.frg_ask_price_detail_swipe_refresh);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a load is ignored. The in-flight response then turns the swipe
                // spinner off.
                if (loading) {
                    return;
                }

                loading = true;

                page = 1;
                hasMore = true;

                loadOrders();
            }
        });

        adapter = new OrderBillAdapter(new ArrayList<>(), getContext(), new OrderBillAdapter.OnOrderClickListener() {
            @Override
            public void onOrderClick(UserOrder order) {
                activity.showOrderDetail(order.id);
            }
        });

        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(
                getContext(), R.anim.layout_animation_slide_from_bottom);
        recyclerView.setLayoutAnimation(animation);

        layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Load the next page once the list is scrolled down to its end
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger a load.
                if (dy > 0) {
                    // The names do not fit the values: firstVisibleItem holds the child count and
                    // visibleItemCount holds the first visible position. Their sum reaching
                    // totalItemCount means the last item is on screen. For example, with 30 items,
                    // first position 22 and 8 children, 22 + 8 = 30 ≥ 30, so page 2 loads.
                    int firstVisibleItem = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int visibleItemCount = layoutManager.findFirstVisibleItemPosition();

                    if (hasMore && !loading && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                        ++page;
                        loadOrders();
                    }
                }
            }
        });
    }

    private void addNewOrders(List<UserOrder> newOrders) {
        for (UserOrder order : newOrders) {
            if (! containsOrder(order)) {
                this.orders.add(order);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept in view rather than rootView, and every lookup in this class
        // uses it.
        view = inflater.inflate(R.layout.fragment_frg_bill_order_list, container, false);

        this.activity.setToolbarTitle("گزارش سفارشات چاپی");

        this.initViews(view);

        this.loadOrders();    // Triggers loadOrders()

        return view;
    }

}

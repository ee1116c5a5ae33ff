/*
 * Shows the user's open orders in a pull-to-refresh list whose check-box state belongs to the
 * parent fragment. The parent must implement OrderListListener. initViews passes the parent's
 * SparseBooleanArray to the adapter and forwards each check change back to the parent. loadOrders
 * runs once the view is created and again on each swipe. Its callback ends in handleOrdersResult,
 * which clears the progress indicators and then either fills the list or toasts the server
 * messages.
 */
package com.talsatra.app.talsatra.c.c.orders;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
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
import com.talsatra.app.talsatra.adapter.SendOrdersAdapter;
import com.talsatra.app.talsatra.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends BaseFragment {

    private OrderListListener listener;
    private SendOrdersAdapter adapter;

    private SwipeRefreshLayout swipeRefresh;
    private View emptyView;

    /**
     * Runs from the fetch callback. The isAdded guard stops a late response from touching views
     * after the fragment has left its activity. Both the swipe spinner and the loader overlay are
     * cleared first, so whichever one loadOrders showed goes away on success and on failure.
     */
    private void handleOrdersResult(ApiResponse response) {
        if (!isAdded()) return;

        swipeRefresh.setRefreshing(false);

        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (response.success) {
            List<UserOrder> list = (List<UserOrder>) response.result;
            // A null result shows the empty text but leaves the adapter's previous rows in place.
            if (list == null) {
                emptyView.setVisibility(View.VISIBLE);
                return;
            }

            // With 0 orders the empty text shows. With 3 orders it hides, and those three rows
            // replace the old ones.
            emptyView.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
            adapter.updateItems(list);
        } else {
            // On failure each server message becomes its own toast, and the list keeps what it
            // showed before.
            if (response.messages != null && response.messages.size() > 0)
                for (String message : response.messages)
                    UiHelper.showToast(context, message);
        }
    }

    private void initViews(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefresh = rootView.findViewById(R.id.frg_orders_swipe_refresh);
        emptyView = rootView.findViewById(R.id.noItemTxt);

        List<UserOrder> entityList = new ArrayList<>();
        // onDestroyView clears listener, so a recreated view looks up the parent again here before
        // it asks for the checked items.
        if (listener == null) listener = (OrderListListener) getParentFragment();
        SparseBooleanArray checkedItems = listener.getCheckedItems();

        adapter = new SendOrdersAdapter(getContext(), checkedItems, entityList, new SendOrdersAdapter.OnOrderSelectionListener() {
            @Override
            public void onItemChecked(int learner, boolean checked) {
                // The null check covers check events that arrive after onDestroyView has cleared
                // the listener.
                if (listener != null) {
                    listener.onSelectionChanged(learner, checked);
                }
            }

            @Override
            public void onItemClick(UserOrder item) {

            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOrders();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_frg_send_order_list, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails at once with a RuntimeException when the parent fragment does not
        // implement OrderListListener.
        if (getParentFragment() instanceof OrderListListener) {
            listener = (OrderListListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setToolbarTitle(getString(R.string.readyOrderPageTitle));
        initViews(view);

        loadOrders();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        listener = null;
    }

    public void loadOrders() {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                handleOrdersResult(response);
            }

            @Override
            public void onResult(String message) {

            }
        };

        // During a swipe refresh the spinner already shows progress, so the overlay is added only
        // for loads started another way.
        if (!swipeRefresh.isRefreshing()) UiHelper.showView(rootView, R.id.component_loader_container);
        UserOrder.fetchOpenFactors(context, callback);
    }

    /**
     * The parent keeps the selection, hands it out through getCheckedItems and hears of every
     * change through onSelectionChanged.
     */
    public interface OrderListListener {
        void onSelectionChanged(int item, boolean checked);

        SparseBooleanArray getCheckedItems();
    }
}

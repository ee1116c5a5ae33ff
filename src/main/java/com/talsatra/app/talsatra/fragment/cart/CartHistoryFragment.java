/*
 * Lists the user's past invoices in a vertical list. They are loaded once when the view is created
 * and again on each pull-to-refresh. Both paths go through loadHistory and onHistoryLoaded, which
 * stops the refresh spinner and hides the loader overlay before filling the adapter or showing the
 * error messages.
 */
package com.talsatra.app.talsatra.fragment.cart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.adapter.CartHistoryAdapter;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Invoice;
import com.talsatra.app.talsatra.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class CartHistoryFragment extends BaseFragment {

    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView historyRecycler;

    private CartHistoryAdapter historyAdapter;


    /**
     * Invoices are fetched each time this runs, and the response is routed to onHistoryLoaded.
     */
    private void loadHistory() {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
                onHistoryLoaded(result);
            }

            @Override
            public void onResult(String result) {

            }
        };

        // The pull-to-refresh spinner already shows progress
        if (!swipeRefresh.isRefreshing()) {
            UiHelper.showView(rootView, R.id.component_loader_container);
        }


        Invoice.fetchInvoices(context, callback);
    }

    private void onHistoryLoaded(ApiResponse result) {
        if (!isAdded()) {
            return;
        }

        // The spinner is stopped whatever the outcome, so a failed refresh does not leave it
        // spinning.
        swipeRefresh.setRefreshing(false);

        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (result.success) {
            // The result is cast unchecked, so the response must carry a list of Invoice objects.
            List<Invoice> store = (List<Invoice>) result.result;

            // A null list leaves the rows already shown untouched.
            if (store == null) {
                return;
            }

            // An empty list still goes to the adapter after the toast, which clears any rows from
            // an earlier load.
            if (store.size() == 0) {
                UiHelper.showToast(context,getString(R.string.youDoneHaveAnyBasketString));
            }

            historyAdapter.setItems(store);
        } else {
            if (result.messages != null && result.messages.size() > 0) {
                for (String message : result.messages) {
                    UiHelper.showToast(context, message);
                }
            }
        }
    }

    private void bindViews(View rootView) {
        historyRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        historyAdapter = new CartHistoryAdapter(new ArrayList<Invoice>(), context);

        historyRecycler.setAdapter(historyAdapter);

        // swipeRefresh is bound here, and loadHistory reads it, so bindViews has to run first.
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHistory();
            }
        });

        new GridLayoutManager(context, 2);


        historyRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_frg_cart_history, container, false);

        activity.setToolbarTitle(getString(R.string.page_cart_history));

        // The order matters: loadHistory reads swipeRefresh, which only exists after bindViews.
        bindViews(rootView);
        loadHistory();

        return rootView;
    }
}

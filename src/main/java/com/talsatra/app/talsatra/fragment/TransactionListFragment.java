/*
 * Shows transactions in a vertical list and reloads them on a swipe-down gesture. onCreateView
 * inflates the layout, binds the refresh layout and list in setupRefresh, then starts a non-forced
 * load; a swipe starts a forced one. Both loads end in onTransactionsResult. That handler clears
 * the progress indicators and, on success, fills the list with a new adapter.
 */
package com.talsatra.app.talsatra.fragment;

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
import com.talsatra.app.talsatra.model.Transaction;
import com.talsatra.app.talsatra.adapter.TransactionAdapter;

import java.util.List;

public class TransactionListFragment extends BaseFragment implements View.OnClickListener{

    private RecyclerView recyclerView;

    private SwipeRefreshLayout swipeRefresh;

    private TransactionAdapter adapter;

    /**
     * Must run before loadTransactions, because onTransactionsResult uses swipeRefresh and
     * recyclerView.
     */
    private void setupRefresh() {
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.frg_transaction_list_swipe_refresh);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.frg_transaction_list_recycle);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The loader is shown alongside the swipe indicator, and onTransactionsResult
                // hides both.
                UiHelper.showView(rootView, R.id.component_loader_container);
                loadTransactions(true);
            }
        });
    }

    private void onTransactionsResult(ApiResponse response) {
        if (isAdded() == false) {
            return;
        }
        UiHelper.hideView(rootView, R.id.component_loader_container);
        this.swipeRefresh.setRefreshing(false);
        try {
            // A failed response leaves the previous list on screen.
            if (response.success == false) {
                return;
            }

            List<Transaction> transactionList = (List<Transaction>)response.result;
            // Each successful load builds a new adapter and layout manager, replacing the list as
            // a whole.
            this.adapter = new TransactionAdapter(context, transactionList);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);

        } catch (Exception ex) {
            // Any exception while building the list is reported by toasting its message.
            UiHelper.showToast(context, ex.getMessage());
        }
    }

    private void loadTransactions(boolean forceRefresh) {
        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                onTransactionsResult(response);
            }

            @Override
            public void onResult(String result) {

            }
        };

        // forceRefresh is false for the first load and true after a swipe.
        Transaction.fetch(context, uploadCallback, forceRefresh);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_transaction_list, container, false);
        activity.setToolbarTitle(getString(R.string.page_title_transactions));
        setupRefresh();
        loadTransactions(false);

        return rootView;
    }

    @Override
    public void onClick(View v) {
    }
}

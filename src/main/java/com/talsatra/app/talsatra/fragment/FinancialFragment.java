/*
 * Lists the user's checks and receipts, filtered by status, and offers a floating menu for
 * submitting a new check or receipt. Filter taps update selectedFilters and restart a 600 ms
 * timer, so a burst of taps leads to one loadOrders call, while swipe-to-refresh calls loadOrders
 * directly. loadOrders hands the filters to Receipt.updateStatuses, and every reply lands in
 * handleOrdersResult, which clears both spinners and fills the adapter. A status passed to
 * newInstance is read in onCreate and preselects filters when the views are bound.
 */
package com.talsatra.app.talsatra.fragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Receipt;
import com.talsatra.app.talsatra.adapter.CheckAndReceiptAdapter;
import com.talsatra.app.talsatra.dialog.CheckDetailsDialog;
import com.talsatra.app.talsatra.dialog.ReceiptDetailsDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FinancialFragment extends BaseFragment implements Readiness, CheckDetailsDialog.CheckDetailsListener {

    private PersianTextView pendingStatusText, notAcceptedFilterText, acceptedFilterText;
    private RecyclerView ordersList;
    private CheckAndReceiptAdapter ordersAdapter;
    /**
     * Maps each filter key to whether that filter is on; the keys used are 0, 1 and 3. Entries
     * stay once added and are switched off by storing false.
     */
    private SparseArray<Boolean> selectedFilters = new SparseArray<>();
    /**
     * Preset read from the arguments; -1 when none were given, which preselects no filter.
     */
    private int status = -1;
    /**
     * Replaced on every schedule because a cancelled java.util.Timer rejects new tasks; cancelled
     * for good in onDestroy.
     */
    private Timer refreshTimer = new Timer();
    private FloatingActionButton floatingButton;
    private ImageView closeDialogButton;
    private FrameLayout checkHolder,receiptHolder;
    private CoordinatorLayout checkAndReceiptHolder;

    private SwipeRefreshLayout swipeRefresh;
    private View noResultText;

    /**
     * The full-screen loader is skipped during a swipe refresh, so only one spinner shows. When
     * updateStatuses returns true nothing was sent, so the wait ends here as for an empty failure.
     */
    private void loadOrders() {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(String FCMtoken) { }

            @Override
            public void onResult(ApiResponse result) {
                handleOrdersResult(result);
            }
        };
        // Hidden at the start of each load and shown again by handleOrdersResult only when a
        // successful reply has no items.
        noResultText.setVisibility(View.GONE);
        if(!swipeRefresh.isRefreshing())
            UiHelper.showView(rootView, R.id.component_loader_container);

        if (Receipt.updateStatuses(selectedFilters, getContext(), callback))
            handleOrdersResult(new ApiResponse());
    }

    // Reloads shortly after the last filter change instead of on every tap
    private void scheduleRefresh() {
        // Cancelling drops a load that is still pending, so only the last of several quick taps
        // triggers loadOrders. Example: taps at 0 ms and 400 ms give one load, at 1000 ms.
        refreshTimer.cancel();
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's background thread, so the load is posted to
                // the UI thread. The fragment may have been detached during the 600 ms wait, hence
                // the isAdded check.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (FinancialFragment.this.isAdded())
                            loadOrders();
                    }
                });
            }
        }, 600);
    }

    private void toggleFilter(int orderStatus, PersianTextView view) {
        // The view's selected state is the source of truth; after the flip, the map entry and the
        // text colour are both copied from it.
        view.setSelected(!view.isSelected());
        selectedFilters.put(orderStatus, view.isSelected());
        view.setTextColor(ContextCompat
                .getColor(getContext(), view.isSelected() ? R.color.white : R.color.textDefault));
        scheduleRefresh();
    }

    private void handleOrdersResult(ApiResponse response) {
        // The reply may arrive after the fragment is detached; then nothing is touched.
        if (!isAdded())
            return;
        UiHelper.hideView(rootView, R.id.component_loader_container);
        // Both indicators are cleared whichever one was showing, on failure too.
        swipeRefresh.setRefreshing(false);
        if (response.success) {

            // The list container is made visible only after a successful load; a failure leaves
            // its visibility as it was.
            checkAndReceiptHolder.setVisibility(View.VISIBLE);
            // Unchecked cast: a successful reply must carry a List of Receipt or null. A null or
            // empty list shows the no-result view, and the adapter gets the value either way.
            List<Receipt> items = (List<Receipt>) response.result;
            noResultText.setVisibility((items == null || items.size() == 0) ? View.VISIBLE : View.GONE );
            ordersAdapter.setItems(items);
        }else if (response.messages != null && response.messages.size() > 0)
            for (String message : response.messages)
                UiHelper.showToast(context, message);
    }

    private void bindViews(View view) {
        floatingButton = view.findViewById(R.id.floatingBtn);
        closeDialogButton = view.findViewById(R.id.closeDialog);
        ordersList = view.findViewById(R.id.recyclerView);
        pendingStatusText = view.findViewById(R.id.pendingStatusBtn);
        notAcceptedFilterText = view.findViewById(R.id.notAcceptedFilterBtn);
        acceptedFilterText = view.findViewById(R.id.acceptedFilterBtn);
        checkHolder = view.findViewById(R.id.checkHolder);
        receiptHolder = view.findViewById(R.id.receiptHolder);
        checkAndReceiptHolder = view.findViewById(R.id.checkAndReceiptHolder);

        swipeRefresh = view.findViewById(R.id.frg_orders_swipe_refresh);
        noResultText = view.findViewById(R.id.noResultTxt);

        ordersList.setLayoutManager(new LinearLayoutManager(getContext()));


        ArrayList<Receipt> feekmeal = new ArrayList<>();
        // The adapter starts with an empty list and gets its items through setItems in
        // handleOrdersResult; tapping an item opens the matching details dialog as a child
        // fragment.
        ordersAdapter = new CheckAndReceiptAdapter(getContext(), feekmeal, new CheckAndReceiptAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Receipt receipt) {
                // type 1 is a check, anything else a receipt
                if(receipt.getType() == 1)
                    CheckDetailsDialog.newInstance(receipt).show(getChildFragmentManager(), "dialog_check_details");
                else
                    ReceiptDetailsDialog.newInstance(receipt).show(getChildFragmentManager(), "dialog_receipt_details");
            }
        });


        ordersList.setAdapter(ordersAdapter);


        // Filter keys: 0 pending, 1 accepted, 3 not accepted
        if (status == 0)
            toggleFilter(0, pendingStatusText);
        // Each toggle schedules a refresh, but the timer restart collapses them: status 4 turns on
        // keys 0, 1 and 3 and ends in a single load 600 ms later. For any status other than 0 or 4
        // no filter is set and no load is scheduled here.
        if (status == 4) {
            toggleFilter(0, pendingStatusText);
            toggleFilter(1, acceptedFilterText);
            toggleFilter(3, notAcceptedFilterText);
        }


        acceptedFilterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilter(1, acceptedFilterText);
            }
        });

        notAcceptedFilterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilter(3, notAcceptedFilterText);
            }
        });

        pendingStatusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilter(0, pendingStatusText);
            }
        });



        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // closeDialog collapses the floating button, which expands when it is tapped
                // itself.
                floatingButton.setExpanded(false);
            }
        });



        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingButton.setExpanded(true);
            }
        });

        checkHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the activity is asked to show the check form, the floating button is
                // collapsed; the receipt option below does the same.
                activity.showSubmitCheckFragment();
                floatingButton.setExpanded(false);
            }
        });


        receiptHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showSubmitReceiptFragment();
                floatingButton.setExpanded(false);
            }
        });



        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Loads with the current filters right away, without the 600 ms delay that filter
                // taps use.
                loadOrders();
            }
        });
    }

    /**
     * The status is stored in the arguments bundle and read back in onCreate, which runs before
     * onViewCreated binds the views and applies it.
     */
    public static FinancialFragment newInstance(int status) {
        FinancialFragment fragment = new FinancialFragment();
        Bundle args = new Bundle();
        args.putInt("status", status);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_frg_financial, container, false);
        activity.setToolbarTitle("مالی");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            status = getArguments().getInt("status");
    }

    @Override
    public void onDestroy() {
        // Stops a pending refresh so that no load task fires after destruction; a load already
        // posted to the UI thread is still stopped by its isAdded check.
        refreshTimer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean isReady() {
        // Returns true after collapsing an expanded floating button, and false otherwise.
        if(floatingButton.isExpanded()){
            floatingButton.setExpanded(false);
            return true;
        }else
            return false;
    }

}

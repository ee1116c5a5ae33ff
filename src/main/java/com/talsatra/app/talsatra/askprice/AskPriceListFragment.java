/*
 * Shows the current user's ask-price list and lets them start a new request from an options
 * dialog. onCreateView inflates the layout, wires the views, then asks AskPrice.fetchAskPrices for
 * the list twice, first without and then with a forced refresh; a swipe makes the same forced
 * fetch. Each fetch reports through an UploadCallback to onPriceListLoaded, which hides the loader
 * and spinner and, on success, puts the result into a new adapter. The fragment is also the
 * dialog's OnOptionsListener: it holds the option list in askPrices and passes a chosen option to
 * the activity.
 */
package com.talsatra.app.talsatra.askprice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.adapter.AskPriceAdapter;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.dialog.SpecialOrderOptionsDialog;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.AskPrice;
import com.talsatra.app.talsatra.model.Question;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.util.UiHelper;

import java.util.List;

public class AskPriceListFragment extends BaseFragment implements View.OnClickListener, SpecialOrderOptionsDialog.OnOptionsListener {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private PersianButton submitButton;
    private AskPriceAdapter adapter;

    /**
     * Option list for SpecialOrderOptionsDialog, null until onOptionsLoaded runs; getOptions hands
     * back this same reference.
     */
    List<Question> askPrices = null;

    /**
     * Must run after rootView is inflated, since every lookup goes through it. A swipe shows the
     * loader before the forced reload, and the loaded-result handler hides loader and spinner
     * again.
     */
    private void initViews() {
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.frg_ask_price_list_swipe_refresh);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.frg_ask_price_list_recycle);
        submitButton = (PersianButton) rootView.findViewById(R.id.frg_ask_price_btn_submit);
        submitButton.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UiHelper.showView(rootView, R.id.component_loader_container);
                loadPriceList(true);
            }
        });
    }

    /**
     * Returns early when the fragment is no longer attached to its activity. The loader and
     * spinner are stopped before the success check, so a failed fetch still ends them and leaves
     * the previous list on screen.
     */
    private void onPriceListLoaded(ApiResponse response) {
        if (!isAdded()) return;

        UiHelper.hideView(rootView, R.id.component_loader_container);
        swipeRefresh.setRefreshing(false);

        try {
            if (!response.success) return;

            // A result that is not a List throws ClassCastException, which the catch below turns
            // into a toast of its message.
            List items = (List) response.result;

            // Each successful load sets a new adapter and layout manager, so a refresh replaces
            // the list rather than adding to it.
            adapter = new AskPriceAdapter(context, items);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
        } catch (Exception ex) {
            UiHelper.showToast(context, ex.getMessage());
        }
    }

    /**
     * With no current user nothing is fetched, and the loader and swipe spinner are hidden.
     * forceRefresh is passed straight to fetchAskPrices.
     */
    private void loadPriceList(boolean forceRefresh) {

        User currentUser = User.getCurrentUser(getContext());
        if (currentUser == null) {
            UiHelper.hideView(rootView, R.id.component_loader_container);
            swipeRefresh.setRefreshing(false);
            return;
        }

        // Only the ApiResponse overload does anything; the String overload is left empty.
        UploadCallback uploadCallback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse apiResponse) {
                onPriceListLoaded(apiResponse);
            }

            @Override
            public void onResult(String response) {
            }

        };


        AskPrice.fetchAskPrices(
                context,
                uploadCallback,
                forceRefresh
        );
        return;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Represent rootView as current view to use findViewById
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_ask_price_list, container, false);

        activity.setToolbarTitle(getString(R.string.ask_price));

        // initialize views
        initViews();

        // load the list, then force a refresh
        loadPriceList(false);
        // Both fetches run, and each callback replaces the adapter, so the list shown is the one
        // from whichever result arrives last.
        loadPriceList(true);

        return rootView;
    }

    @Override
    public void onOptionSelected(int questionId, String answerText) {
        activity.showAskPriceCreate(questionId, answerText);
    }

    @Override
    public void onOptionsLoaded(List<Question> items) {
        this.askPrices = items;
    }

    @Override
    public List<Question> getOptions() {
        return this.askPrices;
    }

    @Override
    public void onClick(View view) {
        // Only the submit button is handled; clicks from any other view are ignored.
        int id = view.getId();
        if (id == R.id.frg_ask_price_btn_submit) {
            SpecialOrderOptionsDialog allOptionsDialog = new SpecialOrderOptionsDialog();
            // The dialog is shown through the child fragment manager under the tag
            // dialog_special_list.
            allOptionsDialog.show(getChildFragmentManager(), "dialog_special_list");
        }
    }

}

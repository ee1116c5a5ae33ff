/*
 * Shows the user's tickets in a pull-to-refresh list and opens the create form from a button.
 * Fetch results come back through an UploadCallback into showTickets, which builds a fresh adapter
 * each time, so the last response to arrive decides what is shown.
 */
package com.talsatra.app.talsatra.ticket;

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
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Ticket;
import com.talsatra.app.talsatra.adapter.TicketAdapter;
import com.talsatra.app.talsatra.fragment.BaseFragment;

import java.util.List;

public class TicketListFragment extends BaseFragment implements View.OnClickListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView ticketList;

    private PersianButton newTicketButton;
    /**
     * Replaced on every successful fetch, never updated in place.
     */
    private TicketAdapter listAdapter;

    private void openNewTicket() {
        activity.showTicketCreate();
    }

    private void bindViews() {

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.frg_ticket_list_swipe_refresh);

        ticketList = (RecyclerView)rootView.findViewById(R.id.frg_ticket_list_recycle);

        newTicketButton = (PersianButton) rootView.findViewById(R.id.frg_ticket_btn_submit);

        newTicketButton.setOnClickListener(this);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                UiHelper.showView(rootView, R.id.component_loader_container);
                // A pull always fetches with selfLoad true, the same flag as the second initial
                // load.
                loadTickets(true);
            }
        });
    }

    private void showTickets(ApiResponse response) {
        // Responses arriving after the fragment has left its activity are dropped before any view
        // is touched.
        if (!isAdded())
            return;

        UiHelper.hideView(rootView, R.id.component_loader_container);
        // Cleared before the success check so a failed fetch still stops both indicators.
        refreshLayout.setRefreshing(false);

        try {
            if (!response.success) {
                return;
            }

            List<Ticket> tickets = (List<Ticket>)response.result;
            listAdapter = new TicketAdapter(context, tickets);

            ticketList.setLayoutManager(new LinearLayoutManager(context));
            ticketList.setAdapter(listAdapter);
        }
        catch (Exception e) {
            // Any failure while building the list, such as an unexpected result type, is shown as
            // a toast with the exception's message.
            UiHelper.showToast(context, e.getMessage());
        }
    }

    private void loadTickets(boolean selfLoad) {
        UploadCallback callback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse response) {
                showTickets(response);
            }

            @Override
            public void onResult(String message) {

            }
        };

        Ticket.fetchTickets(context, callback, selfLoad);
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = LayoutInflater.from(context).inflate(R.layout.frg_ticket_list, container, false);
        activity.setToolbarTitle(getString(R.string.page_title_ticket));
        bindViews();
        // Two independent fetches start back to back, with selfLoad false and then true; each
        // success rebuilds the list, so the later arrival wins.
        loadTickets(false);
        loadTickets(true);
        return rootView;
    }

    @Override
    public void onClick(View v) {

        // Only the new-ticket button is registered with this listener; any other id does nothing.
        if (v.getId() ==R.id.frg_ticket_btn_submit)
            openNewTicket();
    }
}

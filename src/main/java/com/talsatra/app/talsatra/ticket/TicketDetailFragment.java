/*
 * Shows one ticket's conversation and lets the user reply with an optional image. setTicketId has
 * to be called before the view is created, because onCreateView fetches the ticket with that id
 * straight away. showTicket lists the ticket followed by its children, keeps the department, title
 * and priority that sendReply sends back through Ticket.updateTicket, and then marks the ticket
 * seen. A successful reply and a swipe-to-refresh both fetch the ticket again.
 */
package com.talsatra.app.talsatra.ticket;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Notification2;
import com.talsatra.app.talsatra.model.Ticket;
import com.talsatra.app.talsatra.adapter.TicketMessageAdapter;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class TicketDetailFragment extends BaseFragment implements View.OnClickListener  {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView messageList;

    private ImageView sendButton, attachButton;
    private PersianText replyText;

    private TicketMessageAdapter messageAdapter;
    private Uri attachmentUri;

    /**
     * Stays 0 when setTicketId is never called; loadTicketSummary then skips the seen call.
     */
    private int ticketId;
    /**
     * departmentId, priority and ticketTitle are set only by a successful showTicket; a reply sent
     * before that carries 0, 0 and null.
     */
    private int departmentId;
    private int priority;
    private String ticketTitle;

    public void setTicketId(int tId) {

        ticketId = tId;
    }

    private void loadTicket() {
        UploadCallback callback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse response) {
                showTicket(response);
            }

            @Override
            public void onResult(String message) {

            }
        };

        Ticket.fetchTicket(ticketId, context, callback);
    }

    private void pickAttachment() {
        // The activity hands the chooser result to this callback, so it must be registered before
        // openGalleryPicker; an unsuccessful pick keeps any earlier attachment.
        activity.setPendingImageCallback(new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (response.success) {
                    Intent result = (Intent) response.result;
                    setAttachment(result);
                }
            }
            @Override
            public void onResult(String message) {}
        });

        activity.openGalleryPicker();
    }

    private void handleReplyResult(ApiResponse response) {
        if (!isAdded())
            return;

        UiHelper.hideView(rootView, R.id.component_loader_container);
        // The attachment and both button backgrounds are cleared on either outcome, so after a
        // failed reply the image has to be picked again while the typed text stays.
        sendButton.setBackgroundResource(0);
        attachButton.setBackgroundResource(0);
        attachmentUri = null;

        sendButton.setOnClickListener(this);

        if (response.success) {
            UiHelper.showToast(context, getString(R.string.alert_ticket_reply_success));
            // The loader is shown again right after being hidden because loadTicket runs next, and
            // showTicket hides it when the new data arrives.
            UiHelper.showView(rootView, R.id.component_loader_container);
            loadTicket();

            if (getActivity() != null) {
                replyText.setText("");
                UiHelper.hideKeyboard(getActivity());
                // This scroll uses the adapter from before the reload, since showTicket only
                // replaces it once the refreshed ticket comes back.
                if (messageAdapter != null)
                    messageList.smoothScrollToPosition(messageAdapter.getItemCount());
            }

        }
        else {
            List<String> messages = response.messages;
            if (messages != null && messages.size() > 0) {
                String message = response.messages.get(0);
                UiHelper.showToast(context, message);
            }
        }
    }

    private void loadTicketSummary() {

        // 0 means no ticket was set, so nothing is marked seen; the setSeen result is ignored.
        if (ticketId == 0)
            return;

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {

            }

            @Override
            public void onResult(String message) {}
        };

        Notification2.setSeen(ticketId, context, callback);
    }

    private void setAttachment(Intent data) {

        try {
            attachmentUri = data.getData();
            attachButton.setBackgroundResource(R.drawable.background_circle_blue_light);
        }
        catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }
    }

    private void showTicket(ApiResponse response) {
        if (!isAdded())
            return;

        UiHelper.hideView(rootView, R.id.component_loader_container);
        // Both the loader and the refresh indicator are cleared before the success check, so a
        // failed fetch still stops them.
        refreshLayout.setRefreshing(false);

        try {
            if (!response.success) {
                return;
            }

            Ticket mainTicket = (Ticket) response.result;

            departmentId = mainTicket.departmentId;
            ticketTitle = mainTicket.title;
            // The priority sent with each reply is taken from the ticket's userAssignedId.
            priority = mainTicket.userAssignedId;

            // The ticket itself comes first and its children follow in the order received; a
            // ticket with two children gives the adapter three items.
            List<Ticket> mixedList = new ArrayList<>();

            mixedList.add(mainTicket);

            if (mainTicket.children != null && mainTicket.children.size() > 0) {

                for (Ticket t : mainTicket.children) {
                    mixedList.add(t);
                }
            }

            messageAdapter = new TicketMessageAdapter(context, mixedList);

            // A new layout manager and adapter are set on every load, replacing the previous list
            // rather than updating it.
            messageList.setLayoutManager(new LinearLayoutManager(context));
            messageList.setAdapter(messageAdapter);
            // Scrolls toward the end so the latest reply is in view.
            messageList.smoothScrollToPosition(messageAdapter.getItemCount());

            // Runs only after a successful display, so each refresh or reply marks the ticket seen
            // again.
            loadTicketSummary();
        }
        catch (Exception e) {
            UiHelper.showToast(context, e.getMessage());
        }
    }

    private void sendReply() {

        if (!validateReply())
            return;

        String description = replyText.getText().toString();
        UploadCallback callback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse response) {
                handleReplyResult(response);
            }

            @Override
            public void onResult(String message) {}
        };

        Ticket.updateTicket(ticketId, ticketTitle, departmentId, priority, description, attachmentUri, context, callback);

        // Only the send button is detached while the reply is in flight; the attach button stays
        // active, and handleReplyResult reattaches send.
        sendButton.setOnClickListener(null);
        UiHelper.showView(rootView, R.id.component_loader_container);
    }

    private boolean validateReply() {
        boolean valid = true;

        String content = replyText.getText().toString();

        // Only an empty reply is refused; whitespace passes.
        if (content.equalsIgnoreCase("")) {
            valid = false;
            UiHelper.showToast(context, getString(R.string.error_no_content));
        }

        return valid;
    }

    private void bindViews() {

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.frg_ticket_detail_swipe_refresh);

        messageList = (RecyclerView) rootView.findViewById(R.id.frg_ticket_detail_recycle);

        sendButton = (ImageView) rootView.findViewById(R.id.frg_ticket_detail_img_send);
        attachButton = (ImageView) rootView.findViewById(R.id.frg_ticket_detail_img_attach);
        replyText = (PersianText) rootView.findViewById(R.id.frg_ticket_detail_txt_reply_content);

        attachButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                UiHelper.showView(rootView, R.id.component_loader_container);
                loadTicket();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = LayoutInflater.from(context).inflate(R.layout.frg_ticket_detail, container, false);

        activity.setToolbarTitle(getString(R.string.page_title_ticket));

        // bindViews must come before loadTicket because showTicket and the refresh listener use
        // the bound views.
        bindViews();
        loadTicket();

        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.frg_ticket_detail_img_send) {
            sendReply();
            return;
        }

        if (id == R.id.frg_ticket_detail_img_attach) {
            pickAttachment();
            return;
        }
    }
}

/*
 * Shows one price request with its suggestions, and lets the user reply with an optional image or
 * accept an offer. setAskPriceId must be called before the view is created, because onCreateView
 * immediately loads the detail for that id. onDetailLoaded puts the request itself first and its
 * children after it into a new AskPriceAdapter2. Tapping an answer opens SpecialOfferDialog, and
 * acceptance reaches onOfferAccepted(int), which calls submitSource. sendReply posts a reply, and
 * onReplySent reloads the detail on success.
 */
package com.talsatra.app.talsatra.askprice;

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
import com.talsatra.app.talsatra.adapter.AskPriceAdapter2;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.dialog.SpecialOfferDialog;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.AskPrice;
import com.talsatra.app.talsatra.model.AskPriceSuggestion;
import com.talsatra.app.talsatra.model.Notification2;
import com.talsatra.app.talsatra.util.UiHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class AskPriceDetailFragment extends BaseFragment implements View.OnClickListener, SpecialOfferDialog.OnSpecialOfferListener {
    private PersianText replyInput;
    private ImageView sendButton, attachButton;
    private RecyclerView recyclerView;
    private AskPriceAdapter2 adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int askPriceId;
    /**
     * Set by setAttachment, sent with the next reply, and cleared in onReplySent whatever the
     * outcome.
     */
    private Uri attachedUri;
    /**
     * The last loaded request. The adapter receives this same object, so onOfferAccepted can
     * change its status in place and just redraw.
     */
    private AskPrice askPrice;

    /**
     * Fetches the request by askPriceId. onDetailLoaded hides the loader and stops the swipe
     * spinner.
     */
    private void loadDetail() {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                onDetailLoaded(response);
            }

            @Override
            public void onResult(String response) {

            }
        };

        AskPrice.fetchDetail(askPriceId, context, callback);
    }

    /**
     * Registers the result callback, then opens the multi-image picker; setAttachment keeps only
     * the intent's data Uri.
     */
    private void pickImage() {
        activity.setPendingImageCallback(new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (response.success) {
                    Intent data = (Intent) response.result;
                    setAttachment(data);
                }
            }

            @Override
            public void onResult(String response) {

            }
        });

        activity.openMultiImagePicker();
    }

    /**
     * On success, it refreshes the drawer, notifications and cart on the activity, and marks the
     * local request with status 1 so the list redraws without refetching. On failure, every server
     * message is shown as a toast.
     */
    private void onOfferAccepted(ApiResponse response) {
        if (!isAdded()) {
            return;
        }

        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (response.success) {
            activity.initDrawer();
            askPrice.status = 1;
            adapter.notifyDataSetChanged();
            activity.updateNotifications();
            activity.initCart();
        } else {
            if (response.messages != null && response.messages.size() > 0) {
                for (String error : response.messages) {
                    UiHelper.showToast(context, error);
                }
            }
        }
    }

    /**
     * Only marks this request's notifications as seen through Notification2.setSeen, and ignores
     * the response. An id of 0 means no id was set and is skipped.
     */
    private void loadReplies() {
        if (askPriceId == 0) {
            return;
        }

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {

            }

            @Override
            public void onResult(String response) {

            }
        };
        Notification2.setSeen(askPriceId, context, callback);
    }

    /**
     * Any exception, such as a null intent, is reported to Crashlytics and leaves the earlier
     * attachment and button unchanged. On success, the tinted attach button shows that a file is
     * attached.
     */
    private void setAttachment(Intent data) {
        try {
            this.attachedUri = data.getData();
            attachButton.setBackgroundResource(R.drawable.background_circle_blue_light);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * On both outcomes, it clears the input, keyboard, button backgrounds and attachment, and
     * re-enables send. On success, the loader is shown again while loadDetail refreshes the
     * thread.
     */
    private void onReplySent(ApiResponse response) {
        if (!isAdded()) {
            return;
        }

        replyInput.setText("");
        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (this.getActivity() != null) {
            UiHelper.hideKeyboard(this.getActivity());
        }

        attachButton.setBackground(null);
        sendButton.setBackground(null);
        attachedUri = null;

        sendButton.setOnClickListener(this);

        if (response.success) {
            UiHelper.showToast(context, getString(R.string.alert_ask_price_reply_success));
            UiHelper.showView(rootView, R.id.component_loader_container);
            loadDetail();
        } else {
            if (response.messages != null && response.messages.size() > 0) {
                String error = response.messages.get(0);
                UiHelper.showToast(context, error);
            }
        }
    }

    /**
     * A null editor text sends an empty string. Send is disabled right after the request starts,
     * so a second tap cannot post twice before onReplySent.
     */
    private void sendReply() {
        if (!validateReply()) {
            return;
        }

        String content = replyInput.getText() != null ? replyInput.getText().toString() : "";

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                onReplySent(response);
            }

            @Override
            public void onResult(String response) {

            }
        };

        UiHelper.showView(rootView, R.id.component_loader_container);
        AskPrice.sendReply(askPriceId, content, attachedUri, context, callback);
        sendButton.setOnClickListener(null);
    }

    /**
     * Builds a fresh item list and a new adapter on every load, with the request itself first,
     * followed by each child suggestion. Any exception during building is shown as a toast instead
     * of crashing.
     */
    private void onDetailLoaded(ApiResponse response) {
        if (!isAdded()) {
            return;
        }

        UiHelper.hideView(rootView, R.id.component_loader_container);
        swipeRefreshLayout.setRefreshing(false);

        try {
            if (!response.success) {
                return;
            }

            askPrice = (AskPrice) response.result;

            List<AskPriceSuggestion> items = new ArrayList<>();
            items.add(AskPriceSuggestion.fromAskPrice(askPrice));

            if (askPrice.children != null && askPrice.children.size() > 0) {
                for (AskPriceSuggestion item : askPrice.children) {
                    // A child whose file equals its suggestion file has its file cleared, so the
                    // same file is not listed twice.
                    if (item.suggestionFile.equals(item.file)) {
                        item.file = null;
                    }

                    items.add(item);
                }
            }

            adapter = new AskPriceAdapter2(context, items, askPrice, new AskPriceAdapter2.OnAnswerListener() {
                @Override
                public void onAnswer(int id, String amount) {
                    showAcceptDialog(id, amount);
                }
            });

            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);

            // Notifications are marked as seen only after a successful load.
            loadReplies();

        } catch (Exception e) {
            UiHelper.showToast(context, e.getMessage());
        }
    }

    private void bindViews() {
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.frg_ask_price_detail_swipe_refresh);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.frg_ask_price_detail_recycle);
        sendButton = (ImageView) rootView.findViewById(R.id.frg_ask_price_detail_img_send);
        attachButton = (ImageView) rootView.findViewById(R.id.frg_ask_price_detail_img_attach);
        replyInput = (PersianText) rootView.findViewById(R.id.frg_ask_price_detail_txt_reply_content);

        attachButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        // Pull-to-refresh shows the loader and reloads the whole detail.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UiHelper.showView(rootView, R.id.component_loader_container);
                loadDetail();
            }
        });
    }

    /**
     * Shown with the child fragment manager. This fragment implements the dialog's
     * OnSpecialOfferListener, whose onOfferAccepted(int) posts the acceptance.
     */
    private void showAcceptDialog(final int id, final String amount) {
        SpecialOfferDialog dialog = SpecialOfferDialog.newInstance(id, amount);

        dialog.show(this.getChildFragmentManager(), "dialog_accept_offer");
    }

    /**
     * Not stored in the fragment's arguments, so each new instance needs it set before its view is
     * created.
     */
    public void setAskPriceId(int askPriceId) {
        this.askPriceId = askPriceId;
    }

    /**
     * Rejects only empty input; whitespace-only text passes.
     */
    private boolean validateReply() {
        if (replyInput.getText().toString().equalsIgnoreCase("")) {
            UiHelper.showToast(context, getString(R.string.error_no_content));

            return false;
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context)
                .inflate(R.layout.frg_ask_price_detail, container, false);

        activity.setToolbarTitle(getString(R.string.ask_price));

        bindViews();

        loadDetail();

        return rootView;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frg_ask_price_detail_img_send: {
                sendReply();

                break;
            }

            case R.id.frg_ask_price_detail_img_attach: {
                pickImage();

                break;
            }
        }
    }

    /**
     * Shows the loader and submits the chosen suggestion; the onOfferAccepted(ApiResponse)
     * overload handles the result.
     */
    @Override
    public void onOfferAccepted(int askPriceSuggestionId) {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                onOfferAccepted(response);
            }

            @Override
            public void onResult(String response) {

            }
        };

        UiHelper.showView(rootView, R.id.component_loader_container);
        AskPrice.submitSource(askPriceSuggestionId, context, callback);
    }
}

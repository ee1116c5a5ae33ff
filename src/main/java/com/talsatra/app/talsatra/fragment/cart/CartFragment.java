/*
 * Shows the current cart and lets the user change item quantities or remove items. It loads the
 * latest invoice into a CartAdapter and keeps the footer totals in step with the adapter's items.
 * Quantity changes are debounced: a Timer fires a QuantityUpdateTask, which posts a
 * QuantityUpdateRunnable to the UI thread, and that calls updateCartQuantity. Removal goes through
 * CartItemRemoveDialog, so the chosen item is parked in pendingItemId and pendingItemPosition
 * until the dialog calls back onRemoveConfirmed. An empty cart sends the user away, either back
 * one fragment or to the main screen.
 */
package com.talsatra.app.talsatra.fragment.cart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.adapter.CartAdapter;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.dialog.CartItemRemoveDialog;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Invoice;
import com.talsatra.app.talsatra.model.InvoiceSummary;
import com.talsatra.app.talsatra.model.OrderItem;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.util.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class CartFragment extends BaseFragment implements CartItemRemoveDialog.OnRemoveListener {

    private RecyclerView cartRecyclerView;
    private CartAdapter cartAdapter;
    /**
     * Replaced each time an update is scheduled, because a cancelled Timer cannot schedule again.
     * It is cancelled in onDestroy.
     */
    private Timer debounceTimer = new Timer();
    private PersianTextView priceText,depositPriceText;
    private PersianButton submitButton;
    private LinearLayout orderButtonContainer;
    /**
     * Set when the remove dialog is shown and read by onRemoveConfirmed and onRemoveItemResult.
     * Only one pending removal is held, so a second dialog overwrites the first.
     */
    private int pendingItemId;
    private int pendingItemPosition;

    private void loadCartItems() {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
                onCartItemsLoaded(result);
            }

            @Override
            public void onResult(String result) {

            }
        };

        // The response is handled in onCartItemsLoaded; the string overload is ignored.
        Invoice.fetchLatestInvoice(context, callback);
    }

    /**
     * Re-applies the fall-down animation. notifyDataSetChanged rebinds the rows, and
     * scheduleLayoutAnimation makes the animation run on the next layout pass.
     */
    private void playLayoutAnimation(RecyclerView parent) {
        LayoutAnimationController animation = AnimationUtils
                .loadLayoutAnimation(parent.getContext(), R.anim.layout_animation_fall_down);

        parent.setLayoutAnimation(animation);

        if (parent.getAdapter() != null) {
            parent.getAdapter().notifyDataSetChanged();
        }

        parent.scheduleLayoutAnimation();
    }

    /**
     * Updates one row in place from the server's summary, matched by factor id with its new totals
     * and count, then recomputes the footer from all adapter items.
     */
    private void onAddItemResult(ApiResponse result) {
        if (!isAdded()) {
            return;
        }

        if (result.success) {
            InvoiceSummary summary = (InvoiceSummary) result.result;

            if (summary != null) {
                cartAdapter.updateItem(summary.getFactorId(),summary.getTotalPaid(),summary.getUserPaymentAmount(),summary.getCount());
                updateTotals(cartAdapter.getItems());
            }

        } else {
            if (result.messages != null && result.messages.size() > 0) {
                for (String message : result.messages) {
                    UiHelper.showToast(context, message);
                }
            }
        }

        // The loader is hidden after both success and failure, but not when the fragment is no
        // longer added.
        UiHelper.hideView(rootView, R.id.component_loader_container);
    }

    private void onCartItemsLoaded(ApiResponse result) {
        if (!isAdded()) {
            return;
        }

        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (result.success) {
            Invoice invoice = (Invoice) result.result;

            // A missing or empty cart shows a toast and pops this fragment off the stack.
            if (invoice == null || invoice.items == null || invoice.items.size() == 0) {
                UiHelper.showToast(getContext(),getString(R.string.cartNotFoundedString));

                activity.popFragments(1);
                return;
            }

            cartAdapter.setItems(invoice.items);
            playLayoutAnimation(cartRecyclerView);
            // The order button container is shown only once items have been loaded.
            orderButtonContainer.setVisibility(View.VISIBLE);

            updateTotals(invoice.items);

        } else {
            if (result.messages != null && result.messages.size() > 0) {
                for (String message : result.messages) {
                    UiHelper.showToast(context, message);
                }
            }
        }
    }

    private void onRemoveItemResult(ApiResponse result) {
        if (!isAdded()) {
            return;
        }

        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (result.success) {
            // The row is removed by its stored position, not by id, so the adapter's order must
            // not have changed since the dialog was opened.
            cartAdapter.removeItem(pendingItemPosition);
            updateTotals(cartAdapter.getItems());
            activity.removeFromCart();

            // Removing the last item leaves the cart screen for the main fragment.
            if (cartAdapter.getItemCount() == 0) {
                activity.showMainFragment();
            }

        } else {
            if (result.messages != null && result.messages.size() > 0) {
                for (String message : result.messages) {
                    UiHelper.showToast(context, message);
                }
            }
        }
    }

    private void scheduleQuantityUpdate(int itemId, int quantity) {
        // Debounce: only the last change within 600 ms is sent
        debounceTimer.cancel();

        // The cancel above runs first, so an invalid quantity also drops any update still waiting.
        // For example, after changes to 2 and then 0 within 600 ms, only the toast is shown and
        // nothing is sent.
        if (quantity < 1) {
            UiHelper.showToast(getContext(),getString(R.string.countCannotBeLessThenOne));

            return;
        }

        // For example, quick changes to 2, 3 and 4 each replace the timer, so only 4 is sent, 600
        // ms after the last change.
        debounceTimer = new Timer();
        QuantityUpdateTask task = new QuantityUpdateTask(this, itemId, quantity);
        debounceTimer.schedule(task, 600);
    }

    private void bindViews(View rootView) {
        cartRecyclerView = (RecyclerView) rootView.findViewById(R.id.cartItemRecyclerView);
        orderButtonContainer = (LinearLayout)rootView.findViewById(R.id.frg_product_order_ll_btn_container);
        priceText = (PersianTextView) rootView.findViewById(R.id.frg_product_order_txt_price);
        depositPriceText = (PersianTextView) rootView.findViewById(R.id.frg_product_deposit_txt_price);
        submitButton = (PersianButton) rootView.findViewById(R.id.frg_product_order_btn_submit);

        // The current user is handed to the adapter along with an initially empty item list.
        User currentUser = User.getCurrentUser(getContext());

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the cart before opening the finalize screen, so going back from there does
                // not return to this cart.
                activity.popFragments(1);

                activity.showFinalizeCart();
            }
        });

        cartAdapter = new CartAdapter(getContext(), currentUser, new ArrayList<OrderItem>(), new CartAdapter.OnCartChangeListener() {
            @Override
            public void onItemRemoved(int orderId) {
                // This callback opens the order detail screen for the given id; it does not remove
                // anything.
                activity.showOrderDetail(orderId);
            }

            @Override
            public void onQuantityChanged(int itemId, int quantity) {
                scheduleQuantityUpdate(itemId, quantity);
            }

            @Override
            public void onOptionChanged(int itemId, int position, String option) {
                // The option text is passed to the dialog, and the item id and position are kept
                // for the dialog's confirm callback.
                CartItemRemoveDialog dialog = CartItemRemoveDialog.newInstance(option);
                dialog.show(getChildFragmentManager(),"dialog_remove_item");

                pendingItemId = itemId;
                pendingItemPosition = position;
            }
        });

        LayoutAnimationController animation = AnimationUtils
                .loadLayoutAnimation(getContext(), R.anim.layout_animation_fall_down);

        cartRecyclerView.setLayoutAnimation(animation);
        cartRecyclerView.setAdapter(cartAdapter);
        cartRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Sums userPaymentAmount as the deposit and totalPaid as the total. Each step adds in double
     * and truncates to int, so fractions are dropped at every step: 1000.7 then 2000.6 gives 1000,
     * then 3000. A null list leaves the texts as they were.
     */
    private void updateTotals(List<OrderItem> items) {

        if (items == null) {
            return;
        }

        int totalPrice = 0;
        int depositPrice = 0;

        for (OrderItem item : items) {

            double DepositPrice = (double)depositPrice;
            double depositAmount = item.factor.userPaymentAmount;

            double d1 = DepositPrice + depositAmount;

            double TotalPrice = (double)totalPrice;
            double price = item.factor.totalPaid;
            double d2 = TotalPrice +price;

            totalPrice = (int)d2;
            depositPrice = (int)d1;
        }

        // The deposit line is shown only when it differs from the total; when they match, only the
        // order price line is shown.
        if (totalPrice!=depositPrice) {

            depositPriceText.setVisibility(View.VISIBLE);
            priceText.setText(String.format("%s : %s",getString(R.string.order_price),
                    UiHelper.formatPrice(getContext(), totalPrice, true)));

            depositPriceText.setText(String.format("%s : %s",getString(R.string.deposit_price),
                    UiHelper.formatPrice(getContext(), depositPrice, true)));

        } else {
            depositPriceText.setVisibility(View.GONE);
            priceText.setText(String.format("%s : %s",getString(R.string.order_price),
                    UiHelper.formatPrice(getContext(), totalPrice, true)));
        }

    }

    /**
     * Package-private so QuantityUpdateRunnable can call it; it runs on the UI thread because it
     * shows the loader. The server's reply is handled by onAddItemResult.
     */
    final void updateCartQuantity(int factorId, int actorCount) {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
                onAddItemResult(result);
            }

            @Override
            public void onResult(String result) {

            }
        };

        UiHelper.showView(rootView, R.id.component_loader_container);

        Invoice.submitItemCount(context, factorId, actorCount, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_frg_cart, container, false);

        activity.setToolbarTitle(getString(R.string.page_title_cart));

        bindViews(rootView);
        loadCartItems();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancelling stops any debounced update that is still waiting, so it does not fire after
        // the fragment is destroyed.
        debounceTimer.cancel();
        super.onDestroy();
    }

    /**
     * Called by CartItemRemoveDialog once the user confirms. It sends the request for
     * pendingItemId, and the result goes to onRemoveItemResult, which removes the row at
     * pendingItemPosition.
     */
    @Override
    public void onRemoveConfirmed() {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
                onRemoveItemResult(result);
            }

            @Override
            public void onResult(String result) {

            }
        };

        Invoice.fetchPaidCount(context, pendingItemId, callback);
        UiHelper.showView(rootView, R.id.component_loader_container);
    }
}

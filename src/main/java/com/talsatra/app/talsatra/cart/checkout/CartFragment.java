/*
 * Shows the user's latest invoice as a scrollable list of cart items inside a parent fragment that
 * must implement CartListener. When the view is created the fragment requests the invoice, and the
 * reply drives everything else: a usable invoice fills the adapter, plays a slide-in animation and
 * reports totals and a count to the parent. An empty invoice or a failed request shows a toast and
 * pops this screen. Taps on an item are only forwarded to the parent as onItemRemoved; the parent
 * decides what removal means.
 */
package com.talsatra.app.talsatra.cart.checkout;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Invoice;
import com.talsatra.app.talsatra.model.OrderItem;
import com.talsatra.app.talsatra.adapter.CartItemAdapter;
import com.talsatra.app.talsatra.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class CartFragment extends BaseFragment {

    /**
     * Set in onAttach and cleared in onDetach, so each use below is null-checked in case a
     * callback runs after detach.
     */
    private CartListener listener;
    private RecyclerView recyclerView;
    /**
     * Holds the last invoice from a successful reply; renderCart and computeTotals read its items
     * from here.
     */
    private Invoice cart;
    /**
     * Created empty in initViews and filled only by renderCart.
     */
    private CartItemAdapter adapter;

    public CartFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host returned by getParentFragment() must implement CartListener, or attaching fails
        // with a RuntimeException that names the context.
        if (getParentFragment() instanceof CartListener) {
            listener = (CartListener) getParentFragment();
        } else {
            throw new RuntimeException(context
                    .toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_frg_display_cart, container, false);
        // initViews must run before loadCart, because the reply path writes into adapter and
        // recyclerView.
        initViews(view);
        loadCart();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void loadCart() {

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(String result) {

            }

            @Override
            public void onResult(ApiResponse result) {
                onCartLoaded(result);
            }
        };
        if (listener != null) {
            listener.hideLoading();
        }
        // The reply comes back through the ApiResponse overload of the callback; the String
        // overload is left empty.
        Invoice.fetchLatestInvoice(context, callback);
    }
    /**
     * Implemented by the parent fragment, which receives the loading state, the count, the totals
     * and item-removal requests.
     */
    public interface CartListener {
        void showLoading();

        void hideLoading();

        void setTotalPrice(double totalPrice);

        void onItemRemoved(int productId);

        void setCartCount(int cartCount);

        void setTotalQuantity(double i);
    }
    private void onCartLoaded(ApiResponse response) {
        // Responses are ignored unless isAdded() is true.
        if (!isAdded()) {
            return;
        }
        if (listener != null) {
            listener.showLoading();
        }
        if (response.success) {
            // The result is cast to Invoice, so a successful reply must carry an Invoice or null.
            this.cart = (Invoice) response.result;

            // A null invoice, a null item list and an empty list all count as no cart: a toast is
            // shown and the screen is closed instead of showing the list.
            if (cart == null || cart.items == null || cart.items.size() == 0) {
                UiHelper.showToast(getContext(), "سبدی یافت نشد");
                activity.popFragments(1);
                return;
            }

            if (listener != null) {
                listener.setCartCount(this.cart.id);
            }

            renderCart();
        } else {
            // Each server message gets its own toast, then the screen is closed, as with an empty
            // cart.
            if (response.messages != null && response.messages.size() > 0) {
                for (String item : response.messages) {
                    UiHelper.showToast(context, item);
                }
            }
            activity.popFragments(1);
        }
    }

    private void renderCart() {
        // The adapter gets the invoice's own item list; the totals are computed from the same
        // list.
        adapter.setItems(cart.items);
        computeTotals(cart.items);
        runLayoutAnimation(recyclerView);
    }

    /**
     * The adapter is notified before scheduling, so the rows are rebound and the next layout pass
     * plays the animation over them.
     */
    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_slide_from_bottom);

        recyclerView.setLayoutAnimation(controller);
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        recyclerView.scheduleLayoutAnimation();
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        // The adapter reports an item id on click, and it is passed unchanged to the parent as
        // onItemRemoved.
        adapter = new CartItemAdapter(getContext(), new ArrayList<>(), new CartItemAdapter.OnProductClickListener() {
            @Override
            public void onProductClick(int id) {
                if (listener != null) {
                    listener.onItemRemoved(id);
                }
            }
        }, false);
        final Context context = getContext();
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_slide_from_bottom);

        // The same animation is set up again in runLayoutAnimation each time a cart is rendered.
        recyclerView.setLayoutAnimation(controller);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }
    /**
     * Adds each item's userPaymentAmount into the price and its totalPaid into the quantity, so
     * every item must have a non-null factor. A null list returns early and sends no totals.
     */
    private void computeTotals(List<OrderItem> items) {
        if (items == null) {
            return;
        }

        // running totals are truncated to whole numbers after each item
        int totalCount = 0;
        int totsalPrice = 0;
        // Example: two items with userPaymentAmount 10.6 give (int)10.6 = 10, then (int)20.6 = 20,
        // so 20 is sent, not 21.
        for (OrderItem item : items) {
            totsalPrice = (int) (totsalPrice + item.factor.userPaymentAmount);
            totalCount = (int) (totalCount + item.factor.totalPaid);
        }

        if (listener != null) {
            // The totals are sent only after the whole list has been summed, and the integer price
            // is widened back to double for setTotalPrice.
            this.listener.setTotalQuantity(totalCount);
            this.listener.setTotalPrice((double) totsalPrice);
        }

    }

}

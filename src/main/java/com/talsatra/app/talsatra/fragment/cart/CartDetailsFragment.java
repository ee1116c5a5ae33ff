/*
 * Shows the details of one cart's invoice. setCartId must be called before the view is created,
 * because onCreateView binds the views and then immediately requests the invoice for that id. When
 * the response arrives, onCartDetailsLoaded fills the header texts, the item list, the price lines
 * and the shipping section. It also starts a second request that marks the matching notification
 * as seen and, on success, refreshes the activity's notifications.
 */
package com.talsatra.app.talsatra.fragment.cart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.adapter.CartItemAdapter;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Invoice;
import com.talsatra.app.talsatra.model.OrderItem;
import com.talsatra.app.talsatra.model.Notification2;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import java.util.ArrayList;
import java.util.List;

public class CartDetailsFragment extends BaseFragment {


    private RecyclerView itemsRecycler;

    private CartItemAdapter itemsAdapter;

    private PersianTextView cartCodeText;

    private PersianTextView paidDateText;

    private PersianTextView statusText;

    private PersianTextView trackingCodeText;

    private PersianTextView sendCartAddressText;

    private PersianTextView sendTypeNameText;

    private PersianTextView totalPriceText;

    private PersianTextView sendTypePriceText;

    private PersianTextView finalPriceText;

    private ConstraintLayout sendCartContainer;
    private PersianTextView discountPriceText;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Id of the cart to show; it stays 0 if setCartId was never called before the view is created.
     */
    private int cartId;
    private NestedScrollView detailsScrollView;

    /**
     * Shows the loader overlay and starts the invoice request; only the ApiResponse overload of
     * the callback does anything, and it hands the result to onCartDetailsLoaded.
     */
    private void loadCartDetails() {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
                onCartDetailsLoaded(result);
            }

            @Override
            public void onResult(String result) {

            }
        };

        UiHelper.showView(rootView , R.id.component_loader_container);

        Invoice.fetchCartInvoice(context, cartId, callback);
    }

    private void onCartDetailsLoaded(ApiResponse result) {
        // The response can arrive after the fragment has been detached, when its views, context
        // and resources must not be touched.
        if (!isAdded()) {
            return;
        }

        // The loader is hidden before the success check, so it also goes away on failure.
        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (result.success) {
            detailsScrollView.setVisibility(View.VISIBLE);

            Invoice invoice = (Invoice) result.result;

            // A successful response with no invoice leaves the scroll view visible but every field
            // empty.
            if (invoice == null) {
                return;
            }

            // The seen flag is sent for the invoice's own id, not for the cartId field.
            loadTrackingInfo(invoice.id);

            itemsAdapter.setItems(invoice.items);

            cartCodeText.setText(invoice.code);
            paidDateText.setText(invoice.payDate);
            statusText.setText(Invoice.getStatusLabel(invoice.status));

            // An empty discountCode means no code was used; the code expects a non-null string
            // here, as it does for the shipping fields below.
            boolean noDiscount = false;

            noDiscount = invoice.discountCode.equals("");

            if (!noDiscount){
                // For code "X1" and an amount of 5000 this gives "(X1) " followed by the formatted
                // 5000; without a code only the formatted amount is shown.
                discountPriceText.setText(String.format("(%s) %s",invoice.discountCode, UiHelper.formatPrice(context, (float)invoice.discountAmount, true)));
            } else {
                discountPriceText.setText(UiHelper.formatPrice(context, (float)invoice.discountAmount, true));
            }

            // The total is summed locally from the item lines, while the final price is the
            // server's paymentAmount.
            totalPriceText.setText(formatTotal(invoice.items));
            finalPriceText.setText(UiHelper.formatPrice(getContext(), (float)invoice.paymentAmount, true));

            // Without a shipping record the whole shipping block is hidden, and the shipping price
            // is still set to a formatted zero.
            if (invoice.cart == null) {
                sendCartContainer.setVisibility(View.GONE);

                sendTypePriceText.setText(UiHelper.formatPrice(getContext(), 0.0F, true));
            } else {
                sendCartContainer.setVisibility(View.VISIBLE);

                sendTypeNameText.setText(invoice.cart.sendTypeName);
                sendTypePriceText.setText(UiHelper.formatPrice(getContext(), (float)invoice.cart.price, true));

                // An empty tracking code is shown as "-" so the field never looks blank.
                if (invoice.cart.trackingCode.equals("")) {
                    trackingCodeText.setText("-");
                } else {
                    trackingCodeText.setText(invoice.cart.trackingCode);
                }

                // Each non-empty part up to street is followed by "-", and the free-text address
                // is appended last. For example, state "S", empty city and district, street "T"
                // and empty address give "S-T-", with a trailing dash.
                String address = "";

                if(!invoice.cart.stateName.equals("")) {
                    address += invoice.cart.stateName+"-";
                }

                if(!invoice.cart.cityName.equals("")) {
                    address += invoice.cart.cityName+"-";
                }

                if(!invoice.cart.district.equals("")) {
                    address += invoice.cart.district+"-";
                }

                if(!invoice.cart.street.equals("")) {
                    address += invoice.cart.street+"-";
                }

                if(!invoice.cart.address.equals("")) {
                    address += invoice.cart.address;
                }

                sendCartAddressText.setText(address);
            }


        } else {
            // On failure each server message is shown as its own toast; with no messages the
            // screen just stays hidden.
            if (result.messages != null && result.messages.size() > 0) {
                for (String message : result.messages) {
                    UiHelper.showToast(context, message);
                }
            }
        }
    }

    /**
     * Sums factor.totalPaid over all items, adding in double but storing back into a float after
     * each step, so very large totals round to float precision. An empty list yields a formatted
     * 0; every item needs a non-null factor.
     */
    private String formatTotal(List<OrderItem> items) {
        float result = 0;

        for (OrderItem item : items) {

            double Result = (double)result;
            double price = item.factor.totalPaid;

            double d1 = Result + price;

            result  = (float)d1;
        }

        return UiHelper.formatPrice(getContext(), result, true);
    }

    /**
     * The adapter starts with an empty list and is filled later by onCartDetailsLoaded. Tapping a
     * product opens that order's detail screen through the activity.
     */
    private void bindViews(View rootView) {
        itemsRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        itemsAdapter = new CartItemAdapter(getContext(), new ArrayList<OrderItem>(), new CartItemAdapter.OnProductClickListener() {
            @Override
            public void onProductClick(int orderId) {
                activity.showOrderDetail(orderId);
            }
        }, true);

        itemsRecycler.setAdapter(itemsAdapter);
        itemsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        itemsRecycler.setHasFixedSize(false);
        // Nested scrolling is turned off so the list scrolls together with the enclosing
        // NestedScrollView instead of on its own.
        itemsRecycler.setNestedScrollingEnabled(false);

        cartCodeText = (PersianTextView) rootView.findViewById(R.id.cartCodeTxt);
        totalPriceText = (PersianTextView) rootView.findViewById(R.id.totalCartPriceTxt);
        paidDateText = (PersianTextView) rootView.findViewById(R.id.sendCartPaidDateTxt);
        statusText = (PersianTextView) rootView.findViewById(R.id.sendCartStatusNameTxt);
        sendTypePriceText = (PersianTextView) rootView.findViewById(R.id.sendTypePrice);
        finalPriceText = (PersianTextView) rootView.findViewById(R.id.finalCartPriceTxt);
        sendCartContainer = (ConstraintLayout) rootView.findViewById(R.id.sendCartHolder);
        sendTypeNameText = (PersianTextView) rootView.findViewById(R.id.sendTypeNameTxt);
        trackingCodeText = (PersianTextView) rootView.findViewById(R.id.trackingCodeTxt);
        sendCartAddressText = (PersianTextView) rootView.findViewById(R.id.sendCartAddressTxt);
        discountPriceText = (PersianTextView) rootView.findViewById(R.id.discountPriceTxt);
        detailsScrollView = (NestedScrollView)rootView.findViewById(R.id.cartDetailsHolder);
    }

    /**
     * Marks the notification for this id as seen. On success it casts context to ActivityMain to
     * refresh the notification display, so the fragment must be hosted by that activity.
     */
    private void loadTrackingInfo(int cartId) {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
                if (result.success) {
                    ((ActivityMain)context).updateNotifications();
                }
            }

            @Override
            public void onResult(String result) {

            }
        };

        Notification2.setSeen(cartId, context, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_frg_cart_details, container, false);

        // bindViews must run before loadCartDetails, because the response handler writes into the
        // bound fields.
        activity.setToolbarTitle(getString(R.string.page_cart_details));

        bindViews(rootView);

        loadCartDetails();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString(ARG_PARAM1);
            String mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Must be called before the fragment's view is created; a later call has no effect on the
     * request that was already sent.
     */
    public void setCartId(int cartId) {
        this.cartId = cartId;
    }

}

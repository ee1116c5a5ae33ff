/*
 * Runs a two-step send flow over an inner pager. The submit button first moves from page 1 to page
 * 0, and it submits the checked orders only from page 0. Child fragments supply checked order
 * indexes, the address id and the shipping method id through the listener callbacks, and
 * validateSelection and UserOrder.submitCart read them. A successful submit with code 200 returns
 * to page 1 and clears the selection. Any other successful answer that carries a PriceQuote opens
 * a bank dialog, whose module choice creates a shipment and opens the payment page in a browser.
 */
package com.talsatra.app.talsatra.c.c.orders;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.adapter.SendOrderPagerAdapter;
import com.talsatra.app.talsatra.cart.checkout.CartAddressFragment;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.widget.CustomSwipeViewPager;
import com.talsatra.app.talsatra.core.component.widget.SwipeDirection;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.dialog.BankDialog;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.fragment.Readiness;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.PriceQuote;
import com.talsatra.app.talsatra.model.Shipment;
import com.talsatra.app.talsatra.model.UserOrder;
import com.talsatra.app.talsatra.util.UiHelper;

public class SendOrdersFragment extends BaseFragment implements SendOrdersTabsFragment.OrderPageListener, Readiness, BankDialog.OnPaymentListener, CartAddressFragment.AddressListener {

    private CustomSwipeViewPager viewPager;
    private PersianButton submitButton;
    private int initialPage;
    /**
     * Maps an order index to its checked state; unchecked orders stay stored as false, so having
     * an entry does not mean the order is selected.
     */
    private SparseBooleanArray checkedItems = new SparseBooleanArray();
    /**
     * Id of the last PriceQuote, set in handleSubmitResult just before the bank dialog is shown;
     * onModuleSelected sends it to createShipment, so it only holds a quote id once a quote has
     * arrived.
     */
    private int bankId;

    /**
     * -1 means no choice yet; setShippingMethodId and setAddressId overwrite these, and
     * validateSelection rejects either one while it is still -1.
     */
    private int selectedSendTypeId = -1;
    private int selectedAddressId = -1;

    private SendOrderPagerAdapter pagerAdapter;

    /**
     * Checks the address before the shipping method, so with neither chosen only the address toast
     * appears; returns false at the first missing choice.
     */
    private boolean validateSelection() {
        if (selectedAddressId == -1) {
            UiHelper.showToast(getContext(), getString(R.string.addressNotSelectedString));
            return false;
        }
        if (selectedSendTypeId == -1) {
            UiHelper.showToast(getContext(), getString(R.string.sendTypeNotSelectedString));
            return false;
        }
        return true;
    }

    /**
     * Reached only from page 0 with at least one checked order, as the click listener in
     * setupViews requires.
     */
    private void submitOrder() {
        if (!validateSelection()) return;

        UiHelper.showToast(getContext(), getString(R.string.in_sending));

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                handleSubmitResult(response);
            }

            @Override
            public void onResult(String s) {
                // Not used here
            }
        };

        // The button text and the loader are put back in handleSubmitResult once the callback
        // fires.
        submitButton.setText(getString(R.string.in_sending));
        UiHelper.showView(rootView, R.id.component_loader_container);

        // The whole checkedItems array is passed, including entries stored as false.
        UserOrder.submitCart(
                selectedAddressId,
                selectedSendTypeId,
                checkedItems,
                getContext(),
                callback
        );
    }

    /**
     * On success, response.result is appended as the id in the payment URL; on failure each server
     * message is shown as its own toast.
     */
    private void handleBankResult(ApiResponse response) {
        // Drops answers that arrive after the fragment has left its activity, because the activity
        // and context calls below need it attached.
        if (!isAdded()) return;
        if (response.success) {
            // Marks the payment as pending on the activity before the browser takes over.
            activity.setPaymentPending(true);
            // Opens the bank payment page in the browser
            String url = "https://core.shop.example/frontend/web/bank?id=" + response.result;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        } else if (response.messages != null && response.messages.size() > 0) {
            for (String message : response.messages) {
                UiHelper.showToast(context, message);
            }
        }
    }

    /**
     * Scans values rather than testing size(), because setChecked(index, false) leaves a false
     * entry; for example, {3:false, 5:true} returns true at the second entry.
     */
    private boolean hasCheckedItems() {
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) return true;
        }
        return false;
    }

    private void handleSubmitResult(ApiResponse response) {
        if (!isAdded()) return;

        submitButton.setText(getString(R.string.sendCartString));
        UiHelper.hideView(rootView, R.id.component_loader_container);

        // Success has three outcomes: code 200 counts as created, any other code with a null
        // result counts as failure, and any other code with a result is cast to PriceQuote for
        // payment.
        if (response.success) {
            if (response.code == 200) {
                viewPager.setCurrentItem(1);
                UiHelper.showToast(getContext(), getString(R.string.sendCardCreatedSuccessfully));
                pagerAdapter.setOrderStep(1);
                // Replaces the array rather than clearing it; SendOrdersTabsFragment reads it
                // through getCheckedItems, so later reads see the empty selection.
                checkedItems = new SparseBooleanArray();
            } else if (response.result == null) {
                UiHelper.showToast(getContext(), getString(R.string.sendCardFailedString));
            } else {
                PriceQuote quote = (PriceQuote) response.result;
                bankId = quote.id;
                // The price is formatted here for the dialog, and the dialog's module choice comes
                // back through onModuleSelected.
                BankDialog.newInstance(null, null, UiHelper.formatPrice(getContext(), quote.price, true))
                        .show(getChildFragmentManager(), "cart_bank_dialog");
            }
        } else if (response.messages != null && response.messages.size() > 0) {
            for (String message : response.messages) {
                UiHelper.showToast(context, message);
            }
        }
    }

    @Override
    public void onModuleSelected(int moduleId) {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                handleBankResult(response);
            }

            @Override
            public void onResult(String s) {
                // Not used
            }
        };

        // bankId comes from the last PriceQuote; the callback routes the answer to
        // handleBankResult.
        Shipment.createShipment(getContext(), bankId, moduleId, callback);
    }

    // Steps to the next page instead of leaving, unless already on the last one
    @Override
    public boolean isReady() {
        if (viewPager.getCurrentItem() != 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            return true;
        }
        return false;
    }

    private void setupViews(View rootView) {
        viewPager = rootView.findViewById(R.id.viewPagerFragment);
        submitButton = rootView.findViewById(R.id.submitSendOrderBtn);

        // The adapter receives initialPage from the "page" argument, while the outer pager itself
        // opens on page 1, the page the submit button leaves first.
        SendOrderPagerAdapter adapter = new SendOrderPagerAdapter(getChildFragmentManager(), 1, initialPage);
        pagerAdapter = adapter;
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(1);
        viewPager.setAllowedSwipeDirection(SwipeDirection.right);
        // Keeps up to two pages on each side in memory so their fragments are not destroyed while
        // off screen.
        viewPager.setOffscreenPageLimit(2);

        submitButton.setOnClickListener(view -> {
            // Checked orders are required on both pages: on page 1 the button only moves to page
            // 0, and on page 0 it submits.
            if (!hasCheckedItems()) {
                UiHelper.showToast(getContext(), getString(R.string.noItemIsSelectedString));
                return;
            }

            if (viewPager.getCurrentItem() == 1) {
                viewPager.setCurrentItem(0);
            } else {
                submitOrder();
            }
        });
    }

    /**
     * callStack is stored under "page" and read back into initialPage by onCreate.
     */
    public static SendOrdersFragment newInstance(int callStack) {
        SendOrdersFragment fragment = new SendOrdersFragment();
        Bundle args = new Bundle();
        args.putInt("page", callStack);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are wired once per view in onViewCreated(), so resuming keeps the pager state.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is the field that submitOrder and handleSubmitResult pass to UiHelper to show
        // and hide the loader.
        return rootView = inflater.inflate(R.layout.fragment_frg_send_orders, container, false);
    }

    @Override
    public void setChecked(int index, boolean checked) {
        checkedItems.put(index, checked);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setToolbarTitle(getString(R.string.readyOrderPageTitle));
        setupViews(view);

    }

    @Override
    public void setAddressId(int addressId) {
        selectedAddressId = addressId;
    }

    /**
     * Category, price and decide-later reports are ignored here; only the address and shipping
     * method feed validateSelection, and isDecideLater always answers false.
     */
    @Override
    public void setCategoryId(int categoryId) {

    }

    @Override
    public void setSendTypePrice(double price) {

    }

    @Override
    public boolean isDecideLater() {
        return false;
    }

    @Override
    public void setDecideLater(boolean useLater) {

    }

    /**
     * Returns the live array, not a copy, so callers see later setChecked calls until
     * handleSubmitResult replaces it.
     */
    @Override
    public SparseBooleanArray getCheckedItems() {
        return checkedItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, or without the "page" key, initialPage stays 0.
        if (getArguments() != null) {
            initialPage = getArguments().getInt("page");
        }
    }

    @Override
    public void setShippingMethodId(int shippingTypeId) {
        selectedSendTypeId = shippingTypeId;
    }

    @Override
    public void animateSubmitButton(int animatedValue) {
        // Only value 2 brings the button to its resting position; any other page index slides it
        // down by its own height over 300 ms, so pages 0 and 1 hide it.
        submitButton.animate().translationY(animatedValue == 2 ? 0 : submitButton.getHeight())
                .setDuration(300).start();
    }
}

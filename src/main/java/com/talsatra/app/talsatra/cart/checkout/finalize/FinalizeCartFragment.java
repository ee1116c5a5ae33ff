/*
 * Drives a three-page checkout pager (index 2 cart, 1 address and shipping, 0 payment), starting
 * on the cart and moving toward payment. Child pages report choices and totals through the
 * listener setters, which fill the shared fields; each setter that affects readiness re-runs
 * updateSwipeDirection to gate swiping and tint the payment icon. pay() submits the order, and
 * handleFinalizeResponse either finishes it (code 200) or opens a BankDialog (code 201). The
 * dialog's selection reaches onModuleSelected, whose reply handleCartResponse opens in a browser
 * view. The fields are saved and restored across instance-state changes.
 */
package com.talsatra.app.talsatra.cart.checkout.finalize;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.widget.CustomSwipeViewPager;
import com.talsatra.app.talsatra.core.component.widget.SwipeDirection;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.Invoice;
import com.talsatra.app.talsatra.model.UserCredit;
import com.talsatra.app.talsatra.adapter.MainPagerAdapter;
import com.talsatra.app.talsatra.dialog.BankDialog;
import com.talsatra.app.talsatra.dialog.DiscountDialog;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.fragment.Readiness;
import com.talsatra.app.talsatra.cart.checkout.CartAddressFragment;
import com.talsatra.app.talsatra.cart.checkout.CartFragment;
import com.talsatra.app.talsatra.cart.checkout.CartPaymentFragment;

/**
 * Acts as the listener for the address, payment and cart pages, the bank dialog and the readiness
 * check, so every page writes into one set of fields owned here.
 */
public class FinalizeCartFragment extends BaseFragment implements
        CartAddressFragment.AddressListener, CartPaymentFragment.PaymentListener, Readiness,
        CartFragment.CartListener, BankDialog.OnPaymentListener {
    private PersianButton orderNextButton;
    private CustomSwipeViewPager viewPager;
    private ImageView cartIcon, shippingIcon, paymentIcon;

    /**
     * When true, the user has deferred the address and shipping choice, and isOrderReady passes
     * without those ids.
     */
    private boolean decideLater = false;
    /**
     * Ids stay at -1 until a page reports a choice; isOrderReady treats any value below 1 as
     * unset.
     */
    private int addressId = -1;
    private int sendTypeCategoryId = -1;
    private int sendTypeId = -1;
    private String discountCode;
    private double discountAmount = 0;
    private double sendTypePrice = 0;
    private double userTotalPaid = 0;
    private double totalPaid = 0;
    /**
     * Holds whatever setCartCount reports; later passed to showCartDetail and requestBankPayment.
     */
    private int cartId;

    @Override
    public void onItemRemoved(int itemCount) {
        activity.showOrderDetail(itemCount);
    }

    @Override
    public void setTotalQuantity(double quantity) {
        // Kept apart from userTotalPaid so getTotalPaid can show both amounts when they differ.
        totalPaid = quantity;
    }

    @Override
    public void setTotalPrice(double price) {
        userTotalPaid = price;
    }

    @Override
    public void setCartCount(int count) {
        cartId = count;
    }

    @Override
    public void setDecideLater(boolean decideLater) {
        this.decideLater = decideLater;
        updateSwipeDirection();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs after every readiness change. While on page 0 or 1 and not ready, swiping is limited to
     * SwipeDirection.right and the payment icon is greyed. Otherwise any direction is allowed, and
     * the icon gets the ready tint only if the order is actually ready.
     */
    private void updateSwipeDirection() {
        if (viewPager.getCurrentItem() <= 1 && !isOrderReady()) {
            paymentIcon.setImageDrawable(UiHelper.tintDrawable(paymentIcon.getDrawable(), Color.GRAY));
            viewPager.setAllowedSwipeDirection(SwipeDirection.right);
        } else {
            viewPager.setAllowedSwipeDirection(SwipeDirection.all);
            if (isOrderReady()) {
                paymentIcon.setImageDrawable(UiHelper.tintDrawable(paymentIcon.getDrawable(), Color.parseColor("#20AA7E")));
            }
        }
    }

    @Override
    public void setShippingMethodId(int shippingId) {
        sendTypeId = shippingId;
        updateSwipeDirection();
    }

    @Override
    public void setCategoryId(int categoryId) {
        sendTypeCategoryId = categoryId;
        updateSwipeDirection();
    }

    @Override
    public void setSendTypePrice(double sendTypePrice2) {
        sendTypePrice = sendTypePrice2;
    }

    @Override
    public void setAddressId(int addressId2) {
        this.addressId = addressId2;
        updateSwipeDirection();
    }

    @Override
    public void setDiscountCode(String discountCode2) {
        this.discountCode = discountCode2;
    }

    /**
     * The code is expected to arrive through setDiscountCode before this call, because the dialog
     * is built from the stored discountCode and the new amount.
     */
    @Override
    public void setDiscountAmount(double discountAmount2) {
        this.discountAmount = discountAmount2;

        DiscountDialog dialog = DiscountDialog.newInstance(discountCode, discountAmount2);
        dialog.show(getChildFragmentManager(), "dialog_discount");
    }

    @Override
    public boolean isReady() {
        // Moves the pager one index up (toward the cart) unless it is already on index 2, and
        // returns whether it moved.
        boolean result = false;
        if (viewPager.getCurrentItem() != 2) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            result = true;
        }

        return result;
    }

    @Override
    public void pay() {
        // Only the ApiResponse overload does anything; the String overload is ignored for this
        // request.
        UploadCallback callback = new UploadCallback() {

            @Override
            public void onResult(String result) {
            }

            @Override
            public void onResult(ApiResponse response) {
                handleFinalizeResponse(response);
            }
        };

        hideLoading();
        // Sends the deferral flag, discount code, shipping method and address; the reply is
        // handled by handleFinalizeResponse.
        Invoice.submitOrder(context, decideLater, discountCode, sendTypeId, addressId, callback);
    }

    private void handleFinalizeResponse(ApiResponse response) {
        // The reply can arrive after the fragment has left its activity, where getString and the
        // child fragment manager would throw.
        if (!isAdded()) return;

        showLoading();

        if (response.success) {
            UserCredit result = (UserCredit) response.result;

            int responseCode = response.code;
            // Code 200 means the order was paid in full: the cart screen is closed and the cart
            // detail is shown. Code 201 means the balance must go through a bank. Any other
            // success code does nothing.
            if (responseCode == 200) {
                UiHelper.showToast(getContext(), getString(R.string.orderSuccessfulyPaidString));
                activity.popFragments(1);
                activity.showCartDetail(cartId);
                activity.cartItemCount = 1;
                activity.removeFromCart();
            } else if (responseCode == 201) {
                // Example: payable 130000 with usable credit 30000 shows price 130000, credit
                // 30000 and a bank amount of 100000.
                String price = UiHelper.formatPrice(getContext(), getPayableAmount(), true);
                String credit = UiHelper.formatPrice(getContext(), (float) result.userCredit.usable, true);
                String payAmount = UiHelper.formatPrice(getContext(), (float) ((double) getPayableAmount() - result.userCredit.usable), true);

                BankDialog dialog = BankDialog.newInstance(price, credit, payAmount);
                dialog.show(getChildFragmentManager(), "cart_bank_dialog");
            }
        } else if (response.messages != null && response.messages.size() > 0) {
            for (String message : response.messages) {
                UiHelper.showToast(context, message);
            }
        }

    }

    @Override
    public String getUserPaymentAmount() {
        return UiHelper.formatPrice(getContext(), getPayableAmount(), true);
    }

    @Override
    public String getDiscountAmount() {
        return UiHelper.formatPrice(getContext(), (float) discountAmount, true);
    }

    @Override
    public String getSendTypePrice() {
        return UiHelper.formatPrice(getContext(), (float) sendTypePrice, true);
    }

    @Override
    public boolean isDecideLater() {
        return decideLater;
    }

    @Override
    public String getTotalPaid() {
        // Example: totalPaid 200000 and userTotalPaid 50000 give the full price followed by the
        // deposit label and 50000 in parentheses; equal values give just the single price.
        if (totalPaid != userTotalPaid) {
            return String.format("%s (%s %s)", UiHelper.formatPrice(getContext(), (float) totalPaid, true),
                    getString(R.string.depositString), UiHelper.formatPrice(getContext(), (float) userTotalPaid, false));
        } else {
            return UiHelper.formatPrice(getContext(), (float) totalPaid, true);
        }
    }

    private float getPayableAmount() {
        // Summed in double and narrowed to float for formatting. Example: 120000 + 15000 shipping
        // − 5000 discount = 130000.
        return (float) ((double) userTotalPaid + (double) sendTypePrice - (double) discountAmount);
    }

    /**
     * Despite its name, this first clears the address, shipping method and shipping price. After
     * that, readiness can only come from decideLater, because addressId is -1. The payment and
     * shipping icons are then tinted together.
     */
    private void updateIconColors() {
        sendTypeId = -1;
        addressId = -1;
        sendTypePrice = 0;

        if (isOrderReady()) {
            paymentIcon.setImageDrawable(UiHelper.tintDrawable(paymentIcon.getDrawable(), Color
                    .parseColor("#20AA7E")));
            shippingIcon.setImageDrawable(UiHelper.tintDrawable(shippingIcon.getDrawable(), Color
                    .parseColor("#20AA7E")));
        } else {
            paymentIcon.setImageDrawable(UiHelper.tintDrawable(paymentIcon.getDrawable(), Color.GRAY));
            shippingIcon.setImageDrawable(UiHelper.tintDrawable(shippingIcon.getDrawable(), Color.GRAY));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here must match those read in onViewStateRestored. A mismatch silently falls
        // back to the defaults there.
        outState.putBoolean("decideLater", decideLater);
        outState.putInt("addressId", addressId);
        outState.putInt("sendTypeCategoryId", sendTypeCategoryId);
        outState.putInt("sendTypeId", sendTypeId);
        outState.putString("discountCode", discountCode);
        outState.putDouble("discountAmount", discountAmount);
        outState.putDouble("sendTypePrice", sendTypePrice);
        outState.putDouble("userTotalPaid", userTotalPaid);
        outState.putDouble("totalPaid", totalPaid);
        outState.putInt("cartId", cartId);

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreateView, so restored values replace those cleared by updateIconColors in
     * initViews. The icons keep the tint from before the restore.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            decideLater = savedInstanceState.getBoolean("decideLater", false);
            addressId = savedInstanceState.getInt("addressId", -1);
            sendTypeCategoryId = savedInstanceState.getInt("sendTypeCategoryId", -1);
            sendTypeId = savedInstanceState.getInt("sendTypeId", -1);
            discountCode = savedInstanceState.getString("discountCode", null);
            discountAmount = savedInstanceState.getDouble("discountAmount", -1);
            sendTypePrice = savedInstanceState.getDouble("sendTypePrice", 0);
            userTotalPaid = savedInstanceState.getDouble("userTotalPaid", 0);
            totalPaid = savedInstanceState.getDouble("totalPaid", 0);
            cartId = savedInstanceState.getInt("cartId", 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_frg_finalize_cart, container, false);
        activity.setToolbarTitle(getString(R.string.page_submit_cart));
        initViews(rootView);
        return rootView;
    }

    /**
     * Success carries an id that is appended to the bank page address and opened with ACTION_VIEW.
     * The checkout screen is then popped.
     */
    private void handleCartResponse(ApiResponse response) {
        if (!isAdded()) return;

        showLoading();

        if (response.success) {
            String url = "https://core.printshop.example/frontend/web/bank?id=" + response.result;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
            activity.popFragments(1);
        } else if (response.messages != null && response.messages.size() > 0) {
            for (String message : response.messages) {
                UiHelper.showToast(context, message);
            }
        }
    }

    /**
     * The order is ready when payment is deferred, or when address, shipping category and shipping
     * method are all at least 1.
     */
    private boolean isOrderReady() {
        return (decideLater || (addressId >= 1 && sendTypeCategoryId >= 1 && sendTypeId >= 1));
    }

    @Override
    public void onModuleSelected(int id) {

        UploadCallback callback = new UploadCallback() {

            @Override
            public void onResult(String result) {
            }

            @Override
            public void onResult(ApiResponse response) {
                handleCartResponse(response);
            }
        };

        hideLoading();
        // The chosen gateway goes with the cart id, and the reply goes to handleCartResponse.
        Invoice.requestBankPayment(getContext(), id, cartId, callback);
    }

    private void initViews(View rootView) {
        final Company company = Company.loadCompany(getContext());

        viewPager = (CustomSwipeViewPager) rootView.findViewById(R.id.viewPagerFragment);
        orderNextButton = (PersianButton) rootView.findViewById(R.id.orderNextBtn);
        cartIcon = (ImageView) rootView.findViewById(R.id.cartIconImg);
        shippingIcon = (ImageView) rootView.findViewById(R.id.shippingIconImg);
        paymentIcon = (ImageView) rootView.findViewById(R.id.paymentIconImg);

        // The offscreen limit of 2 keeps pages up to two positions away alive, so from index 2 the
        // pages at 1 and 0 stay loaded and keep reporting to the setters.
        viewPager.setAdapter(new MainPagerAdapter(getChildFragmentManager(), 1, context));
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAllowedSwipeDirection(SwipeDirection.all);
        // Run once the icons are bound, because it tints them.
        updateIconColors();

        // Events
        cartIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cart and shipping icons jump to their page without any check; the payment
                // icon jumps only when isOrderReady passes.
                viewPager.setCurrentItem(2);
            }
        });
        shippingIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });

        paymentIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isOrderReady()) {
                    viewPager.setCurrentItem(0);
                }
            }
        });

        // Set before the page listener is attached, so the opening jump to the cart page does not
        // fire onPageSelected.
        viewPager.setCurrentItem(2);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                          int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The payment page has no next step, so the button is hidden there.
                orderNextButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

                if (position == 0) {
                    paymentIcon.setImageDrawable(UiHelper.tintDrawable(paymentIcon.getDrawable(), Color.parseColor("#20AA7E")));
                }

                if (position == 1) {
                    shippingIcon.setImageDrawable(UiHelper.tintDrawable(shippingIcon.getDrawable(), Color
                            .parseColor("#20AA7E")));
                }

                // Repeats the swipe gate from updateSwipeDirection for the newly selected page,
                // without re-tinting the payment icon.
                if (viewPager.getCurrentItem() <= 1 && !isOrderReady()) {
                    viewPager.setAllowedSwipeDirection(SwipeDirection.right);
                } else {
                    viewPager.setAllowedSwipeDirection(SwipeDirection.all);
                }

                // When the company disables sending, there is no next step on the address page.
                // The button is hidden and payment is shown as reachable.
                if (position == 1 && null != company && company.disableSendCart) {
                    orderNextButton.setVisibility(View.GONE);
                    paymentIcon.setImageDrawable(UiHelper.tintDrawable(paymentIcon.getDrawable(), Color.parseColor("#20AA7E")));
                }

            }
        });

        orderNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Validation applies only on page 1. Example: addressId 3, category 2, sendTypeId
                // -1 and no deferral shows the send-type toast and stays on the page.
                boolean nextSlide = true;

                if (viewPager.getCurrentItem() == 1) {
                    if (1 <= addressId || decideLater) {
                        if ((1 <= sendTypeCategoryId && 1 <= sendTypeId) || decideLater) {
                            nextSlide = true;
                        } else if (!decideLater) {
                            UiHelper.showToast(getContext(), getString(R.string.sendTypeIsReuqired));
                            nextSlide = false;
                        }
                    } else {
                        UiHelper.showToast(getContext(), getString(R.string.addressIsRequired));
                        nextSlide = false;
                    }
                }

                if (nextSlide) {
                    // The page-1 check must come before the page-2 check. In the reverse order, a
                    // click on the cart would move to page 1 and then straight on to payment,
                    // skipping validation.
                    if (viewPager.getCurrentItem() == 1) {
                        viewPager.setCurrentItem(0);
                    }

                    if (viewPager.getCurrentItem() == 2) {
                        viewPager.setCurrentItem(1);
                    }
                }
            }
        });

        // Matches the onPageSelected rule above: with sending disabled, the shipping shortcut is
        // removed.
        if (null != company && company.disableSendCart) {
            shippingIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void showLoading() {
        UiHelper.hideView(rootView, R.id.component_loader_container);
    }

    @Override
    public void hideLoading() {
        UiHelper.showView(rootView, R.id.component_loader_container);
    }
}

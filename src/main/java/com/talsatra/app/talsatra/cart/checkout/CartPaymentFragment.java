/*
 * Shows the payment step of checkout, where the amounts come as ready text from the parent
 * fragment through PaymentListener. They are redrawn on resume and after each discount check. A
 * discount code typed by the user is sent to the server through Discount.applyDiscountCode. The
 * reply stores the code and amount in the listener, or clears them on failure, before the summary
 * is redrawn, and the pay button only forwards to the listener.
 */
package com.talsatra.app.talsatra.cart.checkout;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Discount;
import com.talsatra.app.talsatra.util.UiHelper;

public class CartPaymentFragment extends BaseFragment {

    private PersianButton payButton;
    private PersianButton checkDiscountCodeButton;
    private PersianText discountCodeInput;
    private PersianTextView discountAmountText;
    private PersianTextView totalPaidText;
    private PersianTextView sendTypePriceText;
    private PersianTextView userPaymentAmountText;

    /**
     * Returns quietly when the input has no text object, and shows a toast without any request
     * when the text is empty.
     */
    private void applyDiscountCode() {
        if (!isAdded()) {
            return;
        }

        if (discountCodeInput.getText() == null) {
            return;
        }

        if (discountCodeInput.getText().toString().equals("")) {
            UiHelper.showToast(getContext(), "کد تخفیف نمیتواند خالی باشد.");
            return;
        }

        // Captured before the request so the reply is paired with the code that was sent, even if
        // the field is edited meanwhile.
        final String code = discountCodeInput.getText().toString();

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                onDiscountResponse(response, code);
            }

            @Override
            public void onResult(String result) {

            }
        };

        Discount.applyDiscountCode(getContext(), code, callback);

    }

    /**
     * All four values are preformatted strings from the listener; without a listener the texts
     * keep what they last showed.
     */
    private void updateSummary() {
        if (listener != null) {
            sendTypePriceText.setText(listener.getSendTypePrice());
            totalPaidText.setText(listener.getTotalPaid());
            userPaymentAmountText.setText(listener.getUserPaymentAmount());
            discountAmountText.setText(listener.getDiscountAmount());
        }
    }

    /**
     * On success the formatted discount is written straight into its text, then updateSummary
     * overwrites it with the listener's value when a listener exists. On failure the first server
     * message is shown, or a fixed message when the list is empty. The keyboard is hidden in both
     * cases.
     */
    private void onDiscountResponse(ApiResponse response, String code) {
        if (!isAdded()) {
            return;
        }

        if (response.success) {
            Discount discount = (Discount) response.result;
            discountAmountText.setText(UiHelper.formatPrice(getContext(), (float) discount.discountPrice, true));

            if (listener != null) {
                listener.setDiscountCode(code);
                listener.setDiscountAmount(discount.discountPrice);
            }
        } else {
            String msg;

            if (response.messages.size() > 0) {
                msg = response.messages.get(0);
            } else {
                msg = "کد معتبر نمی باشد";
            }

            UiHelper.showToast(getContext(), msg);

            if (listener != null) {
                // A failure zeroes the discount amount and clears any previously stored code.
                listener.setDiscountCode(null);
                listener.setDiscountAmount(0);
            }
        }

        updateSummary();
        UiHelper.hideKeyboard(activity);
    }

    private void bindViews(View view) {
        this.payButton = view.findViewById(R.id.paymentBtn);
        this.checkDiscountCodeButton = view.findViewById(R.id.checkDiscountCodeBtn);
        this.discountCodeInput = view.findViewById(R.id.discountCodeExt);
        this.discountAmountText = view.findViewById(R.id.discountAmountTxt);
        this.totalPaidText = view.findViewById(R.id.totalPaidTxt);
        this.sendTypePriceText = view.findViewById(R.id.sendTypePriceTxt);
        this.userPaymentAmountText = view.findViewById(R.id.userPaymentAmountTxt);

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Payment itself is handled by the parent; nothing is sent from this fragment.
                    listener.pay();
                }
            }
        });

        checkDiscountCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyDiscountCode();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, summary updates and button presses reach no listener and do nothing.
        this.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the amounts each time the step resumes, so values changed in the parent since
        // the last draw are picked up.
        updateSummary();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_frg_cart_payment, container, false);

        bindViews(view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails immediately when getParentFragment() is not a PaymentListener.
        if (getParentFragment() instanceof PaymentListener) {
            listener = (PaymentListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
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

    private PaymentListener listener;

    /**
     * Implemented by the parent fragment: getters return display text and setters receive raw
     * values. A null code and an amount of 0 mean no discount.
     */
    public interface PaymentListener {

        String getTotalPaid();

        String getSendTypePrice();

        void setDiscountAmount(double amount);

        void setDiscountCode(String code);

        String getDiscountAmount();

        void pay();

        String getUserPaymentAmount();
    }

}

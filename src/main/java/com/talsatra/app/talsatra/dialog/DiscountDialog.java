/*
 * Shows a small dialog with a formatted discount amount followed by a fixed label, and closes when
 * its content is tapped. newInstance packs the name and amount into the arguments Bundle, and
 * onCreate reads the amount back into discountAmount. onCreateView inflates the layout and calls
 * bindView, which formats that amount. The amount therefore reaches the text only when the dialog
 * is built through newInstance.
 */
package com.talsatra.app.talsatra.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

public class DiscountDialog extends DialogFragment {

    /**
     * Stays 0 when the dialog has no arguments, so the text then shows a zero price.
     */
    private double discountAmount = 0;
    private PersianTextView discountText;

    /**
     * Values go in the arguments Bundle so that they survive the system re-creating the fragment.
     * The keys must match the ones read in onCreate.
     */
    public static DiscountDialog newInstance(String discountName,double amount){
        DiscountDialog discountDialog = new DiscountDialog();
        Bundle bundle = new Bundle();
        bundle.putString("discountName",discountName);
        bundle.putDouble("discountAmount",amount);
        discountDialog.setArguments(bundle);
        return discountDialog;
    }

    private void bindView(View view){
        discountText = view.findViewById(R.id.discountTxt);

        // The double is narrowed to float for UiHelper.formatPrice, and the label follows the
        // price after one space.
        String discount = String.format("%s %s", UiHelper.formatPrice(getContext(),(float) discountAmount,true),"تخفیف");
        discountText.setText(discount);

        // The listener is on the root view, so a tap anywhere on the content closes the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A transparent window background lets the layout's own background show in place of
            // the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cart_discount_dialog, container, false);

        bindView(view);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            // requestFeature works only before the window content is set. The dialog receives this
            // view after onCreateView returns, so the call has to happen here.
            getDialog().getWindow().requestFeature(1);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments()!=null){
            String discountName = getArguments().getString("discountName");
            discountAmount = getArguments().getDouble("discountAmount");
        }
    }
}

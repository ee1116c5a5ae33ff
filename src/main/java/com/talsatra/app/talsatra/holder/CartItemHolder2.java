/*
 * Holds the ten views of an editable cart row, found once in the constructor and exposed as public
 * fields for the adapter to bind and wire up. Both quantity controls are always looked up, and
 * choosing which one shows is left to the caller. With no reset method, listeners on the buttons,
 * input or spinner stay attached across rebinds unless the caller replaces them.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Holder for an editable cart row: title, options, amount and deposit, with either a quantity box
 * and plus and minus buttons or a spinner of fixed counts.
 */
public class CartItemHolder2 extends RecyclerView.ViewHolder {
    public PersianTextView amountText;
    public PersianTextView depositText;
    public PersianTextView titleText;
    public PersianTextView optionsText;
    /**
     * Plain View fields need no cast, so the layout may use any view type for these containers and
     * buttons.
     */
    public View optionLayout;
    public View quantityLayout;
    public View increaseButton;
    public View decreaseButton;
    public Spinner priceSpinner;
    public PersianText quantityInput;

    public CartItemHolder2(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        amountText = view.findViewById(R.id.holder_cart_item_txt_amount);
        depositText = view.findViewById(R.id.holder_cart_item_txt_deposit);
        titleText = view.findViewById(R.id.holder_cart_item_txt_title);
        optionsText = view.findViewById(R.id.holder_cart_item_txt_options);
        optionLayout = view.findViewById(R.id.holder_cart_item_option_layout);
        quantityLayout = view.findViewById(R.id.holder_cart_item_quantity_layout);
        increaseButton = view.findViewById(R.id.holder_cart_item_btn_increase);
        decreaseButton = view.findViewById(R.id.holder_cart_item_btn_decrease);
        priceSpinner = view.findViewById(R.id.holder_cart_item_spinner_price);
        quantityInput = view.findViewById(R.id.holder_cart_item_ext_quantity);
    }
}

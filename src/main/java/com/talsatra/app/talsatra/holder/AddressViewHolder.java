/*
 * Caches the views of one address row so an adapter can fill the name, phone, city, state and
 * address text and wire the delete area without repeated lookups. The constructor keeps the row's
 * root view and then resolves each child view once.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.FrameLayout;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

public class AddressViewHolder extends AskPriceViewHolder {

    public PersianTextView userName;
    public PersianTextView phone;
    public PersianTextView city;
    public PersianTextView state;
    public PersianTextView address;
    public FrameLayout deleteHolder;

    public View root;

    public AddressViewHolder(View itemView) {
        super(itemView);
        // root refers to the same View passed to the superclass constructor and is set before the
        // child lookups run.
        root = itemView;
        bindViews(itemView);
    }

    private void bindViews(View view) {
        userName = view.findViewById(R.id.addressUsernameTxt);
        phone = view.findViewById(R.id.addressPhoneTxt);
        city = view.findViewById(R.id.cityNameTxt);
        state = view.findViewById(R.id.stateNameTxt);
        address = view.findViewById(R.id.addressTxt);
        deleteHolder = view.findViewById(R.id.deleteHolder);
    }

    /**
     * Nothing is cleared here, so text and listeners from a previous address stay until the next
     * bind overwrites them.
     */
    @Override
    public void resetViews() {

    }
}

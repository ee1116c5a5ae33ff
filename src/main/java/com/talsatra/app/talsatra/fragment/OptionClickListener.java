package com.talsatra.app.talsatra.fragment;

import android.view.View;

import com.talsatra.app.talsatra.model.ProductOptionGroup;
import com.talsatra.app.talsatra.model.ProductOptionPrice;

/**
 * Records optionId as the selected option and opens the chooser again, titled with the option's
 * name.
 */
class OptionClickListener implements View.OnClickListener {

    final OptionUploadCallback optionUploadCallback;

    OptionClickListener(OptionUploadCallback optionUploadCallback) {

        this.optionUploadCallback = optionUploadCallback;
    }

    @Override
    public void onClick(View view) {
        optionUploadCallback.fragment.pendingOptionId = optionUploadCallback.optionId;
        for (ProductOptionGroup group : optionUploadCallback.fragment.product.options)
            for (ProductOptionPrice price : group.prices)
                if (price.id == optionUploadCallback.optionId)
                    optionUploadCallback.fragment.showFileChooser(price.getLabel());
    }
}

/*
 * Finishes the file upload attached to one product option of a ProductOrderFragment, keyed by the
 * option's view id. Success selects the option with the uploaded result and marks its state label
 * as uploaded. Failure deselects the option, detaches its state container and shows any server
 * messages as toasts. Either way the view gets a fresh OptionClickListener for another try, and
 * the price is recomputed.
 */
package com.talsatra.app.talsatra.fragment;

import android.view.View;
import android.view.ViewManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;

class OptionUploadCallback implements UploadCallback {

    final ProductOrderFragment fragment;
    final int optionId;

    OptionUploadCallback(ProductOrderFragment fragment, int optionId) {
        this.fragment = fragment;
        this.optionId = optionId;
    }

    @Override
    public void onResult(ApiResponse response) {
        View attachLayout = fragment.rootView.findViewById(optionId);
        attachLayout.setOnClickListener(new OptionClickListener(OptionUploadCallback.this));
        if (response.success) {
            fragment.product.selectOption(optionId, true, response.result);
            // Option state views use their own tag suffixes, so option 7 looks for
            // "7_state_text_option" and does not clash with file-upload tags for the same id.
            TextView stateTextView = (PersianTextView) fragment.rootView.findViewWithTag(String.valueOf(optionId) + "_state_text_option");
            if (stateTextView != null)
                stateTextView.setText(fragment.getString(R.string.selected_uploaded));
        } else {
            fragment.product.selectOption(optionId, false, null);
            RelativeLayout stateContainer = (RelativeLayout) fragment.rootView.findViewWithTag(String.valueOf(optionId) + "_state_container_option");
            if (stateContainer != null)
                ((ViewManager) stateContainer.getParent()).removeView(stateContainer);
            if (response.messages != null && response.messages.size() > 0) {
                for (String item : response.messages)
                    UiHelper.showToast(fragment.context, item);
            }
        }
        fragment.updatePrice();
    }

    @Override
    public void onResult(String responseString) {

    }
}

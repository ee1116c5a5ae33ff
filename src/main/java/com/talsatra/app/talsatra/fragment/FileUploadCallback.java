/*
 * Finishes one required-file upload for a ProductOrderFragment, keyed by the id of the attachment
 * view that started it. On success the uploaded file is stored on the fragment's product under
 * that id, and the view's state label reads as uploaded. On failure the view's state container is
 * detached, and each server message, or a generic upload error when there are none, is shown as a
 * toast. Both outcomes reattach an UploadClickListener built on this same callback, so the view
 * can start another upload.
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
import com.talsatra.app.talsatra.model.UploadedFile;

class FileUploadCallback implements UploadCallback {

    final ProductOrderFragment fragment;
    final int viewId;

    FileUploadCallback(ProductOrderFragment fragment, int viewId) {
        this.fragment = fragment;
        this.viewId = viewId;
    }

    @Override
    public void onResult(ApiResponse response) {
        View attachLayout = fragment.rootView.findViewById(viewId);
        attachLayout.setOnClickListener(new UploadClickListener(FileUploadCallback.this));
        if (response.success) {
            UploadedFile f = (UploadedFile) response.result;
            fragment.product.setFileUpload(viewId, f);
            // State views are found by tag, the view id plus a suffix: id 42 looks for
            // "42_state_text", and an absent tag is skipped.
            TextView stateTextView = (PersianTextView) fragment.rootView.findViewWithTag(String.valueOf(viewId) + "_state_text");
            if (stateTextView != null)
                stateTextView.setText(fragment.getString(R.string.selected_uploaded));
        } else {
            RelativeLayout stateContainer = (RelativeLayout) fragment.rootView.findViewWithTag(String.valueOf(viewId) + "_state_container");
            if (stateContainer != null)
                ((ViewManager) stateContainer.getParent()).removeView(stateContainer);
            if (response.messages != null && response.messages.size() > 0) {
                for (String item : response.messages)
                    UiHelper.showToast(fragment.context, item);
            } else {
                UiHelper.showToast(fragment.context, fragment.getString(R.string.error_file_upload));
            }
        }
    }

    @Override
    public void onResult(String responseString) {

    }
}

/*
 * Starts an option upload when its view is tapped: it marks the option id as pending on the
 * ProductOrderFragment, then opens the file chooser titled with the name of the file requirement
 * that matches the fragment's current pendingFileId.
 */
package com.talsatra.app.talsatra.fragment;

import android.view.View;

import com.talsatra.app.talsatra.model.ProductFileRequirement;

class OptionClickListener implements View.OnClickListener {

    final OptionUploadCallback optionUploadCallback;

    OptionClickListener(OptionUploadCallback optionUploadCallback) {

        this.optionUploadCallback = optionUploadCallback;
    }

    @Override
    public void onClick(View view) {
        optionUploadCallback.fragment.pendingOptionId = optionUploadCallback.optionId;
        ProductFileRequirement requirement =
                optionUploadCallback.fragment.findFileRequirement(optionUploadCallback.fragment.pendingFileId);
        optionUploadCallback.fragment.showFileChooser(requirement.name);
    }
}

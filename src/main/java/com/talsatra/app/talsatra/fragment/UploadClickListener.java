/*
 * Starts a required-file upload when its view is tapped: it records the view id as the fragment's
 * pendingFileId, then opens the file chooser titled with the name of the matching file
 * requirement.
 */
package com.talsatra.app.talsatra.fragment;

import android.view.View;

import com.talsatra.app.talsatra.model.ProductFileRequirement;

class UploadClickListener implements View.OnClickListener {

    final FileUploadCallback uploadCallback;

    UploadClickListener(FileUploadCallback uploadCallback) {

        this.uploadCallback = uploadCallback;
    }

    @Override
    public void onClick(View view) {
        // Set before the lookup, because findFileRequirement is given this field.
        uploadCallback.fragment.pendingFileId = uploadCallback.viewId;
        ProductFileRequirement requirement =
                uploadCallback.fragment.findFileRequirement(uploadCallback.fragment.pendingFileId);
        uploadCallback.fragment.showFileChooser(requirement.name);
    }
}

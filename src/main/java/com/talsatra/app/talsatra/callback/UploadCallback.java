/*
 * Reports an upload's outcome, either as an ApiResponse or as a plain message string.
 */
package com.talsatra.app.talsatra.callback;

import com.talsatra.app.talsatra.model.ApiResponse;

public interface UploadCallback {

    void onResult(ApiResponse response);
    void onResult(String message);

}

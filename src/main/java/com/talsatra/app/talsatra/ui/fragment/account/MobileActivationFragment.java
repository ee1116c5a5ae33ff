/*
 * Sends the mobile number given through setMobile, with the code typed by the user, to
 * User.verifyMobileCode. Repeat taps are blocked by removing the click listener and relabelling
 * the button, not by disabling it. handleActivationResponse puts the listener and label back.
 * setMobile has to be called before a submit, or mobile is sent as null.
 */
package com.talsatra.app.talsatra.ui.fragment.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.fragment.BaseFragment;

public class MobileActivationFragment extends BaseFragment implements View.OnClickListener {

    private PersianText codeText;
    private PersianButton submitButton;
    private String mobile;

    // Methods
    private void submitActivation() {
        // An empty code shows a toast from isCodeEntered and sends no request.
        if (!isCodeEntered()) return;

        String verificationCode = codeText.getText().toString();

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
                handleActivationResponse(result);
            }

            @Override
            public void onResult(String result) {

            }
        };
        com.talsatra.app.talsatra.model.User.verifyMobileCode(mobile, verificationCode, context, callback);

        // With the listener cleared, taps do nothing until handleActivationResponse sets it again.
        submitButton.setText(getString(R.string.in_sending));
        submitButton.setOnClickListener(null);
    }

    private void initViews() {
        codeText = rootView.findViewById(R.id.frg_mobile_activation_txt_code);
        submitButton = rootView.findViewById(R.id.frg_mobile_actiovation_btn_submit);
        submitButton.setOnClickListener(this);

    }

    private void handleActivationResponse(ApiResponse result) {
        // Label and listener are restored only when isAdded() returns true. Otherwise the response
        // is dropped without a toast.
        if (!isAdded()) {
            return;
        }

        submitButton.setText(getString(R.string.activation));
        submitButton.setOnClickListener(this);

        // On failure a toast appears only if the server sent at least one message; a null or empty
        // list leaves the user with just the restored button.
        if (result.success) {
            UiHelper.showToast(context, getString(R.string.alert_activation_done));
            activity.onMobileActivated();

        } else if (result.messages != null && !result.messages.isEmpty()) {
            UiHelper.showToast(context, result.messages.get(0));
        }
    }

    /**
     * Only the exact empty string counts as missing; equalsIgnoreCase with "" behaves like
     * isEmpty.
     */
    private boolean isCodeEntered() {
        boolean codeEntered = true;
        if (codeText.getText().toString().equalsIgnoreCase("")) {
            codeEntered = false;
            UiHelper.showToast(context, getString(R.string.error_no_activation_code));
        }
        return codeEntered;
    }

    // Life cycle methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_mobile_activation, container, false);
        activity.setToolbarTitle(getString(R.string.activation));
        initViews();
        return rootView;
    }

    // Setters
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frg_mobile_actiovation_btn_submit:
                submitActivation();
                break;
        }
    }
}

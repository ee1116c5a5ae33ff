/*
 * Collects the activation code sent to a mobile number, sends it with User.verifyMobileCode, and
 * reports success to the parent fragment's OnActivationListener. The host must call setMobile
 * before the user submits, because the stored number goes into the request as is. While a request
 * is pending, the submit button shows the sending text and has no click listener.
 * handleActivationResponse restores the label and the listener when the answer comes back.
 */
package com.talsatra.app.talsatra.auth;

import android.content.Context;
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
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.fragment.BaseFragment;

public class ActivationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set only through setMobile and passed unchanged to the verification request.
     */
    private String mobile;
    private PersianText activationCodeTxt;
    private PersianButton submitBtn;
    private OnActivationListener listener;

    public ActivationFragment() {

    }

    /**
     * Reached from onClick. An empty code stops here with a toast, and no request is made.
     */
    private void submitActivation() {
        if (!validateCode()) {
            return;
        }

        String code = activationCodeTxt.getText().toString();

        UploadCallback callback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse response) {
                handleActivationResponse(response);
            }

            @Override
            public void onResult(String rawJsonResponse) {

            }
        };

        // After the request is issued, the button is relabelled and its listener is removed.
        // Further taps do nothing until handleActivationResponse reattaches the listener.
        User.verifyMobileCode(mobile, code, context, callback);
        submitBtn.setText(getString(R.string.in_sending));
        submitBtn.setOnClickListener(null);
    }

    private void bindViews() {
        activationCodeTxt = (PersianText) rootView.findViewById(R.id.frg_mobile_activation_txt_code);
        submitBtn = (PersianButton) rootView.findViewById(R.id.frg_mobile_actiovation_btn_submit);
        submitBtn.setOnClickListener(this);
    }

    private void handleActivationResponse(ApiResponse response) {

        // A response that arrives after the fragment has left its activity is dropped, and the
        // button keeps its sending state. getString and the toasts need an attached fragment.
        if (!isAdded()) {
            return;
        }

        submitBtn.setText(getString(R.string.activation));
        submitBtn.setOnClickListener(this);

        if (response.success) {
            UiHelper.showToast(context, getString(R.string.alert_activation_done));
            // onAttach sets listener and onDetach clears it, so the isAdded check above means it
            // is set here.
            listener.onActivationSuccess();
        } else if (response.messages != null && !response.messages.isEmpty()) {
            // On failure only the first server message is shown. A failure with no messages shows
            // nothing, though the button is still re-enabled.
            UiHelper.showToast(context, response.messages.get(0));
        }
    }


    /**
     * Shows a toast and returns false when the field is empty, and returns true otherwise.
     */
    private boolean validateCode() {
        String code = activationCodeTxt.getText().toString();
        boolean result = true;
        if (code.equalsIgnoreCase("")) {
            result = false;
            UiHelper.showToast(context, getString(R.string.error_no_activation_code));
        }

        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_mobile_activation, container, false);
        bindViews();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is getParentFragment(). A host without OnActivationListener makes attaching
        // fail.
        if (getParentFragment() instanceof OnActivationListener) {
            listener = (OnActivationListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * RegisterHostFragment calls this right after constructing the fragment and before committing
     * it.
     */
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    @Override
    public void onClick(View v) {
        // Only the submit button is routed, and any other view id is ignored.
        switch (v.getId()) {
            case R.id.frg_mobile_actiovation_btn_submit:
                submitActivation();
                break;
        }
    }

    public interface OnActivationListener {
        void onActivationSuccess();
    }
}

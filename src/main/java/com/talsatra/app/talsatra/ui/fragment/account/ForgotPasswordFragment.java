/*
 * Sends a username to User.fetchAccount and, on success, passes the ContactInfo from the response
 * to the activity. On failure it shows the first server message, or a generic error if there is
 * none, and re-enables the button. The button is disabled and relabelled before validation, so
 * every path except success must restore it. The username field gets focus and the soft keyboard
 * once the view is created.
 */
package com.talsatra.app.talsatra.ui.fragment.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.ContactInfo;
import com.talsatra.app.talsatra.fragment.BaseFragment;

/**
 * First step of recovery: looks up the account for a username and passes the returned contact
 * details to showPasswordRecovery.
 */
public class ForgotPasswordFragment extends BaseFragment {

    private PersianButton submitButton;
    private PersianText usernameText;

    /**
     * Only an exactly empty username is rejected; " " is not trimmed and is sent as is.
     */
    private void submit() {
        String username = usernameText.getText() != null ? usernameText.getText().toString() : "";

        submitButton.setText(getString(R.string.in_sending));
        submitButton.setEnabled(false);

        if (username.equals("")) {
            usernameText.setError(getString(R.string.require));
            submitButton.setText(getString(R.string.send));
            submitButton.setEnabled(true);
            return;
        }
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
                handleResponse(result);
            }

            @Override
            public void onResult(String result) {

            }
        };
        // The reply arrives in handleResponse through the ApiResponse overload of the callback.
        com.talsatra.app.talsatra.model.User.fetchAccount(username, context, callback);

    }

    /**
     * On success the button is not restored and stays disabled with the sending label. A reply
     * that arrives after detach is dropped.
     */
    private void handleResponse(ApiResponse result) {
        if (!isAdded()) {
            return;
        }
        if (!result.success) {
            if (result.messages != null && result.messages.size() > 0 && result.messages.get(0) != null) {
                UiHelper.showToast(getContext(), result.messages.get(0));
            }else{
                UiHelper.showToast(getContext(), getString(R.string.errorSendData));
            }
            submitButton.setText(getString(R.string.send));
            submitButton.setEnabled(true);
        } else {
            // The payload is cast directly, so a success result that is not a ContactInfo throws
            // ClassCastException.
            ContactInfo contactInfo = (ContactInfo) result.result;
            activity.showPasswordRecovery(contactInfo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_frg_forgot_password, container, false);
        activity.setToolbarTitle(getString(R.string.forgotPass));

        submitButton = view.findViewById(R.id.frg_forgot_btn_submit);
        usernameText = view.findViewById(R.id.frg_forgot_txt_username);

        usernameText.requestFocus();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the keyboard and submitting both happen only when getActivity() returns
                // non-null.
                if (getActivity() != null) {
                    UiHelper.hideKeyboard(getActivity());
                    submit();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The keyboard is requested only if focus was actually granted and a context exists;
        // SHOW_IMPLICIT asks for it as an implicit request.
        boolean isFocused = usernameText.requestFocus();
        if (isFocused && getContext() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(usernameText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

}

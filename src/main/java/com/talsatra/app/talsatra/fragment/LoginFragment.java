/*
 * Signs the user in with a username and password through User.login and links to the
 * forgot-password screen. attemptLogin validates both fields, starts the request and locks the
 * button. handleLoginResult restores the button and, on success, has the host activity rebuild its
 * drawer, toolbar, notifications, push setup and cart before going back.
 */
package com.talsatra.app.talsatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.User;

public class LoginFragment extends BaseFragment implements View.OnClickListener {

    private PersianText usernameText;
    private PersianText passwordText;
    private PersianButton loginButton;
    private PersianTextView forgetPassText;

    private void attemptLogin() {
        // Nothing is sent unless both fields are non-empty.
        if(!validateInputs())
            return;

        final String u = usernameText.getText().toString();
        final String p = passwordText.getText().toString();
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(String FCMtoken) { }

            @Override
            public void onResult(ApiResponse response) {
                handleLoginResult(response);
            }
        };
        User.login(u, p, context, callback);
        // The button shows the sending label and loses its listener until handleLoginResult puts
        // both back, so a second request cannot be started meanwhile.
        loginButton.setText(getString(R.string.in_sending));
        loginButton.setOnClickListener(null);
    }

    private void bindViews() {
        usernameText = rootView.findViewById(R.id.frg_login_txt_username);
        passwordText = rootView.findViewById(R.id.frg_login_txt_password);
        loginButton = rootView.findViewById(R.id.frg_login_btn_submit);
        forgetPassText = rootView.findViewById(R.id.forgetPass);
        loginButton.setOnClickListener(this);
        forgetPassText.setOnClickListener(this);
    }

    private void handleLoginResult(ApiResponse response) {
        // A reply that arrives after the fragment is detached is ignored.
        if(!isAdded())
            return;
        loginButton.setText(getString(R.string.login));
        loginButton.setOnClickListener(this);
        // On failure only the first message is shown, so a failed reply must carry a non-null,
        // non-empty messages list.
        if (response.success) {
            if(getActivity() != null)
                UiHelper.hideKeyboard(getActivity());
            UiHelper.showToast(context, getString(R.string.alert_login_done));
            // On success the activity re-runs these setup steps in this order, then this screen is
            // closed through the activity's back handling.
            activity.initDrawer();
            activity.initToolbar();
            activity.updateNotifications();
            activity.initPushNotifications();
            activity.initCart();
            activity.onBackPressed();
        }
        else
            UiHelper.showToast(context, response.messages.get(0));
    }

    private boolean validateInputs() {
        // Both fields are checked even when the first one fails, so an empty username and an empty
        // password give two toasts.
        boolean result = true;
        final String u = usernameText.getText().toString();
        final String p = passwordText.getText().toString();
        if (u.equalsIgnoreCase("")) {
            UiHelper.showToast(context, getString(R.string.error_no_username));
            result = false;
        }
        if (p.equalsIgnoreCase("")) {
            UiHelper.showToast(context, getString(R.string.error_no_password));
            result = false;
        }
        return result;
    }

    private void forgotPassword() {
        activity.showForgotPasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_login, container, false);
        activity.setToolbarTitle(getString(R.string.login));
        bindViews();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.frg_login_btn_submit :
                attemptLogin();
                break;
            case R.id.forgetPass :
                forgotPassword();
                break;
        }
    }
}

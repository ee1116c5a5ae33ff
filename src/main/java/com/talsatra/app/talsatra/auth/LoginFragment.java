/*
 * Reads a username and password, checks that neither is empty, sends them with User.login, and
 * tells the parent fragment's OnLoginListener about a successful login or a tap on the
 * forgotten-password text. submitLogin relabels the submit button and removes its click listener
 * while the request is pending. handleLoginResponse restores both, so repeated taps do not send
 * more requests until a response arrives. Results that arrive after the fragment has detached are
 * ignored.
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
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.fragment.BaseFragment;

/**
 * Login form. The fragment returned by getParentFragment() must implement OnLoginListener.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Both fields are bound in bindViews from the inflated layout and read again on every submit.
     */
    private PersianText usernameTxt;
    private PersianText passwordTxt;
    private PersianButton submitBtn;
    private PersianTextView forgetPassTxt;
    private OnLoginListener listener;

    /**
     * Entered from onClick. Invalid input returns before any request is made.
     */
    private void submitLogin() {
        if (!validateInputs()) {
            return;
        }

        String username = usernameTxt.getText().toString();
        String password = passwordTxt.getText().toString();

        UploadCallback callback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse response) {
                handleLoginResponse(response);
            }

            @Override
            public void onResult(String rawJsonResponse) {

            }
        };

        User.login(username, password, context, callback);
        submitBtn.setText(getString(R.string.in_sending));
        // Removing the listener after the request is issued makes the button inert until
        // handleLoginResponse sets it again.
        submitBtn.setOnClickListener(null);
    }

    private void bindViews() {
        usernameTxt = (PersianText) rootView.findViewById(R.id.frg_login_txt_username);
        passwordTxt = (PersianText) rootView.findViewById(R.id.frg_login_txt_password);
        submitBtn = (PersianButton) rootView.findViewById(R.id.frg_login_btn_submit);
        forgetPassTxt = (PersianTextView) rootView.findViewById(R.id.forgetPass);
        submitBtn.setOnClickListener(this);
        forgetPassTxt.setOnClickListener(this);
    }

    private void handleLoginResponse(ApiResponse response) {

        // A late response after detaching is dropped, and the button stays in its sending state.
        // getString needs an attached fragment.
        if (!isAdded()) {
            return;
        }
        submitBtn.setText(getString(R.string.login));
        submitBtn.setOnClickListener(this);

        if (response.success) {
            // hideKeyboard needs an activity, so it is skipped when there is none. The listener is
            // told about the success either way.
            if (getActivity() != null) {
                UiHelper.hideKeyboard(getActivity());
            }
            listener.onLoginSuccess();
        } else {
            // On failure the first server message is shown as a toast.
            UiHelper.showToast(context, response.messages.get(0));
        }
    }


    /**
     * Both fields are checked before returning. With both empty, the user sees two toasts, the
     * username one first.
     */
    private boolean validateInputs() {
        String username = usernameTxt.getText().toString();
        String password = passwordTxt.getText().toString();
        boolean result = true;
        if (username.equalsIgnoreCase("")) {
            result = false;
            UiHelper.showToast(context, getString(R.string.error_no_username));
        }
        if (password.equalsIgnoreCase("")) {
            result = false;
            UiHelper.showToast(context, getString(R.string.error_no_password));
        }
        return result;
    }

    public LoginFragment() {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_login, container, false);
        bindViews();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is getParentFragment(). A host without OnLoginListener makes attaching fail.
        if (getParentFragment() instanceof OnLoginListener) {
            listener = (OnLoginListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        // The submit button starts a login. The forgotten-password text goes straight to the
        // listener without any network work.
        switch (v.getId()) {
            case R.id.frg_login_btn_submit:
                submitLogin();
                break;
            case R.id.forgetPass:
                listener.onForgetPassword();
                break;
        }
    }

    /**
     * Implemented by the parent fragment. onLoginSuccess is called only after a successful
     * response while the fragment is attached.
     */
    public interface OnLoginListener {
        void onLoginSuccess();

        void onForgetPassword();
    }
}

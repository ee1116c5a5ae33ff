/*
 * Hosts login and registration tabs in a dialog, and on every dismissal tells resultListener
 * whether a login completed. Login finishes in one of two ways. Either a child login page calls
 * onLoginSuccess, or onRegister passes new credentials to attemptLogin, whose server reply arrives
 * in handleLoginResult. Both success paths refresh the drawer, toolbar, notifications, push setup
 * and cart on MainActivity, then set loginDone and dismiss. The dialog must therefore be hosted by
 * MainActivity.
 */
package com.talsatra.app.talsatra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.adapter.LoginPagerAdapter;
import com.talsatra.app.talsatra.auth.LoginFragment;
import com.talsatra.app.talsatra.auth.RegisterHostFragment;
import com.talsatra.app.talsatra.view.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

public class LoginRegisterDialog extends DialogFragment implements View.OnClickListener,
        LoginFragment.OnLoginListener, RegisterHostFragment.OnRegisterListener {

    private Context context;
    private View rootView;

    private ViewPager pager;
    private LoginPagerAdapter tabAdapter;

    private UploadCallback resultListener;

    /**
     * Set only by a successful login; onDismiss turns it into the success flag it reports.
     */
    private boolean loginDone;

    /**
     * Handles the reply to User.login. When isAdded() is false the reply is dropped before any view
     * is touched.
     */
    private void handleLoginResult(ApiResponse response) {
        if (!isAdded()) {
            return;
        }

        // Hides the loader that attemptLogin showed, on both outcomes.
        UiHelper.hideView(rootView, R.id.component_loader_container);

        // The dialog is made cancelable by back press and by outside touch, whatever the outcome.
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        if (response.success) {
            UiHelper.showToast(context, getString(R.string.alert_login_done));
            ((MainActivity) getActivity()).initDrawer();
            ((MainActivity) getActivity()).initToolbar();
            ((MainActivity) getActivity()).updateNotifications();
            ((MainActivity) getActivity()).initPushNotifications();
            ((MainActivity) getActivity()).initCart();
            // loginDone is set before dismiss() so that onDismiss reports success.
            loginDone = true;
            dismiss();
        } else {
            // On failure the dialog stays open and shows each server message as a toast.
            if (response.messages != null && response.messages.size() > 0) {
                for (String item : response.messages) {
                    UiHelper.showToast(context, item);
                }
            }
        }
    }

    private void setupTabs() {
        // The child fragment manager makes the tab pages belong to this dialog, so they are
        // removed along with it.
        tabAdapter = new LoginPagerAdapter(getChildFragmentManager(), 1, getContext());

        TabLayout tabLayout = rootView.findViewById(R.id.tab_layout);

        pager = rootView.findViewById(R.id.pager);

        pager.setAdapter(tabAdapter);
        tabLayout.setupWithViewPager(pager);

        // Runs after setupWithViewPager, which creates one tab per adapter page. Each tab then
        // gets the adapter's own view for its index.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(tabAdapter.createTabView(i));
            }
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int state) {

            }
        });
    }

    private void attemptLogin(String userName, String password) {

        // Only null or empty values are rejected. A toast names the bad field and no request is
        // sent.
        if (userName == null || userName.equalsIgnoreCase("")) {
            UiHelper.showToast(context, getString(R.string.error_username_invalid));
            return;
        }

        if (password == null || password.equalsIgnoreCase("")) {
            UiHelper.showToast(context, getString(R.string.error_password_invalid));
            return;
        }

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
                handleLoginResult(result);
            }

            @Override
            public void onResult(String state) {

            }
        };

        // The loader is shown just before the request and hidden again in handleLoginResult.
        UiHelper.showView(rootView, R.id.component_loader_container);

        User.login(userName, password, context, callback);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_login_register, container, false);

        setupTabs();

        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().requestFeature(1);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        return rootView;
    }

    public void setResultListener(UploadCallback resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Logs in with the credentials just registered and moves the pager back to the first tab.
     */
    @Override
    public void onRegister(String email, String password) {
        attemptLogin(email, password);
        pager.setCurrentItem(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Every dismissal reports to resultListener, with success = true only after a completed
        // login.
        if (resultListener != null) {
            ApiResponse response = new ApiResponse();
            response.success = loginDone;
            resultListener.onResult(response);
        }
    }

    /**
     * Called when the login page completes a login itself. It does the same MainActivity refresh
     * as handleLoginResult, without the loader handling.
     */
    @Override
    public void onLoginSuccess() {
        loginDone = true;
        UiHelper.showToast(context, getString(R.string.alert_login_done));
        ((MainActivity) getActivity()).initDrawer();
        ((MainActivity) getActivity()).initToolbar();
        ((MainActivity) getActivity()).updateNotifications();
        ((MainActivity) getActivity()).initPushNotifications();
        ((MainActivity) getActivity()).initCart();
        dismiss();
    }

    /**
     * Opens the forgot-password screen on MainActivity before closing, so context must be that
     * activity.
     */
    @Override
    public void onForgetPassword() {
        ((MainActivity) context).showForgotPasswordFragment();
        dismiss();
    }
}

/*
 * Shows the recovery options for a ContactInfo that newInstance stores in the arguments and
 * onCreate reads back. After a 150 ms delay, an email or phone card appears for each non-empty
 * field, or the admin card appears if both are empty. A tap on email sends method 1 and a tap on
 * phone sends method 2 to User.sendVerificationCode, and both cards stay disabled until the reply.
 * lastRecoveryMethod carries the choice into handleRecoveryResponse, which then picks the next
 * screen.
 */
package com.talsatra.app.talsatra.ui.fragment.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.ContactInfo;
import com.talsatra.app.talsatra.fragment.BaseFragment;

public class PasswordRecoveryWaysFragment extends BaseFragment {

    private CardView emailCard;
    private CardView phoneCard;
    private CardView adminCard;
    private PersianTextView phoneText;
    private PersianTextView emailText;
    private ContactInfo contactInfo;
    private Handler handler;
    /**
     * Zero until the first request; requestRecovery only ever sets it to 1 or 2.
     */
    private int lastRecoveryMethod = 0;


    /**
     * The null checks cover only the text views. The delayed runnable calls equals on both
     * getters, so both must return non-null when it runs.
     */
    private void populateInfo() {

        if (contactInfo.getMobile() != null)
            phoneText.setText(contactInfo.getMobile());
        if (contactInfo.getEmail() != null)
            emailText.setText(contactInfo.getEmail());

        // The handler was created in onCreateView, so the runnable runs on that thread's looper
        // 150 ms later.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (contactInfo.getEmail().equals("") && contactInfo.getMobile().equals("")) {
                    adminCard.setVisibility(View.VISIBLE);
                } else {

                    if (!contactInfo.getEmail().equals(""))
                        emailCard.setVisibility(View.VISIBLE);

                    if (!contactInfo.getMobile().equals(""))
                        phoneCard.setVisibility(View.VISIBLE);
                }
            }
        }, 150);
    }

    /**
     * The "param1" key must match the one onCreate reads, or contactInfo stays null.
     */
    public static PasswordRecoveryWaysFragment newInstance(ContactInfo contactInfo) {
        PasswordRecoveryWaysFragment defaultFragment = new PasswordRecoveryWaysFragment();
        Bundle extras = new Bundle();
        extras.putSerializable("param1", contactInfo);
        defaultFragment.setArguments(extras);
        return defaultFragment;
    }

    /**
     * A success after method 2 opens the change-password screen. A success after any other method
     * shows a toast and pops two fragments. A failure only shows a generic toast. In each case
     * where the fragment is still attached, the cards are enabled again.
     */
    private void handleRecoveryResponse(ApiResponse result) {
        if (!isAdded()) {
            return;
        }
        if (result.success) {
            if (lastRecoveryMethod == 2) {
                activity.showChangePassword();
            } else {
                UiHelper.showToast(getContext(), getString(R.string.emailRecoveryString));
                activity.popFragments(2);
            }
        } else {
            UiHelper.showToast(getContext(), getString(R.string.errorSendData));
        }
        // The cards are re-enabled only when isAdded() returns true. They stay disabled from the
        // request until then.
        if (!isAdded()) {
            return;
        }
        phoneCard.setEnabled(true);
        emailCard.setEnabled(true);
    }

    /**
     * The method is stored before the request is sent, so the reply handler can read which option
     * was chosen.
     */
    private void requestRecovery(int method) {
        emailCard.setEnabled(false);
        phoneCard.setEnabled(false);

        lastRecoveryMethod = method;

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
                handleRecoveryResponse(result);
            }

            @Override
            public void onResult(String result) {

            }
        };
        // The account is identified by its display name, not by the email or mobile shown on the
        // cards.
        com.talsatra.app.talsatra.model.User.sendVerificationCode(contactInfo.getDisplayName(), method, context, callback);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new Handler();
        final View view = inflater.inflate(R.layout.fragment_frg_password_recovery_ways, container, false);

        activity.setToolbarTitle(getString(R.string.recoveryWays));

        emailCard = view.findViewById(R.id.recoveryByEmail);
        phoneCard = view.findViewById(R.id.recoveryByPhone);
        adminCard = view.findViewById(R.id.recoveryByAdmin);
        emailText = view.findViewById(R.id.emailTxt);
        phoneText = view.findViewById(R.id.phoneNumberTxt);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        populateInfo();
        emailCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRecovery(1);
            }
        });

        phoneCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRecovery(2);
            }
        });
    }

    /**
     * Without arguments contactInfo stays null, and populateInfo then fails, so the fragment must
     * be built through newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            contactInfo = (ContactInfo) getArguments().getSerializable("param1");
        }
    }
}

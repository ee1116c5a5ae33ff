/*
 * Email confirmation prompt. The string passed to newInstance pre-fills the input, and the accept
 * button checks the typed text before handing it to the parent fragment's OnEmailConfirmListener.
 * An empty value, or one that Patterns.EMAIL_ADDRESS rejects, shows a toast and keeps the dialog
 * open. A valid one is delivered and the dialog closes.
 */
package com.talsatra.app.talsatra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianText;

/**
 * Asks the user to confirm an email address. The host from getParentFragment() must implement
 * OnEmailConfirmListener.
 */
public class ConfirmEmailDialog extends DialogFragment {

    private String email;
    private OnEmailConfirmListener listener;
    private PersianText emailInput;

    public ConfirmEmailDialog() {
        // Required empty public constructor
    }

    /**
     * The button is looked up here and not kept as a field. Only emailInput is stored.
     */
    private void bindViews(View rootView) {

        emailInput = (PersianText) rootView.findViewById(R.id.userEmailExt);
        Button acceptButton = (PersianButton) rootView.findViewById(R.id.acceptBtn);
        emailInput.setText(email);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emailInput.getText() != null)
                    submitEmail(emailInput.getText().toString());
            }
        });

    }

    /**
     * The value stored under param1 becomes the initial email text once onCreate reads it.
     */
    public static ConfirmEmailDialog newInstance(String tel) {
        ConfirmEmailDialog fragment = new ConfirmEmailDialog();
        Bundle args = new Bundle();
        args.putString("param1", tel);
        fragment.setArguments(args);
        return fragment;
    }

    private void submitEmail(String email) {
        int txtRes = 0;
        if (email.equalsIgnoreCase("")) {
            txtRes = R.string.emailIsRequired;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            txtRes = R.string.error_email_malformed;
        }

        if (txtRes != 0) {
            UiHelper.showToast(getContext(), getString(txtRes));
        } else {
            // With no listener, as after onDetach, a valid email is neither sent nor closes the
            // dialog.
            if (listener != null) {
                listener.onEmailConfirmed(email);
                dismiss();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (dialog.getWindow() != null)
                dialog.getWindow().setLayout(width, height);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_confirm_email_dialog, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        // Views are bound after the window setup. The email field is filled from the argument read
        // in onCreate().
        bindViews(view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Object fragment = getParentFragment();
        // listener stays set from attach until onDetach. A missing or non-implementing parent
        // fragment throws.
        if (fragment instanceof OnEmailConfirmListener) {
            listener = (OnEmailConfirmListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            email = getArguments().getString("param1");
    }

    /**
     * Receives the validated input exactly as typed.
     */
    public interface OnEmailConfirmListener {
        void onEmailConfirmed(String total);
    }

}

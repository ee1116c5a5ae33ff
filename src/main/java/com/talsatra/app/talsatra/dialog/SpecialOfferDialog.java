/*
 * Shows an offer message in scrollable text and lets the user accept or close it. newInstance
 * stores the offer id and message under the argument keys "param1" and "param2", and onCreate
 * reads them back. onViewCreated calls setupViews, which fills the text and wires the buttons once
 * the views exist. Accepting reports the id to the parent fragment's OnSpecialOfferListener and
 * then closes the dialog, while cancel only closes it. Window size, title and animation are set in
 * onStart and onCreateView.
 */
package com.talsatra.app.talsatra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Dialog showing a special offer message.
 * <p/>
 * <p/>
 * The parent fragment MUST implement the {@link OnSpecialOfferListener}
 * interface.
 */
public class SpecialOfferDialog extends DialogFragment {

    /**
     * Filled from arguments in onCreate. It stays 0 when the "param1" key is absent.
     */
    private int specialOfferId;
    private String message;
    private PersianButton cancelBtn;
    private PersianButton acceptBtn;
    private PersianTextView specialOfferTxt;
    private OnSpecialOfferListener listener;

    public SpecialOfferDialog() {
    }

    @SuppressWarnings("unused")
    public static SpecialOfferDialog newInstance(int specialOfferId, String message) {
        SpecialOfferDialog fragment = new SpecialOfferDialog();
        Bundle args = new Bundle();
        args.putInt("param1", specialOfferId);
        args.putString("param2", message);
        fragment.setArguments(args);
        return fragment;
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
        // Guards against there being no dialog or no window. Otherwise the width matches the
        // parent and the height wraps the content.
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setLayout(width, height);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_special_offer_dialog, container, false);

        cancelBtn = (PersianButton) v.findViewById(R.id.cancelBtn);
        acceptBtn = (PersianButton) v.findViewById(R.id.acceptBtn);
        specialOfferTxt = (PersianTextView) v.findViewById(R.id.specialOfferTxt);


        // Skipped when getDialog() or its window is null. requestFeature must come before the
        // window has content, or Android throws.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is getParentFragment(), not context. If it lacks OnSpecialOfferListener,
        // attaching fails immediately.
        if (getParentFragment() instanceof OnSpecialOfferListener) {
            listener = (OnSpecialOfferListener) getParentFragment();
        } else {
            throw new RuntimeException(
                    context.toString()
                            + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Runs only after the view exists, because it touches views bound in onCreateView().
     */
    private void setupViews() {
        specialOfferTxt.setText(message);
        // ScrollingMovementMethod lets the text view scroll a message that is longer than the
        // space it is given.
        specialOfferTxt.setMovementMethod(new ScrollingMovementMethod());
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without telling the listener.
                dismiss();
            }
        });
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the listener has been cleared, the tap does nothing and the dialog stays
                // open. Otherwise the id is sent before the dialog closes.
                if (listener != null) {
                    listener.onOfferAccepted(specialOfferId);
                    dismiss();
                }
            }
        });

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            specialOfferId = getArguments().getInt("param1");
            // getString returns null when the key is absent, and that null is then set as the
            // displayed text.
            message = getArguments().getString("param2");
        }
    }

    /**
     * Implemented by the parent fragment. It is called only from the accept button, with the id
     * given to newInstance.
     */
    public interface OnSpecialOfferListener {
        void onOfferAccepted(int specialOfferId);
    }
}

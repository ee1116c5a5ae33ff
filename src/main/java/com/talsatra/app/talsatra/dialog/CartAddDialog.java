/*
 * Accept/cancel prompt whose result goes to the parent fragment through OnCartAddListener, taken
 * in onAttach. Closing the dialog any way other than the cancel button, including a tap outside or
 * back, reports accept while the listener is still set. onDetach clears the listener and both
 * click handlers.
 */
package com.talsatra.app.talsatra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.talsatra.app.talsatra.R;

/**
 * Confirms an add-to-cart step. The host from getParentFragment() must implement OnCartAddListener.
 */
public class CartAddDialog extends DialogFragment implements View.OnClickListener {

    private OnCartAddListener listener;
    private View cancelBtn;

    private View acceptBtn;

    public CartAddDialog() {
        // Required empty public constructor
    }

    /**
     * Once the listener is cleared here, a dismissal after detach reports nothing.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        acceptBtn.setOnClickListener(null);
        cancelBtn.setOnClickListener(null);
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

        View view = inflater.inflate(R.layout.fragment_cart_add_dialog, container, false);

        cancelBtn = view.findViewById(R.id.cancelBtn);
        acceptBtn = view.findViewById(R.id.acceptBtn);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Object fragment = getParentFragment();
        if (fragment instanceof OnCartAddListener) {
            listener = (OnCartAddListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Clicks are wired here, once the view returned by onCreateView belongs to the fragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelBtn.setOnClickListener(this);
        acceptBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Accept is reported by onDismiss. Cancel notifies and drops the listener before
        // dismissing, so the dismissal does not report accept as well.
        if (v.getId() == R.id.acceptBtn) {
            dismiss();
        }

        if (v.getId() == R.id.cancelBtn) {
            listener.onCancel();
            listener = null;
            dismiss();
        }
    }

    /**
     * A null listener here means cancel was already reported or the fragment was detached. In
     * either case no accept is sent.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) {
            listener.onAccept();
        }
        super.onDismiss(dialog);
    }

    /**
     * onCancel comes only from the cancel button. onAccept comes from any dismissal while the
     * listener is still set.
     */
    public interface OnCartAddListener {
        void onAccept();
        void onCancel();
    }

}

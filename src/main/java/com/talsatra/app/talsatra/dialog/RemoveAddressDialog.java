/*
 * Asks the user to confirm removing one address. newInstance packs the address id, list position
 * and name into the arguments, onCreate reads them back, and onViewCreated builds the question
 * text and wires the two buttons. Accepting hands the id and position to the parent fragment's
 * OnRemoveAddressListener, which does the actual removal. The dialog itself changes no data.
 * onStart stretches the window to full width, and onCreateView turns off the title, enables cancel
 * on outside touch and sets the animation style.
 */
package com.talsatra.app.talsatra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Dialog asking whether an address should be removed.
 * <p/>
 * <p/>
 * The parent fragment MUST implement the {@link OnRemoveAddressListener}
 * interface.
 */
public class RemoveAddressDialog extends DialogFragment
        implements View.OnClickListener {

    /**
     * addressId and addressPosition are passed back to the listener unchanged. addressName is used
     * only in the question text.
     */
    private int addressId;
    private int addressPosition;
    private String addressName;
    private PersianTextView deleteItemTxt;
    private View cancelBtn;
    private View acceptBtn;
    private OnRemoveAddressListener listener;

    public RemoveAddressDialog() {
    }

    /**
     * The values are put into arguments so that the framework can rebuild the fragment through the
     * empty constructor with the same values.
     */
    @SuppressWarnings("unused")
    public static RemoveAddressDialog newInstance(int addressId,
                                                  int itemPosition,
                                                  String addressName) {
        RemoveAddressDialog fragment = new RemoveAddressDialog();
        Bundle args = new Bundle();
        args.putInt("addressId", addressId);
        args.putInt("addressPosition", itemPosition);
        args.putString("addressName", addressName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Clearing the button listeners along with the parent reference keeps late clicks from
        // reaching a detached host.
        acceptBtn.setOnClickListener(null);
        cancelBtn.setOnClickListener(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Both checks cover a fragment with no dialog or a dialog with no window. Otherwise the
        // window fills the width and its height fits the content.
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

        View v = inflater.inflate(R.layout.fragment_remove_address_dialog, container, false);

        cancelBtn = v.findViewById(R.id.cancelBtn);
        acceptBtn = v.findViewById(R.id.acceptBtn);
        deleteItemTxt = v.findViewById(R.id.deleteItemTxt);


        // Skipped entirely when getDialog() or its window is null. requestFeature must run before
        // the window gets its content, or Android throws.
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
        // The listener is taken from getParentFragment(), not from context. A host that does not
        // implement the interface makes attaching fail at once.
        if (getParentFragment() instanceof OnRemoveAddressListener) {
            listener = (OnRemoveAddressListener) getParentFragment();
        } else {
            throw new RuntimeException(
                    context.toString()
                            + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Buttons are wired here rather than in onCreateView. Both routes end in this class's
        // onClick.
        cancelBtn.setOnClickListener(this);
        acceptBtn.setOnClickListener(this);
        // The name sits between two fixed phrases, joined by single spaces. A null name comes out
        // as the text "null" through String.format.
        String s = String.format("%s %s %s",
                "ایا میخواهید آدرس",
                addressName,
                "از لیست آدرس ها حذف شود؟"
        );
        deleteItemTxt.setText(s);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Missing keys yield 0 for the two ints and null for the name. Without any arguments,
            // the fields keep those same defaults.
            addressId = getArguments().getInt("addressId");
            addressPosition = getArguments().getInt("addressPosition");
            addressName = getArguments().getString("addressName");
        }
    }

    @Override
    public void onClick(View v) {
        // Accept notifies the listener before calling dismiss(). Cancel only calls dismiss(). Any
        // other view id is ignored.
        if (v.getId() == R.id.acceptBtn) {
            listener.onAddressRemoveConfirmed(addressId, addressPosition);
            dismiss();
        }

        if (v.getId() == R.id.cancelBtn) {
            dismiss();
        }
    }

    /**
     * Implemented by the parent fragment. It receives the id and position exactly as they were
     * given to newInstance.
     */
    public interface OnRemoveAddressListener {
        void onAddressRemoveConfirmed(int addressId, int addressPosition);
    }
}

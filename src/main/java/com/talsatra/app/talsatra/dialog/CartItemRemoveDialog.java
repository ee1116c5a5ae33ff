/*
 * Confirm-removal prompt. newInstance stores the item name as an argument, onCreate reads it back,
 * and onViewCreated builds the question text around it. Accept calls onRemoveConfirmed on the
 * parent fragment and closes the dialog. Cancel, back or a tap outside just close it with no
 * callback.
 */
package com.talsatra.app.talsatra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Asks the user to confirm removing one cart item. The host from getParentFragment() must implement
 * OnRemoveListener.
 */
public class CartItemRemoveDialog extends DialogFragment implements View.OnClickListener {

    private String itemName;
    private OnRemoveListener listener;

    private View cancelBtn;

    private View acceptBtn;
    private PersianTextView itemText;

    public CartItemRemoveDialog() {
        // Required empty public constructor
    }

    /**
     * itemName is stored as param1 and read back in onCreate.
     */
    public static CartItemRemoveDialog newInstance(String itemName) {
        CartItemRemoveDialog fragment = new CartItemRemoveDialog();
        Bundle args = new Bundle();
        args.putString("param1", itemName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * After this the fragment keeps no reference to the parent, and the buttons no longer call
     * back into it.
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

        View view = inflater.inflate(R.layout.fragment_cart_item_remove_dialog, container, false);

        cancelBtn = view.findViewById(R.id.cancelBtn);
        acceptBtn = view.findViewById(R.id.acceptBtn);
        itemText = (PersianTextView) view.findViewById(R.id.deleteItemTxt);

        // The title-less window feature is requested before the view is handed to the dialog.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws unless the parent fragment implements OnRemoveListener, so listener is non-null
        // from attach until onDetach.
        Object fragment = getParentFragment();
        if (fragment instanceof OnRemoveListener) {
            listener = (OnRemoveListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelBtn.setOnClickListener(this);
        acceptBtn.setOnClickListener(this);
        // The prefix, itemName and suffix are joined with one space between each. For example,
        // itemName "A4" lands between the two fixed phrases.
        String deleteConfirmTxt = String.format("%s %s %s", "محصول ", itemName, "از سبد خرید حذف شود؟");
        itemText.setText(deleteConfirmTxt);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            itemName = getArguments().getString("param1");
    }

    @Override
    public void onClick(View v) {

        // The parent is notified before the dialog is dismissed.
        if (v.getId() == R.id.acceptBtn) {
            listener.onRemoveConfirmed();
            dismiss();
        }

        if (v.getId() == R.id.cancelBtn) {
            dismiss();
        }
    }

    /**
     * Called only from the accept button.
     */
    public interface OnRemoveListener {
        void onRemoveConfirmed();
    }

}

/*
 * Read-only view of one Receipt. newInstance puts it in the arguments, onCreate reads it into
 * check, and onViewCreated looks up the text views and fills them. When the receipt has a picture
 * path, a link row opens ImageFullScreenDialog with the path appended to a fixed base address;
 * otherwise that row is hidden. onAttach throws unless the parent fragment implements
 * CheckDetailsListener.
 */
package com.talsatra.app.talsatra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.Receipt;

/**
 * Shows the fields of one Receipt, with an optional full-screen image. The parent fragment must
 * implement CheckDetailsListener.
 */
public class CheckDetailsDialog extends DialogFragment {

    /**
     * Set in onCreate from the arguments and read by bindData, so it must come from newInstance.
     */
    private Receipt check;
    private PersianTextView bankNameText;
    private PersianTextView branchCodeText;
    private PersianTextView amountText;
    private PersianTextView dateText;
    private PersianTextView ownerText;
    private PersianTextView accountNumberText;
    private PersianTextView descriptionText;
    private PersianTextView receiptImageText;
    private LinearLayout receiptImageHolder;

    public CheckDetailsDialog() {
        // Required empty public constructor
    }


    public static CheckDetailsDialog newInstance(Receipt check) {
        CheckDetailsDialog fragment = new CheckDetailsDialog();
        Bundle args = new Bundle();
        // The Receipt goes in as a Serializable and is read back in onCreate().
        args.putSerializable("param1", check);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs from onViewCreated after bindViews, so every view field is already set.
     */
    private void bindData() {

        // set data
        bankNameText.setText(check.getBank());
        branchCodeText.setText(check.getBranchCode());
        // The amount is formatted by UiHelper.formatPrice, with true as its last argument, rather
        // than shown raw.
        amountText.setText(UiHelper.formatPrice(getContext(), check.getAmount(), true));
        dateText.setText(check.getReceiptDate());
        ownerText.setText(check.getAccountOwner());
        accountNumberText.setText(check.getAccountNumber());
        descriptionText.setText(check.getDescription());

        // A null or "" picture path hides the whole image row. Any other value shows the row and
        // makes its text open the full-screen image.
        if (check.getPic() != null && !check.getPic().equals("")) {
            receiptImageHolder.setVisibility(View.VISIBLE);
            receiptImageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageFullScreenDialog imageFullScreenDialog = new ImageFullScreenDialog();
                    imageFullScreenDialog.setImageUrl("https://client.printshop.example/" + check.getPic());
                    // The child fragment manager ties the image dialog to this dialog's lifecycle.
                    imageFullScreenDialog.show(getChildFragmentManager(), "dialog_image_full_screen");
                }
            });
        } else {
            receiptImageHolder.setVisibility(View.GONE);
        }

    }

    /**
     * Only looks up views. No listeners are set here.
     */
    private void bindViews(View v) {


        bankNameText = (PersianTextView) v.findViewById(R.id.bankNameTxt);
        branchCodeText = (PersianTextView) v.findViewById(R.id.bankBranchCodeTxt);
        amountText = (PersianTextView) v.findViewById(R.id.checkAmontTxt);
        dateText = (PersianTextView) v.findViewById(R.id.checkDateTxt);
        ownerText = (PersianTextView) v.findViewById(R.id.checkOwnerTxt);
        accountNumberText = (PersianTextView) v.findViewById(R.id.accountNumberTxt);
        descriptionText = (PersianTextView) v.findViewById(R.id.checkDescriptionTxt);
        receiptImageText = (PersianTextView) v.findViewById(R.id.receiptImageTxt);
        receiptImageHolder = (LinearLayout) v.findViewById(R.id.receiptImageHolder);


    }

    @Override
    public void onDetach() {
        super.onDetach();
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

    /**
     * Views are bound and filled in onViewCreated, so this method only inflates the layout and
     * sets up the window.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dialog_check_details, container, false);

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
        // Only the parent fragment's type is checked. An activity host, or a parent without the
        // interface, throws at attach.
        Object fragment = getParentFragment();
        if (fragment instanceof CheckDetailsListener) {
            CheckDetailsListener checkListener = (CheckDetailsListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        bindData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments check stays null.
        if (getArguments() != null)
            check = (Receipt) getArguments().getSerializable("param1");
    }


    // Marker interface the hosting fragment must implement.
    public interface CheckDetailsListener {
    }
}

/*
 * Shows the fields of one Receipt and, when the receipt has a picture, opens it full screen on
 * tap. newInstance stores the receipt as a Serializable argument and onCreate reads it back.
 * onViewCreated then binds the views and fills them. The dialog must be created through
 * newInstance, because bindReceipt reads receipt directly.
 */
package com.talsatra.app.talsatra.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.Receipt;

public class ReceiptDetailsDialog extends DialogFragment {

    /**
     * Restored from the arguments Bundle whenever the fragment is created, including when the
     * system re-creates it.
     */
    private Receipt receipt;

    private PersianTextView bankText;
    private PersianTextView typeText;
    private PersianTextView amountText;
    private PersianTextView dateText;
    private PersianTextView numberText;
    private PersianTextView descriptionText;
    private PersianTextView imageText;

    private LinearLayout imageHolder;


    public static ReceiptDetailsDialog newInstance(Receipt receipt){
        ReceiptDetailsDialog detailsDialog = new ReceiptDetailsDialog();
        Bundle bundle = new Bundle();
        // The key "check" must match the one read back in onCreate().
        bundle.putSerializable("check",receipt);
        detailsDialog.setArguments(bundle);
        return detailsDialog;
    }

    private void bindReceipt(){

        bankText.setText(receipt.getBankName());
        // The type value is passed through Receipt.labelForType before being shown.
        typeText.setText(Receipt.labelForType(receipt.getType()));
        amountText.setText(UiHelper.formatPrice(getContext(),receipt.getAmount(),true));
        dateText.setText(receipt.getReceiptDate());
        numberText.setText(receipt.getReceiptNumber());
        descriptionText.setText(receipt.getDescription());

        // A null or empty picture path hides the whole image row. Otherwise the row is shown and
        // its text becomes the tap target.
        if (receipt.getPic()!=null && !receipt.getPic().equals("")){
            imageHolder.setVisibility(View.VISIBLE);
            imageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picture path is appended to a fixed base address to form the full image
                    // address.
                    String url = "https://app.example/"+receipt.getPic();
                    ImageFullScreenDialog dialog = new ImageFullScreenDialog();
                    dialog.setImageUrl(url);
                    // Opened on the child fragment manager under a fixed tag.
                    dialog.show(getChildFragmentManager(),"dialog_image_full_screen");
                }
            });
        }else {
            imageHolder.setVisibility(View.GONE);
        }
    }

    private void bindViews(View view){

        bankText = view.findViewById(R.id.receiptBankTxt);
        typeText = view.findViewById(R.id.receiptTypeTxt);
        amountText = view.findViewById(R.id.receiptAmountTxt);
        dateText = view.findViewById(R.id.receiptDateTxt);
        numberText = view.findViewById(R.id.receiptNumberTxt);
        descriptionText = view.findViewById(R.id.receiptDescriptionTxt);
        imageText = view.findViewById(R.id.receiptImageTxt);
        imageHolder = view.findViewById(R.id.receiptImageHolder);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_receipt_details, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            // The window feature is requested before the view is returned, while the dialog's
            // content is not yet set.
            getDialog().getWindow().requestFeature(1);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bindViews must run before bindReceipt, which writes into the fields that bindViews
        // assigns.
        bindViews(view);
        bindReceipt();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments()!=null){
            receipt = (Receipt) getArguments().getSerializable("check");
        }
    }
}

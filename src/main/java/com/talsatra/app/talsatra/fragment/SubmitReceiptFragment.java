/*
 * Records a payment receipt: the user picks a bank and a payment method, fills in amount, date,
 * number and description, may attach one image, and submits it as a Receipt. On view creation the
 * views are bound, the bank list is requested through ProductType.fetchTypes, and the fixed
 * payment methods are loaded. onBankListResult makes the form area visible once the bank request
 * answers. Image picking goes through the activity's pending image callback into selectedFileUri.
 * submitReceiptForm validates before submitReceipt sends, and onSubmitResult handles the answer;
 * every async handler first checks that the fragment is still attached.
 */
package com.talsatra.app.talsatra.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.core.widget.NestedScrollView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.BankModule;
import com.talsatra.app.talsatra.model.ProductType;
import com.talsatra.app.talsatra.model.Receipt;
import com.talsatra.app.talsatra.model.SimpleItem;
import com.talsatra.app.talsatra.adapter.SpinnerItemAdapter;
import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import java.util.ArrayList;
import java.util.List;

public class SubmitReceiptFragment extends BaseFragment {

    private Spinner bankSpinner;

    private Spinner paymentTypeSpinner;

    private PersianText amountText;

    private LinearLayout dateHolder;

    private PersianText dateText;

    private PersianText receiptNumberText;

    private RelativeLayout pictureUploader;

    private RelativeLayout uploadStateHolder;

    private PersianTextView uploadStateText;

    private PersianText descriptionText;

    private Button submitButton;

    private Button dateButton;

    private LinearLayout imageChooser;

    private LinearLayout bottomItems;

    private LinearLayout galleryOption;

    private LinearLayout cameraOption;

    private ImageView closeChooser;

    private PersianTextView chooserTitle;

    /**
     * Null until a camera or gallery result succeeds, and replaced by any later pick. It is passed
     * into the Receipt even when null.
     */
    private Uri selectedFileUri;

    /**
     * Made visible in onBankListResult whatever the outcome, so the form appears as soon as the
     * bank request answers.
     */
    private NestedScrollView receiptHolder;

    /**
     * Hides the chooser and registers the handler before the activity opens the camera, so the
     * handler is ready when the result comes back. Failed responses leave the current attachment
     * untouched.
     */
    private void openCamera() {
        imageChooser.setVisibility(View.GONE);
        activity.setPendingImageCallback(new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (response.success) {
                    // The camera path delivers the image Uri directly.
                    Uri imageUri = (Uri)response.result;
                    onFileSelected(imageUri);
                }
            }

            @Override
            public void onResult(String result) {

            }
        });
        activity.openCamera();
    }

    /**
     * Same sequence as openCamera, but through the gallery picker.
     */
    private void pickFromGallery() {
        imageChooser.setVisibility(View.GONE);
        activity.setPendingImageCallback(new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (response.success) {
                    Intent intent = (Intent) response.result;
                    // The gallery path delivers an Intent, and the file's Uri is its data.
                    onFileSelected(intent.getData());
                }
            }

            @Override
            public void onResult(String result) {

            }
        });
        activity.openGalleryPicker();
    }

    /**
     * Only remembers the Uri and shows the status row. The file leaves the device only as part of
     * the Receipt at submit time.
     */
    private void onFileSelected(Uri fileUri) {
        selectedFileUri = fileUri;
        uploadStateHolder.setVisibility(View.VISIBLE);
        uploadStateText.setText("فایل پیوست شد.");
    }

    /**
     * Shows the loader and the sending label first. Every outcome, the early return included, ends
     * in onSubmitResult, which resets both.
     */
    private void submitReceipt(Receipt receipt) {
        final UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                onSubmitResult(response);
            }

            @Override
            public void onResult(String result) {

            }
        };
        UiHelper.showView(rootView, R.id.component_loader_container);
        this.submitButton.setText(getString(R.string.in_sending));
        // submit reports true when nothing was sent, and the wait ends here as for a failure.
        if (receipt.submit(getContext(), uploadCallback)) {
            // An empty response reuses the same handler, so the loader is hidden and the button
            // label restored.
            onSubmitResult(new ApiResponse());
        }
    }

    /**
     * Hides the loader and reveals the form before looking at the outcome, so a failed or empty
     * bank list still leaves the form usable. Failure messages are toasted one by one.
     */
    private void onBankListResult(ApiResponse response) {
        if (isAdded() == false) {
            return;
        }
        UiHelper.hideView(rootView, R.id.component_loader_container);
        receiptHolder.setVisibility(View.VISIBLE);

        if (response.success) {

            List<ProductType> dataList = (List<ProductType>)response.result;

            // With a null or empty list the spinner never gets an adapter, so submitReceiptForm
            // falls back to bank id 0.
            if (dataList == null || dataList.size() == 0) {
                return;
            }

            List<SimpleItem> itemList = new ArrayList<>();

            for (ProductType item : dataList) {
                SimpleItem simpleItem = new SimpleItem();
                simpleItem.id = item.id;
                if (item.name == null || item.name.equals("") == true) {
                    BankModule.getTypeName(item.type, context);
                }
                // Keeps the server's id and uses the name when it is non-empty. A null or empty
                // name falls back to BankModule.getTypeName for the item's type.
                simpleItem.name = (item.name != null && item.name.equals("") == false
                    ? item.name
                    : BankModule.getTypeName(item.type, context));
                itemList.add(simpleItem);
            }

            // A new adapter is built per response and replaces any earlier one on the spinner.
            SpinnerItemAdapter bankAdapter = new SpinnerItemAdapter(context, itemList);
            bankSpinner.setAdapter(bankAdapter);
        } else {
            if (response.messages != null && response.messages.size() > 0) {
                for (String m : response.messages) {
                    UiHelper.showToast(context, m);
                }
            }
        }
    }

    /**
     * Only starts the request. onBankListResult uses bankSpinner and receiptHolder, so this must
     * run after bindViews.
     */
    private void loadBanks() {
        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                onBankListResult(response);
            }

            @Override
            public void onResult(String result) {

            }
        };
        ProductType.fetchTypes(context, uploadCallback);
    }

    /**
     * Returns early when detached, because getString and the views need an attached fragment. On
     * success the screen closes as with the back key.
     */
    private void onSubmitResult(ApiResponse response) {
        if (isAdded() == false) {
            return;
        }
        UiHelper.hideView(rootView, R.id.component_loader_container);
        submitButton.setText(getString(R.string.submitReceiptString));
        if (response.success) {
            UiHelper.showToast(getContext(), "حواله با موفقیت ثبت شد.");
            activity.onBackPressed();
        } else {
            if (response.messages != null && response.messages.size() > 0) {
                for (String m : response.messages) {
                    UiHelper.showToast(context, m);
                }
            }
        }
    }

    /**
     * A Spinner starts at position 0, so the first entry, id 0, is what submitReceiptForm sends if
     * the user never changes it. The two other entries carry ids 2 and 3.
     */
    private void setupPaymentTypes() {

        List<SimpleItem> itemList = new ArrayList<>();

        SimpleItem ptr0 = new SimpleItem(0, "روش پرداخت", "روش پرداخت");
        SimpleItem ptr1 = new SimpleItem(2, "حواله بانکی", "حواله بانکی");
        SimpleItem ptr2 = new SimpleItem(3, "کارت به کارت", "کارت به کارت");

        itemList.add(ptr0);
        itemList.add(ptr1);
        itemList.add(ptr2);

        SpinnerItemAdapter typeAdapter = new SpinnerItemAdapter(context, itemList);
        paymentTypeSpinner.setAdapter(typeAdapter);
    }

    /**
     * Collects the form into a Receipt and submits only if validate returns true. The payment type
     * is cast without a check, which relies on setupPaymentTypes having run in onViewCreated.
     */
    private void submitReceiptForm() {
        // getChildCount is zero while the spinner shows no items, for example after a failed or
        // empty bank response. bankId then becomes 0 without calling getSelectedItem.
        int bankId = bankSpinner.getChildCount() > 0 ? ((SimpleItem)bankSpinner.getSelectedItem()).id : 0;
        int paymentType = ((SimpleItem)paymentTypeSpinner.getSelectedItem()).id;
        int amount = amountText.getText() != null ? JsonUtils.parseIntOrZero(amountText.getText().toString()) : 0;
        String date = dateText.getText() != null ? dateText.getText().toString() : "";
        String receiptNumber = receiptNumberText.getText() != null ? receiptNumberText.getText().toString() : "";
        String description = descriptionText.getText() != null ? descriptionText.getText().toString() : "";

        // This constructor takes the payment type first and the bank as an id, with no name,
        // branch or account fields.
        Receipt receipt = new Receipt(paymentType, bankId, amount, date, receiptNumber, description, selectedFileUri);
        if (receipt.validate(getContext())) {
            submitReceipt(receipt);
        }
    }

    /**
     * Assigns every view field and then attaches the listeners. It must run before loadBanks and
     * setupPaymentTypes, which use the spinners and receiptHolder.
     */
    private void bindViews(View rootView) {
        bankSpinner = (Spinner) rootView.findViewById(R.id.frg_receipt_spinner_banks);
        paymentTypeSpinner = (Spinner) rootView.findViewById(R.id.frg_receipt_spinner_paymentType);
        amountText = (PersianText)rootView.findViewById(R.id.receiptAmountExt);
        dateHolder = (LinearLayout) rootView.findViewById(R.id.receiptDateHolder);
        dateText = (PersianText)rootView.findViewById(R.id.receiptDateExt);
        receiptNumberText = (PersianText)rootView.findViewById(R.id.receiptNumber);
        dateButton = (Button) rootView.findViewById(R.id.receiptDateBtn);
        pictureUploader = (RelativeLayout)rootView.findViewById(R.id.receiptPicUploader);
        uploadStateHolder = (RelativeLayout)rootView.findViewById(R.id.receiptUploadStateHolder);
        uploadStateText = (PersianTextView)rootView.findViewById(R.id.receiptUploadStateTxt);
        descriptionText = (PersianText)rootView.findViewById(R.id.receiptDescriptionExt);
        submitButton = (Button) rootView.findViewById(R.id.receiptSubmitBtn);

        // chooser view
        imageChooser = (LinearLayout)rootView.findViewById(R.id.imageChooser);
        bottomItems = (LinearLayout)rootView.findViewById(R.id.bottomItems);
        galleryOption = (LinearLayout)rootView.findViewById(R.id.chooseFromGallery);
        cameraOption = (LinearLayout)rootView.findViewById(R.id.chooseFromCamera);
        closeChooser = (ImageView)rootView.findViewById(R.id.closeChooser);
        chooserTitle = (PersianTextView)rootView.findViewById(R.id.imageChooserTitle);
        receiptHolder = (NestedScrollView)rootView.findViewById(R.id.receiptHolder);

        // actions
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fresh calendar supplies today's Persian date as the dialog's starting point.
                PersianCalendar currentPersianCalendar = new PersianCalendar();

                DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                            // The month arrives zero-based, so choosing the third month gives
                            // monthOfYear 2 and writes 3. Parts are not zero-padded.
                            dateText.setText(String.format("%s/%s/%s", year, monthOfYear + 1, dayOfMonth));
                        }
                    },
                    currentPersianCalendar.getPersianYear(),
                    currentPersianCalendar.getPersianMonth(),
                    currentPersianCalendar.getPersianDay()).show(activity.getFragmentManager(), "DatePickerDialog");
            }
        });

        // The chooser overlay is shown here. The close button hides it again, and so does either
        // option before it launches.
        pictureUploader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageChooser.setVisibility(View.VISIBLE);
            }
        });

        cameraOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCamera();
            }
        });

        galleryOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickFromGallery();
            }
        });

        closeChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageChooser.setVisibility(View.GONE);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReceiptForm();
            }
        });
    }

    /**
     * Stores the inflated view in rootView for the UiHelper loader calls. Unlike the check form,
     * the toolbar title is set here rather than in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_frg_submit_recepits, container, false);
        activity.setToolbarTitle("ثبت فیش");
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // The order matters: the views must be bound before the bank request is started and before
        // the payment adapter is set.
        bindViews(rootView);
        loadBanks();
        setupPaymentTypes();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }
}

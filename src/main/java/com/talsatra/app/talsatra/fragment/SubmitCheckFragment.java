/*
 * Collects a check's details in a form, lets the user attach one image, and sends everything as a
 * Receipt. bindViews wires every control, and its listeners drive the flow. The chooser overlay
 * leads to the camera or gallery through the activity's pending image callback, and onFileSelected
 * stores the chosen Uri in selectedFileUri. submitForm reads all fields, validates them, then
 * calls submitCheck, which shows the loader and hands Receipt.submit a callback that ends in
 * onSubmitResult. Views are bound in onViewCreated, before any listener or callback can run.
 */
package com.talsatra.app.talsatra.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Receipt;
import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

public class SubmitCheckFragment extends BaseFragment {

    private PersianText bankNameText;

    private PersianText branchCodeText;

    private PersianText amountText;

    private PersianButton dateButton;

    private PersianText dateText;

    private PersianText accountOwnerText;

    private PersianText accountNumberText;

    private PersianText receiptNumberText;

    private RelativeLayout pictureUploader;

    private RelativeLayout uploadStateHolder;

    private PersianTextView uploadStateText;

    private PersianText descriptionText;

    private PersianButton submitButton;

    private LinearLayout imageChooser;

    private LinearLayout bottomItems;

    private LinearLayout galleryOption;

    private LinearLayout cameraOption;

    private ImageView closeChooser;

    private PersianTextView chooserTitle;

    /**
     * Null until a camera or gallery result succeeds. A later pick replaces it, and submitForm
     * passes whatever it holds, null included, into the Receipt.
     */
    private Uri selectedFileUri;

    /**
     * Hides the chooser and registers the handler before asking the activity to open the camera,
     * so the handler is in place when the activity reports back. A failed response is ignored,
     * which leaves any earlier attachment as it was.
     */
    private void openCamera() {
        imageChooser.setVisibility(View.GONE);
        activity.setPendingImageCallback(new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (response.success) {
                    // On the camera path the response carries the image Uri itself, whereas the
                    // gallery path receives an Intent.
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
     * Follows the same sequence as openCamera, but opens the gallery picker and unpacks the result
     * differently.
     */
    private void pickFromGallery() {
        imageChooser.setVisibility(View.GONE);
        activity.setPendingImageCallback(new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (response.success) {
                    Intent intent = (Intent) response.result;
                    // The picked file's Uri is the Intent's data.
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
     * Only remembers the Uri and shows the attachment status row. Nothing is sent from here; the
     * Uri travels inside the Receipt built by submitForm.
     */
    private void onFileSelected(Uri fileUri) {
        selectedFileUri = fileUri;
        uploadStateHolder.setVisibility(View.VISIBLE);
        uploadStateText.setText("فایل پیوست شد.");
    }

    /**
     * Switches the button to the sending label and shows the loader before submitting. Every
     * outcome, including the early return below, reaches onSubmitResult, which undoes both.
     */
    private void submitCheck(Receipt receipt) {
        final UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                onSubmitResult(response);
            }

            @Override
            public void onResult(String result) {

            }
        };
        this.submitButton.setText(getString(R.string.in_sending));
        UiHelper.showView(rootView, R.id.component_loader_container);
        // submit reports true when nothing was sent, and the wait ends here as for a failure.
        if (receipt.submit(getContext(), uploadCallback)) {
            // An empty response goes through the same handler, so the loader is hidden and the
            // button label restored.
            onSubmitResult(new ApiResponse());
        }
    }


    /**
     * Answers can arrive after the fragment is detached. The isAdded check returns early then,
     * because getString needs an attached fragment.
     */
    private void onSubmitResult(ApiResponse response) {
        if (isAdded() == false) {
            return;
        }
        UiHelper.hideView(rootView, R.id.component_loader_container);
        submitButton.setText(getString(R.string.submitCheckString));
        if (response.success) {
            UiHelper.showToast(getContext(), "چک با موفقیت ثبت شد.");
            // On success the screen closes by the same path as the back key.
            activity.onBackPressed();
        } else {
            // Each server message gets its own toast. A failure with no messages shows nothing,
            // though the loader and button were already reset above.
            if (response.messages != null && response.messages.size() > 0) {
                for (String m : response.messages) {
                    UiHelper.showToast(context, m);
                }
            }
        }
    }

    /**
     * Reads every field with a null check, so a missing text becomes an empty string, or 0 for the
     * amount. No field is trimmed. Only a true result from validate leads to submitCheck.
     */
    private void submitForm() {
        int amount = amountText.getText() != null ? JsonUtils.parseIntOrZero(amountText.getText().toString()) : 0;
        String bankName = bankNameText.getText() != null ? bankNameText.getText().toString() : "";
        String date = dateText.getText() != null ? dateText.getText().toString() : "";
        String branchCode = branchCodeText.getText() != null ? branchCodeText.getText().toString() : "";
        String accountOwner = accountOwnerText.getText() != null ? accountOwnerText.getText().toString() : "";
        String accountNumber = accountNumberText.getText() != null ? accountNumberText.getText().toString() : "";
        String receiptNumber = receiptNumberText.getText() != null ? receiptNumberText.getText().toString() : "";
        String description = descriptionText.getText() != null ? descriptionText.getText().toString() : "";

        // The first constructor argument is fixed at 1 for this form. selectedFileUri is passed as
        // is, even when no file was attached.
        Receipt receipt = new Receipt(1, amount, bankName, date, branchCode, accountOwner, accountNumber, receiptNumber, description, selectedFileUri);
        if (receipt.validate(getContext())) {
            submitCheck(receipt);
        }
    }

    /**
     * Assigns every view field from the inflated layout and then attaches the listeners. The
     * listeners reach these fields later, so this must run once the view exists.
     */
    private void bindViews(View rootView) {
        bankNameText = (PersianText)rootView.findViewById(R.id.checkBankNameExt);
        branchCodeText = (PersianText)rootView.findViewById(R.id.checkBranchCodeExt);
        amountText = (PersianText)rootView.findViewById(R.id.checkAmountExt);
        dateButton = (PersianButton) rootView.findViewById(R.id.checkDateBtn);
        dateText = (PersianText)rootView.findViewById(R.id.checkDateExt);
        accountOwnerText = (PersianText)rootView.findViewById(R.id.checkAccountOwner);
        accountNumberText = (PersianText)rootView.findViewById(R.id.accountNumberExt);
        receiptNumberText = (PersianText)rootView.findViewById(R.id.receiptNumberExt);
        pictureUploader = (RelativeLayout)rootView.findViewById(R.id.receiptPicUploader);
        uploadStateHolder = (RelativeLayout)rootView.findViewById(R.id.receiptUploadStateHolder);
        uploadStateText = (PersianTextView)rootView.findViewById(R.id.checkUploadStateTxt);
        descriptionText = (PersianText)rootView.findViewById(R.id.checkDescriptionExt);
        submitButton = (PersianButton) rootView.findViewById(R.id.checkSubmitBtn);

        // chooser view
        imageChooser = (LinearLayout)rootView.findViewById(R.id.imageChooser);
        bottomItems = (LinearLayout)rootView.findViewById(R.id.bottomItems);
        galleryOption = (LinearLayout)rootView.findViewById(R.id.chooseFromGallery);
        cameraOption = (LinearLayout)rootView.findViewById(R.id.chooseFromCamera);
        closeChooser = (ImageView)rootView.findViewById(R.id.closeChooser);
        chooserTitle = (PersianTextView)rootView.findViewById(R.id.imageChooserTitle);

        // actions
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fresh calendar supplies today's Persian date as the dialog's starting point.
                PersianCalendar currentPersianCalendar = new PersianCalendar();

                DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // The listener's month is zero-based, hence the plus one: choosing the
                        // third month gives monthOfYear 2 and writes 3. Parts are not zero-padded,
                        // so day 5 is written as 5, not 05.
                        dateText.setText(String.format("%s/%s/%s", year, monthOfYear + 1, dayOfMonth));
                    }
                },
                currentPersianCalendar.getPersianYear(),
                currentPersianCalendar.getPersianMonth(),
                currentPersianCalendar.getPersianDay()).show(activity.getFragmentManager(), "DatePickerDialog");
            }
        });

        // The chooser overlay appears here. The close button hides it again, and so does either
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
                submitForm();
            }
        });
    }

    /**
     * Keeps the inflated view in the inherited rootView, which submitCheck and onSubmitResult pass
     * to UiHelper to find the loader container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_dialog_submit_check, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar title is set on each view creation. bindViews receives the same view that
        // onCreateView stored in rootView.
        activity.setToolbarTitle("ثبت چک");
        bindViews(view);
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

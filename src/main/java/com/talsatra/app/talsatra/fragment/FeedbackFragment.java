/*
 * Collects a feedback title, description and optional image attachment and submits them with
 * TicketSubmitter. Tapping the attachment icon opens an in-layout chooser. The camera and gallery
 * options register a one-shot callback on the host activity before launching the picker, and that
 * callback stores the returned Uri as the attachment. Submitting locks the send button and shows
 * the loader until handleSubmitResult unlocks it, clears the attachment, and then either goes back
 * or shows errors. A 403 reply opens the e-mail confirmation dialog, whose confirm callback asks
 * User to send a confirmation code.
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

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.TicketSubmitter;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.dialog.ConfirmEmailDialog;

public class FeedbackFragment extends BaseFragment implements View.OnClickListener, ConfirmEmailDialog.OnEmailConfirmListener, Readiness {

    private PersianText titleText;
    private PersianText descriptionText;
    private PersianButton submitButton;
    private ImageView attachmentImage;
    /**
     * Uri of the chosen attachment, or null when none is chosen; it is passed as is to
     * TicketSubmitter and reset after every submit result.
     */
    private Uri attachmentUri;
    /**
     * imageChooser is the panel holding the gallery and camera options; it is shown by tapping the
     * attachment icon and hidden by either option, by the close button or by isReady.
     */
    private LinearLayout imageChooser, bottomItems, galleryOption,cameraOption;
    private ImageView closeChooserButton;

    private void takePhoto(){
        imageChooser.setVisibility(View.GONE);
        // The chooser is hidden first, then the callback is registered before the camera opens; a
        // successful camera result carries the image Uri directly in result.result.
        activity.setPendingImageCallback(new UploadCallback() {
            @Override
            public void onResult(String FCMtoken) {
            }

            @Override
            public void onResult(ApiResponse result) {
                if(result.success){
                    Uri path = (Uri)result.result;
                    setAttachment(path);
                }
            }
        });
        activity.openCamera();
    }

    private void pickFromGallery(){
        imageChooser.setVisibility(View.GONE);
        // Same flow as takePhoto, but the gallery result carries the picking Intent, whose data is
        // the chosen image's Uri.
        activity.setPendingImageCallback(new UploadCallback() {
            @Override
            public void onResult(String FCMtoken) {
            }

            @Override
            public void onResult(ApiResponse result) {
                if(result.success){
                    Intent result_data = (Intent)result.result;
                    setAttachment(result_data.getData());
                }
            }
        });
        activity.openGalleryPicker();
    }

    private void setAttachment(Uri path){

        attachmentUri = path;
        // The blue circle background is the only visual sign that an attachment is set;
        // handleSubmitResult removes it together with the Uri.
        attachmentImage.setBackgroundResource(R.drawable.background_circle_blue_light);
    }

    private void showEmailCodeSent(ApiResponse response) {
        // The code request can finish after the fragment has left its activity, when getString
        // would throw; a failed reply shows nothing here.
        if(!isAdded())
            return;

        if(response.success)
            UiHelper.showToast(getContext(), getString(R.string.emailWithConfirmCodeSendString));
    }

    private void submitFeedback() {

        final String title = titleText.getText().toString();
        final String description = descriptionText.getText().toString();

        // Only the description is required and an empty title is sent as is; a description made
        // only of spaces is not equal to the empty string and passes.
        if (description.equalsIgnoreCase("")) {
            UiHelper.showToast(context, getString(R.string.error_no_description));
            return;
        }

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(String FCMtoken) { }

            @Override
            public void onResult(ApiResponse result) {
                handleSubmitResult(result);
            }
        };
        // From here until handleSubmitResult the loader is shown and the button has no listener,
        // so a second tap cannot start another submission of the same feedback.
        UiHelper.showView(rootView, R.id.component_loader_container);
        submitButton.setText(getString(R.string.in_sending));
        submitButton.setOnClickListener(null);
        TicketSubmitter.submit(title, description, context, attachmentUri, callback);
    }

    private void handleSubmitResult(ApiResponse response) {
        // The reply may arrive after the fragment is detached; all UI work is then skipped.
        if(!isAdded())
            return;

        submitButton.setText(getString(R.string.send));
        submitButton.setOnClickListener(this);
        // The attachment is cleared on failure as well as on success, so a retry after an error
        // sends no image unless one is picked again.
        attachmentImage.setBackground(null);
        attachmentUri = null;
        UiHelper.hideView(rootView, R.id.component_loader_container);
        if (response.success) {
            UiHelper.showToast(context, getString(R.string.alert_feedback_send));
            activity.onBackPressed();
        } else if (response.messages != null && response.messages.size() > 0)
            for (String message : response.messages)
                UiHelper.showToast(context, message);
        // 403: the e-mail address has to be confirmed first
        if (response.code == 403) {
            // This check runs after the message toasts, so a 403 reply shows its messages first
            // and then the dialog, which receives the reply's result cast to String.
            ConfirmEmailDialog.newInstance((String) response.result)
                    .show(getChildFragmentManager(), "confirm_email_dialog");
        }
    }

    private void bindViews() {
        titleText = rootView.findViewById(R.id.frg_feedback_txt_title);
        descriptionText = rootView.findViewById(R.id.frg_feedback_txt_description);
        submitButton = rootView.findViewById(R.id.frg_feedback_btn_submit);
        attachmentImage = rootView.findViewById(R.id.frg_feedback_attachment_file_img);
        imageChooser = rootView.findViewById(R.id.imageChooser);
        bottomItems = rootView.findViewById(R.id.bottomItems);
        galleryOption = rootView.findViewById(R.id.chooseFromGallery);
        cameraOption = rootView.findViewById(R.id.chooseFromCamera);
        closeChooserButton = rootView.findViewById(R.id.closeChooser);

        // The submit button and the attachment icon share this fragment's onClick, which switches
        // on the view id; the chooser options use their own listeners.
        submitButton.setOnClickListener(this);
        attachmentImage.setOnClickListener(this);

        cameraOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto();
            }
        });

        galleryOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickFromGallery();
            }
        });

        closeChooserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageChooser.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_feedback, container, false);
        // The loader starts hidden and is shown only while a submission is in flight.
        UiHelper.hideView(rootView, R.id.component_loader_container);
        activity.setToolbarTitle(getString(R.string.page_title_feedback));
        bindViews();
        return rootView;
    }

    @Override
    public void onEmailConfirmed(String email) {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(String FCMtoken) { }

            @Override
            public void onResult(ApiResponse result) {
                showEmailCodeSent(result);
            }
        };
        // Called back from ConfirmEmailDialog; the reply only produces a toast through
        // showEmailCodeSent.
        User.sendEmailCode(context, email, callback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.frg_feedback_btn_submit:
                submitFeedback();
                break;
            case R.id.frg_feedback_attachment_file_img:
                imageChooser.setVisibility(View.VISIBLE);
                if(getActivity() != null)
                    UiHelper.hideKeyboard(getActivity());
                break;
        }
    }

    @Override
    public boolean isReady() {
        if(imageChooser.getVisibility() == View.VISIBLE){
            imageChooser.setVisibility(View.GONE);
            return true;
        }else
            return false;
    }
}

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
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;

/**
 * Yes/no confirmation. Message and listener come from setters, not arguments, so they are null
 * again after the fragment is recreated, and a recreated dialog closes itself.
 */
public class CancelConfirmDialog extends DialogFragment implements View.OnClickListener {

    private Context context;
    private PersianButton yesBtn;
    private PersianButton noBtn;
    private String message;

    private View rootView;
    private PersianTextView messageText;
    private UploadCallback responseListener;

    public CancelConfirmDialog() {
        // Required empty public constructor
    }

    private void setupViews() {
        messageText = (PersianTextView) rootView.findViewById(R.id.dialog_cancel_conform_txt_message);
        yesBtn = (PersianButton) rootView.findViewById(R.id.dialog_cancel_conform_btn_yes);
        noBtn = (PersianButton) rootView.findViewById(R.id.dialog_cancel_conform_btn_no);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        yesBtn.setOnClickListener(this);
        noBtn.setOnClickListener(this);

        // setMessage must be called before the view is created, or the layout's default text
        // stays.
        if (message != null) messageText.setText(message);
    }

    // set dialog width
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            float[] widthAndHeight = UiHelper.getScreenSize(context);
            // Width comes from UiHelper's conversion of the first value of getScreenSize. Height
            // wraps content.
            int width = (int) UiHelper.dpToPx(context, widthAndHeight[0]);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the context taken from getActivity() in onCreate, so onCreate must run before this.
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_cancel_confirm, container, false);
        setupViews();

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        return rootView;
    }

    public void setListener(UploadCallback listener) {
        this.responseListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is used for both inflation and width sizing.
        context = getActivity();
        // Restored without its listener, Yes could never reach the caller.
        if (savedInstanceState != null && responseListener == null) {
            dismissAllowingStateLoss();
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void onClick(View v) {

        int btnId = v.getId();

        // "No" closes without telling the listener.
        if (btnId == R.id.dialog_cancel_conform_btn_no) {
            dismiss();
        }

        // "Yes" sends a fresh, empty ApiResponse as the signal, then calls dismiss(). Without a
        // listener it does nothing and stays open.
        if (btnId == R.id.dialog_cancel_conform_btn_yes && responseListener != null) {
            ApiResponse response = new ApiResponse();
            responseListener.onResult(response);
            dismiss();
        }
    }

}

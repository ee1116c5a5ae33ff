/*
 * Shows one remote image across the window width, with a progress bar until loading ends. The
 * caller sets imageUrl through setImageUrl before showing the dialog. onCreateView inflates the
 * layout and calls loadImage, which binds the views, wires the close button and starts a Picasso
 * load whose callback hides the bar.
 */
package com.talsatra.app.talsatra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.talsatra.app.talsatra.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ImageFullScreenDialog extends DialogFragment implements View.OnClickListener {

    private Context context;
    private View rootView;

    private ImageView fullImageView;
    private ImageButton closeButton;

    private ProgressBar loadingBar;

    /**
     * Read only when the view is created, so changing it after the dialog is shown has no effect.
     */
    private String imageUrl;

    private void loadImage() {
        fullImageView = rootView.findViewById(R.id.dialog_image_full_screen_img);
        loadingBar = rootView.findViewById(R.id.progressBar);
        closeButton = rootView.findViewById(R.id.dialog_image_full_screen_btn_close);

        closeButton.setOnClickListener(this);

        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                // The progress bar is hidden once the load finishes.
                loadingBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(Exception e) {
                // A failed load also hides the bar, leaving the image view empty.
                loadingBar.setVisibility(View.INVISIBLE);
            }
        };

        // Picasso loads in the background and calls the callback on the main thread, so the
        // callbacks may touch views directly.
        Picasso.get()
                .load(imageUrl)
                .into(fullImageView, callback);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_image_full_screen, container, false);

        // The window feature is requested before onCreateView returns, because the dialog sets its
        // content only afterwards.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(1);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        loadImage();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dialog_image_full_screen_btn_close) {
            dismiss();
        }
    }
}

/*
 * Holds one image URL and opens it in ImageFullScreenDialog through the clicked view's activity.
 */
package com.talsatra.app.talsatra.richtext;

import android.text.style.ClickableSpan;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.talsatra.app.talsatra.dialog.ImageFullScreenDialog;

/**
 * Opens the linked image in a full screen dialog when clicked.
 */
public class ImageClickSpan extends ClickableSpan {
	private String url;

	public ImageClickSpan(String url) {
		super();
		
		this.url = url;
	}

	@Override
	public void onClick(View widget) {
		ImageFullScreenDialog imageDialog = new ImageFullScreenDialog();
		imageDialog.setImageUrl(url);
		// The cast needs the widget's context to be a FragmentActivity; any other context throws
		// ClassCastException.
		imageDialog.show(((FragmentActivity) widget.getContext()).getSupportFragmentManager(), "dialog_image_full_screen");
	}

}

/*
 * Lets the user file a new support ticket: it inflates the form, fills the department spinner from
 * the server, optionally takes an image through the hosting activity, and sends title, text,
 * department id and attachment through Ticket.submitTicket. Each network call is given an
 * UploadCallback whose ApiResponse overload routes into a result handler, while the String
 * overload is left empty. During a submit the shared loader container is shown and the button is
 * disabled, and handleSubmitResult reverses both; a successful submit shows a toast and goes back.
 */
package com.talsatra.app.talsatra.ticket;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Department;
import com.talsatra.app.talsatra.model.SimpleItem;
import com.talsatra.app.talsatra.model.Ticket;
import com.talsatra.app.talsatra.adapter.SpinnerItemAdapter;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class TicketCreateFragment extends BaseFragment implements View.OnClickListener {

    private PersianButton submitButton;
    private ImageView attachButton;
    private PersianText titleText, contentText;
    private Spinner departmentSpinner;
    /**
     * Null until a gallery pick succeeds; a later pick replaces it, and submitTicket passes
     * whatever is here, null included.
     */
    private Uri attachmentUri;

    private void loadDepartments() {
        UploadCallback callback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse response) {
                showDepartments(response);
            }

            @Override
            public void onResult(String message) {

            }
        };

        // showDepartments hides the loader container when this returns, whether or not the fetch
        // succeeded.
        Department.fetchDepartments(context, callback);
    }

    /**
     * The chooser result reaches this fragment only through the callback registered here, so it
     * has to be set before openGalleryPicker. A pick that does not succeed leaves any earlier
     * attachment in place.
     */
    private void pickAttachment() {
        activity.setPendingImageCallback(new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (response.success) {
                    Intent result = (Intent)response.result;
                    setAttachment(result);
                }
            }
            @Override
            public void onResult(String message) {}
        });

        activity.openGalleryPicker();
    }

    private void handleSubmitResult(ApiResponse response) {
        // Results can arrive after the fragment has left its activity, where getString and the
        // views can no longer be used, so the handler returns first.
        if (!isAdded())
            return;

        UiHelper.hideView(rootView, R.id.component_loader_container);
        submitButton.setText(getString(R.string.submit_message));
        // Reattaching the listener undoes the detach in submitTicket, so the user can try again
        // after either outcome.
        submitButton.setOnClickListener(this);

        if (response.success) {
            UiHelper.showToast(context, getString(R.string.alert_ticket_submit_success));
            activity.onBackPressed();
        }
        else {
            List<String> messages = response.messages;
            // Only the first server message is shown; a null or empty list gives no message at
            // all.
            if (messages != null && messages.size() > 0) {
                String message = response.messages.get(0);
                UiHelper.showToast(context, message);
            }
        }
    }

    private void bindViews() {
        submitButton = (PersianButton) rootView.findViewById(R.id.frg_ticket_create_btn_submit);
        attachButton = (ImageView) rootView.findViewById(R.id.frg_ticket_create_img_btn_attach);
        titleText = (PersianText) rootView.findViewById(R.id.frg_ticket_create_txt_tile);
        contentText = (PersianText) rootView.findViewById(R.id.frg_ticket_create_txt_content);

        departmentSpinner = (Spinner) rootView.findViewById(R.id.frg_ticket_spinner_departments);

        submitButton.setOnClickListener(this);
        attachButton.setOnClickListener(this);
    }

    private void setAttachment(Intent data) {

        try {
            // A null Intent throws here and is reported to Crashlytics, leaving the earlier
            // attachment and the button background unchanged.
            attachmentUri = data.getData();
            attachButton.setBackgroundResource(R.drawable.background_circle_blue_light);
        }
        catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }
    }

    private void showDepartments(ApiResponse response) {
        if (!isAdded())
            return;

        UiHelper.hideView(rootView, R.id.component_loader_container);

        try {
            // After a failed fetch the spinner has no adapter, so submitTicket finds no selection
            // and sends department id 0.
            if (!response.success) {
                departmentSpinner.setVisibility(View.GONE);
                return;
            }

            List<Department> departments = (List<Department>)response.result;
            // An empty list also leaves the spinner without an adapter, which again means
            // department id 0 on submit.
            if (departments == null || departments.size() == 0)
                return;

            // Each department becomes a SimpleItem whose id is the departmentId; submitTicket
            // reads that id back from the selected item.
            List<SimpleItem> listItems = new ArrayList<>();

            for (Department d : departments) {

                SimpleItem item = new SimpleItem();
                item.id = d.departmentId;
                item.name = d.name;
                listItems.add(item);
            }

            SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, listItems);
            departmentSpinner.setAdapter(adapter);
        }
        catch (Exception ex) {
            // Any failure while building the list, such as an unexpected result type, is shown as
            // a toast with the exception's message.
            UiHelper.showToast(context, ex.getMessage());
        }
    }

    private void submitTicket() {
        // With an empty field nothing is sent and the button stays active.
        if (!validateInput())
            return;

        String title = titleText.getText().toString();
        String description = contentText.getText().toString();

        UploadCallback callback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse response) {
                handleSubmitResult(response);
            }

            @Override
            public void onResult(String message) {}
        };

        // Fallback id: with no selection getSelectedItem gives null, reading item.id throws, the
        // empty catch leaves 0 in place, and 0 is sent.
        int departmentId = 0;

        try {

            Spinner spinner = departmentSpinner;
            SimpleItem item = (SimpleItem)spinner.getSelectedItem();
            departmentId = item.id;
        }
        catch (Exception ex) { }

        Ticket.submitTicket(title, description, departmentId, attachmentUri, context, callback);

        submitButton.setText(getString(R.string.in_sending));
        // Detaching the listener blocks a second submit while this one is in flight;
        // handleSubmitResult restores it.
        submitButton.setOnClickListener(null);

        UiHelper.showView(rootView, R.id.component_loader_container);
    }

    private boolean validateInput() {
        boolean valid = true;

        String title = titleText.getText().toString();
        String content = contentText.getText().toString();

        // Only the empty string fails, so a title of spaces passes; both checks always run, so two
        // empty fields give two toasts.
        if (title.equalsIgnoreCase("")) {
            valid = false;
            UiHelper.showToast(context, getString(R.string.error_no_title));
        }

        if (content.equalsIgnoreCase("")) {
            valid = false;
            UiHelper.showToast(context, getString(R.string.error_no_content));
        }

        return valid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // bindViews needs rootView set, and loadDepartments must follow bindViews because
        // showDepartments writes to departmentSpinner.
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_ticket_create, container, false);
        activity.setToolbarTitle(getString(R.string.page_title_ticket));
        bindViews();
        loadDepartments();
        return rootView;
    }

    // handle all on click listeners at one place
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.frg_ticket_create_btn_submit) {
            submitTicket();
        }

        if (id == R.id.frg_ticket_create_img_btn_attach) {
            pickAttachment();
        }
    }

}

/*
 * Drives a sign-up screen whose extra inputs come from server rules. The fixed name, email,
 * username, mobile and password inputs are bound first; then the rules are fetched and
 * buildFormFields adds one view per rule code, giving each view an id equal to its code.
 * Focus-loss and text listeners keep shared boolean flags current, some through asynchronous
 * server checks. validateForm reads those flags and finds the views by code id, and
 * submitRegistration sends their values keyed by code. A successful reply opens mobile activation,
 * and toggling the partner box only retitles existing views.
 */
package com.talsatra.app.talsatra.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Category4;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.Region;
import com.talsatra.app.talsatra.model.Requirement;
import com.talsatra.app.talsatra.model.SimpleItem;
import com.talsatra.app.talsatra.model.State;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.adapter.SpinnerItemAdapter;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is the click listener for the submit button and for the law text with id 1001; both
 * clicks reach onClick, which tells them apart by view id.
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Holds the partner checkbox row. bindViews hides it when the stored company settings disable
     * partners.
     */
    private RelativeLayout partnerContainer;
    /**
     * Receives every view that buildFormFields creates on its first run, in the order the rules
     * list gives them, after the layout's own children.
     */
    private LinearLayout containerLayout;
    private PersianText nameText, emailText, usernameText, mobileText, passwordText, passwordConfirmText;
    private PersianButton submitButton;
    private CheckBox partnerCheckBox;
    /**
     * The rules from the server; null until the first successful fetch. validateForm and
     * buildFormFields both stop early while it is null.
     */
    private List<Requirement> fields;
    /**
     * Starts true so a form without a national code row passes validateForm. Only the national
     * code focus listener changes it.
     */
    private boolean nationalCodeValid = true;
    /**
     * The second spinner of the code 7 row, given id 7. Submission and validation read its
     * selection, not the region spinner's. loadStates fills it with the cities of the chosen
     * region.
     */
    private Spinner citySpinner;
    /**
     * Cross requirements between two rows. addressFilled is set by the address watcher and makes a
     * city required in validateForm. stateSelected is true while the city spinner holds an item
     * with a non-zero id, and it makes the address required.
     */
    private boolean addressFilled, stateSelected;
    /**
     * Counts loadStates calls so that a reply can tell whether a newer request has started since
     * it was sent.
     */
    private int statesRequestCount;

    // lawAccepted starts true, as no law is asked for without a law row; buildFormFields sets it
    // false when it builds one.
    private boolean emailValid = true, emailRequiredByUser = false, emailRequiredByPartner = false, usernameValid = false,
            usernameTaken = false, mobileValid = true, passwordValid = false, lawAccepted = true;

    @Override
    public View onCreateView(LayoutInflater inflater,
                                   ViewGroup container,
                                   Bundle savedInstanceState) {
        // The layout is inflated without being attached to the container; the returned root is
        // what the fragment shows.
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_register, container, false);

        activity.setToolbarTitle(getString(R.string.register));

        // bindViews must run before loadFormFields. buildFormFields, reached from the rules reply,
        // reads partnerCheckBox and adds views to containerLayout, and both are found here.
        bindViews();
        loadFormFields();


        return rootView;
    }

    /**
     * Load form fields from site api
     */
    private void loadFormFields() {
        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // The reply can arrive after the fragment has left its activity, so isAdded guards
                // every later use of context and getString.
                if (!isAdded())
                    return;

                if (response.success) {
                    // The result is cast unchecked to a list of Requirement. Building with
                    // firstTime true creates the dynamic views; later partner toggles only retitle
                    // them.
                    fields = (List<Requirement>) response.result;
                    buildFormFields(true);
                } else {
                    // On failure fields stays null, so a later submit stops at the no-fields
                    // toast. Only the first server message, if any, is shown.
                    if (response.messages.size() > 0) {
                        String message = response.messages.get(0);
                        UiHelper.showToast(context, message);
                    }
                }
            }


            @Override
            public void onResult(String result) {

            }
        };
        // Starts the rules fetch. No rule-driven view exists until its reply has been handled.
        Requirement.fetchRules(context, uploadCallback);
    }

    /**
     * Bind ui elements and set click or touch listeners
     */
    private void bindViews() {
        containerLayout = (LinearLayout) rootView.findViewById(R.id.frg_register_ll_container);
        partnerContainer = (RelativeLayout) rootView.findViewById(R.id.frg_register_rl_container_partner);
        nameText = (PersianText) rootView.findViewById(R.id.frg_register_txt_name);
        emailText = (PersianText) rootView.findViewById(R.id.frg_register_txt_email);
        usernameText = (PersianText) rootView.findViewById(R.id.frg_register_txt_username);
        mobileText = (PersianText) rootView.findViewById(R.id.frg_register_txt_mobile);
        passwordText = (PersianText) rootView.findViewById(R.id.frg_register_txt_password);
        passwordConfirmText = (PersianText) rootView.findViewById(R.id.frg_register_txt_password_confirm);
        submitButton = (PersianButton) rootView.findViewById(R.id.frg_register_btn_submit);
        partnerCheckBox = (CheckBox) rootView.findViewById(R.id.frg_register_ch_partner);


        //bind listeners
        usernameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Before any reply says the name is taken, availability is checked only on focus
                // loss. After such a reply, every edit sends a fresh check with the current text,
                // until a success reply clears usernameTaken.
                if (usernameTaken) {
                    checkUsernameAvailable(usernameText.getText().toString());
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        partnerCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Switching partner mode runs the rebuild path: existing views get new titles for
                // the new mode, and email may be marked required. No views are added, and nothing
                // happens while fields is still null.
                buildFormFields(false);
            }
        });
        submitButton.setOnClickListener(this);
        usernameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                //focus lost
                if (!hasFocus) {
                    // Leaving the username field starts the format check and, if that passes, the
                    // server availability check.
                    validateUsernameField();
                }

            }
        });
        emailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                //focus lost
                if (!hasFocus) {
                    validateEmailField();
                }

            }
        });
        passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                //focus lost
                if (!hasFocus) {
                    String password = passwordText.getText().toString();

                    // An empty password leaves passwordValid unchanged. A non-empty one of at
                    // least 4 characters sets it true, and a shorter one only shows a toast. For
                    // example, "abc" has length 3 and gets the toast, while "abcd" passes.
                    if (!password.equalsIgnoreCase("")) {
                        if (password.length() >= 4)
                            passwordValid = true;
                        else
                            UiHelper.showToast(context, getString(R.string.error_password_min_is_4));
                    }
                }

            }
        });
        mobileText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                //focus lost
                if (!hasFocus) {
                    // Leaving the mobile field runs the length and digit checks and, if both pass,
                    // the server check.
                    validateMobileField();
                }

            }
        });

        //partner container visibility
        Company company = Company.loadCompany(context);
        // Without a stored company the partner row stays visible. With one, settingPartnerDisable
        // decides whether it is hidden.
        if (company != null) {
            if (company.settingPartnerDisable) {
                partnerContainer.setVisibility(View.GONE);
            }
        }

    }

    /**
     * on submit form button click event handler
     *
     * @param view current view
     */
    @Override
    public void onClick(View view) {
        // The submit button and the law text both send clicks here. The switch handles the button,
        // and the id check below handles the law text.
        switch (view.getId()) {
            case R.id.frg_register_btn_submit:
                submitRegistration();
                break;
        }

        // 1001 is the id buildFormFields gives the law text, so this branch opens the law page
        // through an ACTION_VIEW intent.
        if (view.getId() == 1001) {
            Company company = Company.loadCompany(context);

            if (company == null)
                return;

            // A settingSiteLaw of "0" appends nothing, so the page opened is the master domain
            // alone. Any other value is appended directly after the domain with no separator
            // added, so it must carry its own leading separator.
            final String site = !company.settingSiteLaw.equals("0") ? company.settingSiteLaw : "";

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse("http://" + company.masterDomain + site));
            // The activity is started from the clicked view's context, so no fragment field is
            // needed here.
            view.getContext().startActivity(intent);
        }
    }

    /**
     * Callback for sent requst to submit registration form
     *
     * @param response Response of request
     */
    private void onRegisterResponse(ApiResponse response) {
        // The reply may arrive after the fragment has been detached; in that case the button and
        // toasts are left alone.
        if (!isAdded())
            return;

        // Restores the label and the listener that submitRegistration removed while the request
        // was in flight, so the user can try again after a failure.
        submitButton.setText(getString(R.string.register));
        submitButton.setOnClickListener(RegisterFragment.this);

        if (response.success) {
            String mobile = mobileText.getText().toString();

            // The mobile number is read back from the field, not from the sent parameters, and
            // passed on for activation.
            activity.showMobileActivation(mobile);
        } else {

            // Only the first server message is shown; an empty message list gives no feedback
            // beyond the restored button.
            if (response.messages.size() > 0)
                UiHelper.showToast(context, response.messages.get(0));
        }
    }

    /**
     * Send a request to api and submit register form
     */
    private void submitRegistration() {
        // If validation fails, the method returns before anything is sent, and the button keeps
        // its label and listener.
        if (!validateForm())
            return;

        String name = nameText.getText().toString();
        String username = usernameText.getText().toString();
        String mobile = mobileText.getText().toString();
        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();
        String passwordConfirm = passwordConfirmText.getText().toString();
        boolean isPartner = partnerCheckBox.isChecked();

        ContentValues params = new ContentValues();
        params.put("name", name);
        params.put("username", username);
        params.put("password", password);
        params.put("email", email);
        params.put("mobile", mobile);
        // The fixed inputs go under named keys, and partner mode is sent as 1 or 0. The password
        // confirmation is read above but compared only in validateForm.
        params.put("is_partner", isPartner ? 1 : 0);

        // Each dynamic value is read from the view whose id equals its rule code and sent with the
        // code as its key; for example, the address (code 10) goes under "10". Codes 1 and 2 have
        // no dynamic view, because email and mobile are already sent under named keys.
        for (Requirement field : fields) {

            if (field.code == 3) {
                String phone = ((PersianText) rootView.findViewById(3)).getText().toString();

                params.put(String.valueOf(field.code), phone);
            }

            if (field.code == 4) {
                String office = ((PersianText) rootView.findViewById(4)).getText().toString();

                params.put(String.valueOf(field.code), office);
            }

            if (field.code == 5) {
                String postalCode = ((PersianText) rootView.findViewById(5)).getText().toString();

                params.put(String.valueOf(field.code), postalCode);
            }

            // Id 7 belongs to the city spinner, so the selected city's id is sent under "7". When
            // no item is selected, the key is left out.
            if (field.code == 7) {

                try {
                    Spinner spinner = (Spinner) rootView.findViewById(7);
                    SimpleItem state = (SimpleItem) spinner.getSelectedItem();

                    if (state != null)
                        params.put(String.valueOf(field.code), state.id);

                } catch (Exception es) {
                    // Any exception while reading a spinner aborts the whole submission after a
                    // generic failure toast. No request is sent, and the button stays usable.
                    UiHelper.showToast(context, getString(R.string.error_register_failed));
                    return;
                }

            }

            if (field.code == 6) {
                try {
                    Spinner spinner = (Spinner) rootView.findViewById(6);
                    SimpleItem gender = (SimpleItem) spinner.getSelectedItem();

                    // Unlike code 7, a null selection here throws inside the try and aborts. An
                    // untouched gender spinner sends the title item's id, 1.
                    params.put(String.valueOf(field.code), gender.id);

                } catch (Exception es) {
                    UiHelper.showToast(context, getString(R.string.error_register_failed));
                    return;
                }

            }

            if (field.code == 8) {
                String birthday = ((PersianText) rootView.findViewById(8)).getText().toString();

                params.put(String.valueOf(field.code), birthday);
            }

            if (field.code == 9) {
                try {
                    Spinner spinner = (Spinner) rootView.findViewById(9);
                    SimpleItem occupation = (SimpleItem) spinner.getSelectedItem();

                    // The occupation spinner has no adapter until the categories reply, so an
                    // early null selection lands in the catch and aborts. The title item sends id
                    // 0.
                    params.put(String.valueOf(field.code), occupation.id);

                } catch (Exception es) {
                    UiHelper.showToast(context, getString(R.string.error_register_failed));
                    return;
                }

            }

            if (field.code == 10) {
                String address = ((PersianText) rootView.findViewById(10)).getText().toString();

                params.put(String.valueOf(field.code), address);
            }

            if (field.code == 11) {
                String nationalCode = ((PersianText) rootView.findViewById(11)).getText().toString();

                params.put(String.valueOf(field.code), nationalCode);
            }

            if (field.code == 12) {
                String tel2 = ((PersianText) rootView.findViewById(12)).getText().toString();

                params.put(String.valueOf(field.code), tel2);
            }

            if (field.code == 13) {
                String tel3 = ((PersianText) rootView.findViewById(13)).getText().toString();

                params.put(String.valueOf(field.code), tel3);
            }

            if (field.code == 14) {
                String acquainting = ((PersianText) rootView.findViewById(14)).getText().toString();

                params.put(String.valueOf(field.code), acquainting);
            }

            if (field.code == 15) {
                String reagent = ((PersianText) rootView.findViewById(15)).getText().toString();

                params.put(String.valueOf(field.code), reagent);
            }


        }

        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // Every reply to the registration post, success or failure, goes through
                // onRegisterResponse.
                onRegisterResponse(response);
            }


            @Override
            public void onResult(String result) {

            }
        };
        // Sends the collected values. The button change below runs right after the request is
        // handed off, before any reply.
        User.postWithValues(params, context, uploadCallback);

        // Until a reply arrives, the button shows the sending label and has no listener, so
        // repeated taps cannot post the form twice.
        submitButton.setText(getString(R.string.in_sending));
        submitButton.setOnClickListener(null);
    }

    /**
     * Validate and check email field to see if is empty or malformed and check if it is registered before
     */
    private void validateEmailField() {
        // An empty email is valid unless it is required for the current partner mode. A non-empty
        // email must match Patterns.EMAIL_ADDRESS and then pass the server check. A non-empty email
        // becomes valid only on a success response; a malformed address shows a toast and clears
        // emailValid.
        String email = emailText.getText().toString();
        boolean isPartner = partnerCheckBox.isChecked();

        if (!email.equalsIgnoreCase("")) {
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                checkEmailAvailable(email);
            } else {
                emailValid = false;
                UiHelper.showToast(context, getString(R.string.error_email_malformed));
            }
        } else {

            if ((!isPartner && emailRequiredByUser) || (isPartner && emailRequiredByPartner)) {
                emailValid = false;
            } else {
                emailValid = true;
            }
        }
    }


    /**
     * Validate and check mobile field to see if is empty or malformed and check if it is registered before
     */
    private void validateMobileField() {
        // There are four outcomes. An empty field clears mobileValid silently. A length other than
        // 11 gets the length toast. Eleven characters with any non-digit get the malformed toast.
        // Eleven digits go to the server check, which alone can set mobileValid true. For example,
        // "1234567890" has 10 characters and gets the length toast.
        String mobile = mobileText.getText().toString();

        if (!mobile.equalsIgnoreCase("")) {


            if (mobile.length() == 11) {
                // The pattern accepts only ASCII 0 to 9, so digits typed in another script count
                // as malformed.
                Pattern ps = Pattern.compile("^[0-9]+$");
                Matcher ms = ps.matcher(mobile);
                boolean bs = ms.matches();

                if (bs) {
                    checkMobileAvailable(mobile);
                } else {
                    mobileValid = false;
                    UiHelper.showToast(context, getString(R.string.error_mobile_malformed));
                }
            } else {
                mobileValid = false;
                UiHelper.showToast(context, getString(R.string.error_mobile_min_is_11));
            }


        } else {
            mobileValid = false;
        }


    }

    /**
     * Validate and check username field to see if is empty or malformed and check if it is registered before
     */
    private void validateUsernameField() {
        // An empty name does nothing here; validateForm catches it through usernameValid and its
        // empty check. Only ASCII letters and digits reach the server check, so "user_1" fails on
        // the underscore.
        String username = usernameText.getText().toString();

        if (!username.equalsIgnoreCase("")) {
            Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
            Matcher ms = ps.matcher(username);
            boolean bs = ms.matches();

            if (bs) {
                checkUsernameAvailable(username);
            } else {
                // A malformed name only gets a toast; usernameValid and usernameTaken keep the
                // values earlier replies gave them.
                UiHelper.showToast(context, getString(R.string.error_username_english_and_number));
            }
        }
    }

    /**
     * Validate form
     *
     * @return Is valid form or not
     */
    private boolean validateForm() {

        // The checks run in two stages. Each flag check below returns at once with a single toast.
        // The content checks after them keep going, so one tap can produce several toasts.
        if (fields == null) {
            UiHelper.showToast(context,
                    getString(R.string.error_no_register_filed));

            return false;
        }

        // usernameTaken is tested before usernameValid, so a name the server rejected shows the
        // used-before message even if an earlier name had passed.
        if (usernameTaken) {
            UiHelper.showToast(context,
                    getString(R.string.error_username_used_before));

            return false;
        }

        // usernameValid becomes true only through a success reply in checkUsernameAvailable, so a
        // name whose check has not been answered fails here.
        if (!usernameValid) {
            UiHelper.showToast(context,
                    getString(R.string.error_username_invalid));

            return false;
        }

        // Running validateEmailField again updates emailValid at once for an empty or malformed
        // email. A well-formed one starts a server check that answers after this method returns,
        // so the flag read here still holds the result of earlier checks.
        validateEmailField();
        if (!emailValid) {
            UiHelper.showToast(context,
                    getString(R.string.error_email_invalid));

            return false;
        }

        // As with email, a mobile check started here answers later. mobileValid reflects earlier
        // responses, except that an empty or malformed field sets it false at once.
        validateMobileField();
        if (!mobileValid) {
            UiHelper.showToast(context,
                    getString(R.string.error_mobile_invalid));

            return false;
        }

        // Set by the national code focus listener. It stays true when the rules contain no
        // national code row.
        if (!nationalCodeValid) {
            UiHelper.showToast(context,
                    getString(R.string.error_national_code_invalid));

            return false;
        }

        // passwordValid comes only from the password focus listener. This method does not recheck
        // the length itself.
        if (!passwordValid) {
            UiHelper.showToast(context,
                    getString(R.string.error_password_invalid));

            return false;
        }

        // lawAccepted is false only while a law row exists and its box is unticked.
        if (!lawAccepted) {
            UiHelper.showToast(context,
                    getString(R.string.error_no_law_checked));

            return false;
        }


        String name = nameText.getText().toString();
        String username = usernameText.getText().toString();
        String mobile = mobileText.getText().toString();
        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();
        String passwordConfirm = passwordConfirmText.getText().toString();
        boolean isPartner = partnerCheckBox.isChecked();
        // From here on, each failed check sets result false and continues, so every missing value
        // is reported.
        boolean result = true;

        if (name.equalsIgnoreCase("")) {
            UiHelper.showToast(context,
                    getString(R.string.error_no_name));

            result = false;
        }

        if (username.equalsIgnoreCase("")) {
            UiHelper.showToast(context,
                    getString(R.string.error_no_username));

            result = false;
        }


        if (password.equalsIgnoreCase("")) {

            UiHelper.showToast(context,
                    getString(R.string.error_no_password));

            result = false;
        }

        // The comparison is case-sensitive, unlike the empty checks around it, so "Pass" and
        // "pass" do not match.
        if (!passwordConfirm.equals(password)) {

            UiHelper.showToast(context,
                    getString(R.string.error_no_password_confirm));

            result = false;
        }


        // At least one contact is demanded even when neither rule marks it as required.
        if (email.equalsIgnoreCase("") && mobile.equalsIgnoreCase("")) {

            UiHelper.showToast(context,
                    getString(R.string.error_no_email_or_mobile_require));

            result = false;
        }

        // For each rule, the required flag that matches the current partner mode decides whether
        // an empty value fails. For example, required true with requiredByPartner false makes the
        // field mandatory only while the partner box is unticked.
        for (Requirement field : fields) {
            if (field.code == 1) {

                if (((!isPartner && field.required) || (isPartner && field.requiredByPartner)) && email.equalsIgnoreCase("")) {
                    UiHelper.showToast(context,
                            getString(R.string.error_no_email));

                    result = false;
                }
            }


            if (field.code == 2) {

                if (((!isPartner && field.required) || (isPartner && field.requiredByPartner)) && mobile.equalsIgnoreCase("")) {
                    UiHelper.showToast(context,
                            getString(R.string.error_no_mobile));

                    result = false;
                }

            }

            if (field.code == 3) {
                String phone = ((PersianText) rootView.findViewById(3)).getText().toString();

                if (((!isPartner && field.required) || (isPartner && field.requiredByPartner)) && phone.equalsIgnoreCase("")) {
                    UiHelper.showToast(context,
                            getString(R.string.error_no_phone));

                    result = false;
                }

            }

            if (field.code == 4) {
                String office = ((PersianText) rootView.findViewById(4)).getText().toString();

                if (((!isPartner && field.required) || (isPartner && field.requiredByPartner)) && office.equalsIgnoreCase("")) {
                    UiHelper.showToast(context,
                            getString(R.string.error_no_office));

                    result = false;
                }

            }

            if (field.code == 5) {
                String postalCode = ((PersianText) rootView.findViewById(5)).getText().toString();

                if (((!isPartner && field.required) || (isPartner && field.requiredByPartner)) && postalCode.equalsIgnoreCase("")) {
                    UiHelper.showToast(context,
                            getString(R.string.error_no_postal_code));

                    result = false;
                }

            }

            if (field.code == 6) {

                // The gender spinner always holds its three items, so a selection exists. Id 1 is
                // the title item and counts as no choice.
                Spinner spinner = (Spinner) rootView.findViewById(6);
                SimpleItem gender = (SimpleItem) spinner.getSelectedItem();

                if (((!isPartner && field.required) || (isPartner && field.requiredByPartner)) && gender.id == 1) {
                    UiHelper.showToast(context,
                            getString(R.string.error_no_gender));

                    result = false;
                }


            }

            if (field.code == 7) {

                try {
                    Spinner spinner = (Spinner) rootView.findViewById(7);
                    SimpleItem city = (SimpleItem) spinner.getSelectedItem();

                    // A city is demanded when the rule requires it or when the address has text. A
                    // selection with id 0 counts as none.
                    if (
                            ((!isPartner && field.required) || (isPartner && field.requiredByPartner) || addressFilled)
                                    && city.id == 0
                            ) {
                        UiHelper.showToast(context,
                                getString(R.string.error_no_city));

                        result = false;
                    }

                } catch (Exception es) {
                    // Any exception, such as one caused by an empty city list where nothing is
                    // selected, is reported as a missing city whether or not the rule requires
                    // one.
                    UiHelper.showToast(context,
                            getString(R.string.error_no_city));

                    result = false;
                }

            }

            if (field.code == 8) {
                String birthday = ((PersianText) rootView.findViewById(8)).getText().toString();

                if (((!isPartner && field.required) || (isPartner && field.requiredByPartner)) && birthday.equalsIgnoreCase("")) {
                    UiHelper.showToast(context,
                            getString(R.string.error_no_birthday));

                    result = false;
                }

            }

            if (field.code == 9) {

                try {
                    Spinner spinner = (Spinner) rootView.findViewById(9);
                    SimpleItem occupation = (SimpleItem) spinner.getSelectedItem();
                    // Id 0 is the title item that the categories reply places first.
                    if (((!isPartner && field.required) || (isPartner && field.requiredByPartner)) && occupation.id == 0) {
                        UiHelper.showToast(context,
                                getString(R.string.error_no_occupation));

                        result = false;
                    }

                } catch (Exception es) {
                    // Before the categories reply the spinner has no adapter and so no selection.
                    // Reading the id then throws, and this catch reports it as a missing
                    // occupation.
                    UiHelper.showToast(context,
                            getString(R.string.error_no_occupation));

                    result = false;
                }

            }

            if (field.code == 10) {
                String address = ((PersianText) rootView.findViewById(10)).getText().toString();

                // The address becomes required when the rule says so or when the city spinner
                // holds a selection with a non-zero id.
                if (((!isPartner && field.required) || (isPartner && field.requiredByPartner)
                        || stateSelected
                ) && address.equalsIgnoreCase("")) {
                    UiHelper.showToast(context,
                            getString(R.string.error_no_address));

                    result = false;
                }

            }

            if (field.code == 11) {
                String nationalCode = ((PersianText) rootView.findViewById(11)).getText().toString();

                if (((!isPartner && field.required) || (isPartner && field.requiredByPartner)) && nationalCode.equalsIgnoreCase("")) {
                    UiHelper.showToast(context,
                            getString(R.string.error_no_national_code));

                    result = false;
                }

            }

            if (field.code == 12) {
                String tel2 = ((PersianText) rootView.findViewById(12)).getText().toString();

                if (((!isPartner && field.required) || (isPartner && field.requiredByPartner)) && tel2.equalsIgnoreCase("")) {
                    UiHelper.showToast(context,
                            getString(R.string.error_no_tel_2));

                    result = false;
                }

            }

            if (field.code == 13) {
                String tel3 = ((PersianText) rootView.findViewById(13)).getText().toString();

                if (((!isPartner && field.required) || (isPartner && field.requiredByPartner)) && tel3.equalsIgnoreCase("")) {
                    UiHelper.showToast(context,
                            getString(R.string.error_no_tel_3));

                    result = false;
                }

            }

            if (field.code == 14) {
                String acquainting = ((PersianText) rootView.findViewById(14)).getText().toString();

                if (((!isPartner && field.required) || (isPartner && field.requiredByPartner)) && acquainting.equalsIgnoreCase("")) {
                    UiHelper.showToast(context,
                            getString(R.string.error_no_method_acquainting));

                    result = false;
                }

            }

            if (field.code == 15) {
                String reagent = ((PersianText) rootView.findViewById(15)).getText().toString();

                if (((!isPartner && field.required) || (isPartner && field.requiredByPartner)) && reagent.equalsIgnoreCase("")) {
                    UiHelper.showToast(context,
                            getString(R.string.error_no_reagent_code));

                    result = false;
                }

            }


        }


        // True only if every content check passed; the flag checks above have already returned
        // false on their own.
        return result;
    }


    /**
     * Check if entered email is usable or not by sending request to api
     *
     * @param email email to check for usable
     */
    private void checkEmailAvailable(final String email) {
        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // A reply after detaching is dropped, so no toast uses a stale context.
                if (!isAdded())
                    return;

                if (response.success) {
                    // Only a success reply changes emailValid, setting it true; a failure reply
                    // shows the used-before toast.
                    emailValid = true;

                } else {

                    UiHelper.showToast(context,
                            getString(R.string.error_email_used_before));
                }
            }


            @Override
            public void onResult(String result) {

            }
        };
        // The check runs asynchronously, so callers see its effect on emailValid only after the
        // reply.
        User.checkEmail(email, context, uploadCallback);
    }

    /**
     * Check if entered mobile is usable or not by sending request to api
     *
     * @param mobile mobile to check for usable
     */
    private void checkMobileAvailable(final String mobile) {
        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (!isAdded())
                    return;

                if (response.success) {
                    // Only a success reply changes mobileValid, setting it true.
                    mobileValid = true;
                } else {
                    UiHelper.showToast(context,
                            getString(R.string.error_mobile_used_before));
                }
            }


            @Override
            public void onResult(String result) {

            }
        };
        // The mobile is passed to User.sendMobileCode, and that call's success reply is what marks
        // the number valid here.
        User.sendMobileCode(mobile, context, uploadCallback);
    }

    /**
     * Check if entered username is usable or not by sending request to api
     *
     * @param username username to check for usable
     */
    private void checkUsernameAvailable(final String username) {
        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (!isAdded())
                    return;

                // A success clears usernameTaken, which stops the per-edit rechecks, and marks the
                // name valid. A failure sets usernameTaken, which turns those rechecks on.
                if (response.success) {
                    usernameValid = true;
                    usernameTaken = false;
                } else {
                    usernameTaken = true;
                    UiHelper.showToast(context,
                            getString(R.string.error_username_used_before));
                }
            }


            @Override
            public void onResult(String result) {

            }
        };
        User.checkUsername(username, context, uploadCallback);
    }

    /**
     * Load states or cities for selected region ( state )
     *
     * @param parentId parent id of selected region
     */
    private void loadStates(int parentId) {
        // Each call takes the next number before fetching, and a reply whose number is no longer
        // the latest is dropped. For example, choosing region A takes 1 and then choosing B takes
        // 2; if A's reply arrives last, its 1 differs from 2, so B's list stays.
        final int requestNumber = ++statesRequestCount;
        // Region id 0 is the title item. The city list is emptied and stateSelected cleared at
        // once, yet a fetch for parent 0 still goes out and its reply is handled like any other.
        if (parentId == 0) {
            SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, new ArrayList<SimpleItem>());
            citySpinner.setAdapter(adapter);

            stateSelected = false;
        }

        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // The number check and the attach check share one return: a stale or detached
                // reply leaves the city spinner untouched.
                if (!isAdded() || requestNumber != statesRequestCount)
                    return;

                if (response.success) {
                    // The city list gets no title item. The spinner selects the first city by
                    // default, and stateSelected follows the id of whichever city is selected.
                    List<State> states = (List<State>) response.result;
                    List<SimpleItem> stateItems = new ArrayList<>();

                    for (State state : states) {
                        SimpleItem item = new SimpleItem();
                        item.id = state.id;
                        item.name = state.name;

                        stateItems.add(item);
                    }

                    SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, stateItems);

                    citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            SimpleItem selectedItem = (SimpleItem) adapterView.getSelectedItem();
                            // Selecting a city with a non-zero id makes the address required in
                            // validateForm.
                            stateSelected = selectedItem.id != 0;

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    citySpinner.setAdapter(adapter);

                } else {
                    // On failure the city spinner keeps its current list.
                    if (response.messages.size() > 0) {
                        String message = response.messages.get(0);
                    }
                }
            }


            @Override
            public void onResult(String result) {

            }
        };


        // The fetch is asynchronous; the request number taken above is what matches its reply to
        // this call.
        State.fetchStates(parentId, context, uploadCallback);
    }

    /**
     * Build form fields
     *
     * @param firstTime if is first time this function called or not!
     */
    private void buildFormFields(boolean firstTime) {
        // Both callers need the rules and an attached fragment. The partner toggle can fire before
        // the rules arrive, and the rules reply can arrive after the fragment leaves.
        if (fields == null)
            return;

        if (!isAdded())
            return;

        LinearLayout.LayoutParams layoutParams;

        // The partner box picks which required flag applies to every title built below.
        boolean isPartner = partnerCheckBox.isChecked();
        // The margin of 5dp and the padding of 7dp are converted to pixels once and shared by
        // every created view.
        final int margin = (int) UiHelper.dpToPx(context, 5.0F);
        int padding = (int) UiHelper.dpToPx(context, 7.0F);


        // Every title follows one recipe: the label, then " - " and the description when it is not
        // empty, then a space and the require string when the flag for the current mode is set.
        // For example, a description of "work" with the flag set gives the label, " - work", a
        // space and the require string.
        for (Requirement field : fields) {
            // Email and mobile use the fixed inputs, so only their hints change and nothing is
            // created for them.
            if (field.code == 1) {
                //email

                String title = getString(R.string.email);
                if (!field.description.equalsIgnoreCase(""))
                    title = String.format("%s - %s", title, field.description);

                if (isPartner) {
                    if (field.requiredByPartner) {
                        title += String.format(" %s", getString(R.string.require));

                        // Marking the requirement here is what makes an empty email fail
                        // validateEmailField. Clearing emailValid makes an untouched field fail
                        // too.
                        emailValid = false;
                        emailRequiredByPartner = true;
                    }
                } else {

                    if (field.required) {
                        title += String.format(" %s", getString(R.string.require));

                        emailValid = false;
                        emailRequiredByUser = true;
                    }
                }

                emailText.setHint(title);
            }

            if (field.code == 2) {
                //mobile

                String title = getString(R.string.mobile);
                if (!field.description.equalsIgnoreCase(""))
                    title = String.format("%s - %s", title, field.description);

                // The mobile hint always carries the require string, whatever the rule's flags
                // say. This matches validateMobileField, which treats an empty mobile as invalid.
                title += String.format(" %s", getString(R.string.require));

                mobileText.setHint(title);
            }

            if (field.code == 3) {
                //Phone


                String title = getString(R.string.phone);
                if (!field.description.equalsIgnoreCase(""))
                    title = String.format("%s - %s", title, field.description);

                if (isPartner) {
                    if (field.requiredByPartner) {
                        title += String.format(" %s", getString(R.string.require));
                    }
                } else {

                    if (field.required) {
                        title += String.format(" %s", getString(R.string.require));
                    }
                }

                // The first build creates the view with an id equal to its code, so later
                // rebuilds, validation and submission can find it. Later builds only update its
                // hint.
                if (firstTime) {
                    PersianText phone = new PersianText(context);
                    phone.setId(field.code);
                    phone.setHint(title);
                    phone.setInputType(InputType.TYPE_CLASS_PHONE);
                    phone.setTextSize(12);
                    phone.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    phone.setPadding(padding, padding, padding, padding);
                    phone.setBackgroundResource(R.drawable.background_border_gray);
                    containerLayout.addView(phone, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The view was added with width and height, so it already carries
                    // LinearLayout.LayoutParams. These are fetched to set 5dp margins on all
                    // sides.
                    layoutParams = (LinearLayout.LayoutParams) phone.getLayoutParams();
                    layoutParams.rightMargin = margin;
                    layoutParams.topMargin = margin;
                    layoutParams.leftMargin = margin;
                    layoutParams.bottomMargin = margin;
                    phone.setLayoutParams(layoutParams);
                } else {
                    // A missing view is skipped, so a rebuild never fails on a code whose view was
                    // not created.
                    PersianText phone = (PersianText) rootView.findViewById(field.code);
                    if (phone != null) {
                        phone.setHint(title);
                    }
                }
            }

            if (field.code == 4) {
                //Office


                String title = getString(R.string.office);
                if (!field.description.equalsIgnoreCase(""))
                    title = String.format("%s - %s", title, field.description);

                if (isPartner) {
                    if (field.requiredByPartner) {
                        title += " " + getString(R.string.require);
                    }
                } else {

                    if (field.required) {
                        title += " " + getString(R.string.require);
                    }
                }

                if (firstTime) {
                    PersianText office = new PersianText(context);
                    office.setId(field.code);
                    office.setHint(title);
                    // Office takes free text, while postal code below takes digits through
                    // TYPE_CLASS_NUMBER.
                    office.setInputType(InputType.TYPE_CLASS_TEXT);
                    office.setTextSize(12);
                    office.setPadding(padding, padding, padding, padding);
                    office.setBackgroundResource(R.drawable.background_border_gray);
                    containerLayout.addView(office, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams = (LinearLayout.LayoutParams) office.getLayoutParams();
                    layoutParams.rightMargin = margin;
                    layoutParams.topMargin = margin;
                    layoutParams.leftMargin = margin;
                    layoutParams.bottomMargin = margin;
                    office.setLayoutParams(layoutParams);
                } else {
                    PersianText officeText = (PersianText) rootView.findViewById(field.code);
                    if (officeText != null) {
                        officeText.setHint(title);
                    }
                }
            }

            if (field.code == 5) {
                //postal code


                String title = getString(R.string.postal_code);

                if (!field.description.equalsIgnoreCase(""))
                    title = String.format("%s - %s", title, field.description);

                if (isPartner) {
                    if (field.requiredByPartner) {
                        title += " " + getString(R.string.require);
                    }
                } else {

                    if (field.required) {
                        title += " " + getString(R.string.require);
                    }
                }

                if (firstTime) {
                    PersianText postalCode = new PersianText(context);
                    postalCode.setId(field.code);
                    postalCode.setHint(title);
                    // Number input limits the keyboard but not the content. validateForm checks
                    // only that the value is present.
                    postalCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    postalCode.setTextSize(12);
                    postalCode.setPadding(padding, padding, padding, padding);
                    postalCode.setBackgroundResource(R.drawable.background_border_gray);
                    containerLayout.addView(postalCode, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams = (LinearLayout.LayoutParams) postalCode.getLayoutParams();
                    layoutParams.rightMargin = margin;
                    layoutParams.topMargin = margin;
                    layoutParams.leftMargin = margin;
                    layoutParams.bottomMargin = margin;
                    postalCode.setLayoutParams(layoutParams);
                } else {
                    PersianText postalCodeText = (PersianText) rootView.findViewById(field.code);
                    if (postalCodeText != null) {
                        postalCodeText.setHint(title);
                    }
                }
            }

            if (field.code == 6) {
                //gender


                List<SimpleItem> genders = new ArrayList<>();
                // Id 1 marks the title item, which validateForm treats as no gender chosen; 2 and
                // 3 are the real choices. The title sits in the list as the first item.
                SimpleItem genderSelect = new SimpleItem();
                genderSelect.id = 1;
                String title = getString(R.string.gender);
                if (!field.description.equalsIgnoreCase(""))
                    title = String.format("%s - %s", title, field.description);

                if (isPartner) {
                    if (field.requiredByPartner) {
                        title += " " + getString(R.string.require);
                    }
                } else {

                    if (field.required) {
                        title += " " + getString(R.string.require);
                    }
                }

                genderSelect.name = title;

                SimpleItem genderMale = new SimpleItem();
                genderMale.id = 2;
                genderMale.name = getString(R.string.male);

                SimpleItem genderFemale = new SimpleItem();
                genderFemale.id = 3;
                genderFemale.name = getString(R.string.female);

                genders.add(genderSelect);
                genders.add(genderMale);
                genders.add(genderFemale);

                SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, genders);


                // The adapter built above is used for both paths: set on the new spinner, or
                // swapped into the existing one below.
                if (firstTime) {
                    Spinner gender = new Spinner(context);
                    gender.setId(field.code);
                    gender.setBackgroundResource(R.drawable.background_border_gray);
                    gender.setPadding(padding, padding, padding, padding);
                    gender.setAdapter(adapter);

                    containerLayout.addView(gender, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams = (LinearLayout.LayoutParams) gender.getLayoutParams();
                    layoutParams.rightMargin = margin;
                    layoutParams.topMargin = margin;
                    layoutParams.leftMargin = margin;
                    layoutParams.bottomMargin = margin;
                    gender.setLayoutParams(layoutParams);
                } else {
                    // A fresh adapter replaces the old one so the first item shows the new title,
                    // and the chosen gender is selected again.
                    Spinner genderSpinner = (Spinner) rootView.findViewById(field.code);
                    if (genderSpinner != null) {
                        int selected = genderSpinner.getSelectedItemPosition();
                        genderSpinner.setAdapter(adapter);
                        genderSpinner.setSelection(selected);
                    }
                }
            }

            if (field.code == 7) {
                //State (استان)
                String title = getString(R.string.select_city_state);

                if (!field.description.equalsIgnoreCase(""))
                    title = String.format("%s - %s", title, field.description);

                if (isPartner) {
                    if (field.requiredByPartner) {
                        title += " " + getString(R.string.require);
                    }
                } else {

                    if (field.required) {
                        title += " " + getString(R.string.require);
                    }
                }

                // Builds a label above a row of two spinners: the region spinner, whose choice
                // drives loadStates, and citySpinner with id 7. The region spinner has no id, so
                // only the label and the city spinner can be found again.
                if (firstTime) {
                    final Spinner stateSpinner = new Spinner(context);
                    stateSpinner.setPadding(padding, padding, padding, padding);
                    stateSpinner.setBackgroundResource(R.drawable.background_border_gray);

                    LinearLayout linearLayout = new LinearLayout(context);
                    // weightSum 2 with weight 1 for each spinner splits the row evenly. The width
                    // of 0 passed to addView lets the weights set the width.
                    linearLayout.setWeightSum(2);

                    citySpinner = new Spinner(context);
                    citySpinner.setAdapter(new SpinnerItemAdapter(getContext(), new ArrayList<SimpleItem>()));
                    citySpinner.setPadding(padding, padding, padding, padding);
                    citySpinner.setBackgroundResource(R.drawable.background_border_gray);
                    citySpinner.setId(7);


                    linearLayout.addView(citySpinner, 0, LinearLayout.LayoutParams.WRAP_CONTENT);


                    linearLayout.addView(stateSpinner, 0, LinearLayout.LayoutParams.WRAP_CONTENT);


                    LinearLayout.LayoutParams layoutParamsState = (LinearLayout.LayoutParams) stateSpinner.getLayoutParams();
                    layoutParamsState.rightMargin = margin;
                    layoutParamsState.topMargin = margin;
                    layoutParamsState.leftMargin = margin;
                    layoutParamsState.bottomMargin = margin;
                    layoutParamsState.weight = 1;

                    LinearLayout.LayoutParams layoutParamsCity = (LinearLayout.LayoutParams) citySpinner.getLayoutParams();
                    layoutParamsCity.rightMargin = margin;
                    layoutParamsCity.topMargin = margin;
                    layoutParamsCity.leftMargin = margin;
                    layoutParamsCity.bottomMargin = margin;
                    layoutParamsCity.weight = 1;

                    stateSpinner.setLayoutParams(layoutParamsState);
                    citySpinner.setLayoutParams(layoutParamsCity);


                    //container
                    LinearLayout ll = new LinearLayout(context);
                    ll.setOrientation(LinearLayout.VERTICAL);

                    PersianTextView textView = new PersianTextView(context);
                    textView.setText(title);
                    textView.setGravity(Gravity.RIGHT);
                    // The label id is 58789 plus the code, so a rebuild can find and retitle it;
                    // the code alone is already taken by citySpinner.
                    textView.setId(58789 + field.code);
                    ll.addView(textView);
                    LinearLayout.LayoutParams layoutParamsLabel = (LinearLayout.LayoutParams) textView.getLayoutParams();
                    layoutParamsLabel.gravity = Gravity.RIGHT;
                    layoutParamsLabel.rightMargin = margin;
                    layoutParamsLabel.topMargin = margin;
                    layoutParamsLabel.leftMargin = margin;
                    layoutParamsLabel.bottomMargin = margin;

                    textView.setLayoutParams(layoutParamsLabel);

                    ll.addView(linearLayout);


                    containerLayout.addView(ll, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                    //load regions
                    UploadCallback uploadCallback = new UploadCallback() {
                        @Override
                        public void onResult(ApiResponse response) {
                            // A reply after detaching is dropped before getString or the spinner
                            // is used.
                            if (!isAdded())
                                return;

                            if (response.success) {
                                List<Region> regions = (List<Region>) response.result;
                                List<SimpleItem> regionItems = new ArrayList<>();
                                SimpleItem selectItem = new SimpleItem();

                                // Region id 0 is the title item. Selecting it clears the city list
                                // through loadStates(0).
                                selectItem.id = 0;

                                selectItem.name = getString(R.string.state);
                                regionItems.add(selectItem);

                                for (Region region : regions) {
                                    SimpleItem item = new SimpleItem();
                                    item.id = region.id;
                                    item.name = region.name;

                                    regionItems.add(item);
                                }

                                final SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, regionItems);

                                stateSpinner.setAdapter(adapter);
                                // Every selection, including the title item, calls loadStates with
                                // the region id, so the city list follows the region.
                                stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        SimpleItem item = (SimpleItem) adapter.getItem(position);

                                        loadStates(item.id);
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });


                            } else {
                                if (response.messages.size() > 0) {
                                    String message = response.messages.get(0);
                                    UiHelper.showToast(context, message);
                                }
                            }
                        }


                        @Override
                        public void onResult(String result) {

                        }
                    };
                    // Regions are fetched once, on the first build only. A rebuild retitles the
                    // label and keeps the loaded lists.
                    Region.fetchAll(context, uploadCallback);
                } else {
                    PersianTextView textView = (PersianTextView) rootView.findViewById(58789 + field.code);
                    if (textView != null) {
                        textView.setText(title);
                    }
                }
            }

            if (field.code == 8) {
                //Birthday

                String title = getString(R.string.birthday);
                if (!field.description.equalsIgnoreCase(""))
                    title = String.format("%s - %s", title, field.description);

                if (isPartner) {
                    if (field.requiredByPartner) {
                        title += " " + getString(R.string.require);
                    }
                } else {

                    if (field.required) {
                        title += " " + getString(R.string.require);
                    }
                }

                if (firstTime) {
                    // The date text is disabled, so only the picker button can fill it. Its
                    // TextInputLayout gets id code + 9999, so a rebuild can retitle both.
                    final TextInputLayout birthday = new TextInputLayout(context);
                    final PersianText birthdayText = new PersianText(context);
                    birthdayText.setId(field.code);
                    birthday.setId(field.code + 9999);
                    birthdayText.setHint(title);

                    LinearLayout linearLayout = new LinearLayout(context);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setWeightSum(10);


                    birthdayText.setEnabled(false);
                    birthdayText.setTextSize(12);
                    birthdayText.setPadding(padding, padding, padding, padding);
                    birthday.addView(birthdayText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    PersianButton selectDate = new PersianButton(context);
                    selectDate.setText(getString(R.string.select_date));
                    selectDate.setTextColor(ContextCompat.getColor(context, R.color.white));
                    selectDate.setBackgroundResource(R.drawable.file_option_background);
                    selectDate.setTextSize(12);
                    selectDate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The picker opens on today's Persian date, and setMaxDate with a
                            // fresh calendar stops dates later than today.
                            com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar initDate = new com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar();

                            com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog datePickerDialog = com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog.newInstance(new com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                    // monthOfYear is zero-based, hence the + 1: year 1370, month
                                    // 0, day 5 is stored as "1370/1/5". No zero padding is added.
                                    birthdayText.setText(String.format("%s/%s/%s", year, monthOfYear + 1, dayOfMonth));
                                }
                            }, initDate.getPersianYear(),
                                    initDate.getPersianMonth(),
                                    initDate.getPersianDay()
                            );

                            datePickerDialog.setMaxDate(new com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar());
                            datePickerDialog.show(activity.getFragmentManager(), "DatePickerDialog");
                        }
                    });
                    // The button and the input both get width 0, with weights 2 and 8 out of a sum
                    // of 10, so the input takes four fifths of the row.
                    linearLayout.addView(selectDate, 0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linearLayout.addView(birthday, 0, LinearLayout.LayoutParams.WRAP_CONTENT);


                    containerLayout.addView(linearLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) birthday.getLayoutParams();
                    layoutParams1.rightMargin = margin;
                    layoutParams1.topMargin = margin;
                    layoutParams1.leftMargin = margin;
                    layoutParams1.bottomMargin = margin;
                    layoutParams1.weight = 8;

                    LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) selectDate.getLayoutParams();
                    layoutParams2.rightMargin = margin;
                    layoutParams2.topMargin = margin;
                    layoutParams2.leftMargin = margin;
                    layoutParams2.bottomMargin = margin;
                    layoutParams2.weight = 2;

                    birthday.setLayoutParams(layoutParams1);
                    selectDate.setLayoutParams(layoutParams2);
                } else {
                    PersianText birthdayText = (PersianText) rootView.findViewById(field.code);
                    if (birthdayText != null) {
                        birthdayText.setHint("");
                        birthdayText.setHint(title);
                    }
                    TextInputLayout birthdayContainer = (TextInputLayout) rootView.findViewById(field.code + 9999);
                    if (birthdayContainer != null) {
                        birthdayContainer.setHint("");
                        birthdayContainer.setHint(title);
                    }
                }
            }

            if (field.code == 9) {


                String title = getString(R.string.occupation);
                if (!field.description.equalsIgnoreCase(""))
                    title = String.format("%s - %s", title, field.description);

                if (isPartner) {
                    if (field.requiredByPartner) {
                        title += " " + getString(R.string.require);
                    }
                } else {

                    if (field.required) {
                        title += " " + getString(R.string.require);
                    }
                }

                if (firstTime) {
                    // The spinner is added empty. Its items arrive with the categories reply, and
                    // until then it has no adapter and no selection.
                    final Spinner occupation = new Spinner(context);
                    occupation.setPadding(padding, padding, padding, padding);
                    occupation.setBackgroundResource(R.drawable.background_border_gray);

                    occupation.setId(field.code);
                    containerLayout.addView(occupation, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams = (LinearLayout.LayoutParams) occupation.getLayoutParams();
                    layoutParams.rightMargin = margin;
                    layoutParams.topMargin = margin;
                    layoutParams.leftMargin = margin;
                    layoutParams.bottomMargin = margin;
                    occupation.setLayoutParams(layoutParams);

                    // The title is copied into a final local because the callback runs later and
                    // must name the first item with this build's title.
                    final String occupationTitle = title;
                    UploadCallback uploadCallback = new UploadCallback() {
                        @Override
                        public void onResult(ApiResponse response) {
                            // Items are filled only for a success reply while attached; any other
                            // reply shows its first message, if there is one.
                            if (response.success && isAdded()) {
                                List<Category4> occupations = (List<Category4>) response.result;
                                List<SimpleItem> occupationsItem = new ArrayList<SimpleItem>();

                                SimpleItem itemSelect = new SimpleItem();
                                // Id 0 marks the title item, which validateForm treats as no
                                // occupation chosen.
                                itemSelect.id = 0;
                                getString(R.string.occupation);
                                itemSelect.name = occupationTitle;

                                occupationsItem.add(itemSelect);
                                for (Category4 occupation : occupations) {
                                    SimpleItem item = new SimpleItem();
                                    item.id = occupation.id;
                                    item.name = occupation.name;

                                    occupationsItem.add(item);

                                }

                                final SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, occupationsItem);
                                occupation.setAdapter(adapter);


                            } else {
                                if (response.messages.size() > 0) {
                                    String message = response.messages.get(0);
                                    UiHelper.showToast(context, message);
                                }
                            }
                        }


                        @Override
                        public void onResult(String result) {

                        }
                    };
                    Category4.fetchCategories(context, uploadCallback);
                } else {
                    Spinner occupation = (Spinner) rootView.findViewById(field.code);
                    if (occupation != null) {
                        // The existing adapter is reused rather than rebuilt, so the categories
                        // loaded on the first build are kept. If the categories have not arrived
                        // yet, the adapter is null and nothing changes.
                        SpinnerItemAdapter adapter = (SpinnerItemAdapter) occupation.getAdapter();
                        if (adapter != null) {
                            List<SimpleItem> items = adapter.getItems();
                            if (items.size() > 0) {
                                // Only the first item holds the title, so only it is renamed.
                                // Setting the adapter again makes the spinner show the new name;
                                // the chosen occupation is selected again.
                                items.get(0).name = title;

                            }
                            int selected = occupation.getSelectedItemPosition();
                            occupation.setAdapter(adapter);
                            occupation.setSelection(selected);
                        }
                    }
                }
            }

            if (field.code == 10) {
                //Address


                String title = getString(R.string.address);
                if (!field.description.equalsIgnoreCase(""))
                    title = String.format("%s - %s", title, field.description);

                if (isPartner) {
                    if (field.requiredByPartner) {
                        title += " " + getString(R.string.require);
                    }
                } else {

                    if (field.required) {
                        title += " " + getString(R.string.require);
                    }
                }

                if (firstTime) {
                    final PersianText address = new PersianText(context);
                    address.setId(field.code);
                    address.setHint(title);
                    address.setInputType(InputType.TYPE_CLASS_TEXT);
                    address.setTextSize(12);
                    address.setPadding(padding, padding, padding, padding);
                    address.setBackgroundResource(R.drawable.background_border_gray);
                    // Keeps addressFilled in step with the text, so a city is required in
                    // validateForm whenever the address is not empty.
                    address.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            addressFilled = !editable.toString().equals("");
                        }
                    });
                    containerLayout.addView(address, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams = (LinearLayout.LayoutParams) address.getLayoutParams();
                    layoutParams.rightMargin = margin;
                    layoutParams.topMargin = margin;
                    layoutParams.leftMargin = margin;
                    layoutParams.bottomMargin = margin;
                    address.setLayoutParams(layoutParams);
                } else {
                    PersianText addressText = (PersianText) rootView.findViewById(field.code);
                    if (addressText != null) {
                        addressText.setHint(title);
                    }
                }
            }

            if (field.code == 11) {
                //national code

                String title = getString(R.string.national_code);
                if (!field.description.equalsIgnoreCase(""))
                    title = String.format("%s - %s", title, field.description);

                if (isPartner) {
                    if (field.requiredByPartner) {
                        title += " " + getString(R.string.require);
                    }
                } else {

                    if (field.required) {
                        title += " " + getString(R.string.require);
                    }
                }

                if (firstTime) {
                    final PersianText nationalCode = new PersianText(context);
                    nationalCode.setId(field.code);
                    nationalCode.setHint(title);
                    nationalCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    nationalCode.setTextSize(12);
                    nationalCode.setPadding(padding, padding, padding, padding);
                    nationalCode.setBackgroundResource(R.drawable.background_border_gray);
                    // nationalCodeValid changes only when this field loses focus, so validateForm
                    // sees the verdict from the last time focus left it.
                    nationalCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {

                            //focus lost
                            if (!hasFocus) {
                                String nationalCodeVal = nationalCode.getText().toString();

                                // Exactly 10 characters, all digits 0 to 9, sets nationalCodeValid
                                // true. Any other length shows the length toast, and 10 characters
                                // with a non-digit shows the malformed toast; both clear the flag,
                                // which an empty field sets.
                                nationalCodeValid = nationalCodeVal.equals("");
                                if (nationalCodeVal.length() == 10) {
                                    Pattern ps = Pattern.compile("^[0-9]+$");
                                    Matcher ms = ps.matcher(nationalCodeVal);
                                    boolean bs = ms.matches();

                                    if (bs) {
                                        nationalCodeValid = true;
                                    } else {
                                        UiHelper.showToast(context, getString(R.string.error_national_malformed));
                                    }
                                } else {
                                    UiHelper.showToast(context, getString(R.string.error_national_code_min_is_10));
                                }


                            }

                        }
                    });
                    containerLayout.addView(nationalCode, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams = (LinearLayout.LayoutParams) nationalCode.getLayoutParams();
                    layoutParams.rightMargin = margin;
                    layoutParams.topMargin = margin;
                    layoutParams.leftMargin = margin;
                    layoutParams.bottomMargin = margin;
                    nationalCode.setLayoutParams(layoutParams);
                } else {
                    PersianText nationalCode = (PersianText) rootView.findViewById(field.code);
                    if (nationalCode != null) {
                        nationalCode.setHint(title);
                    }
                }
            }

            if (field.code == 12) {
                //Tel 2


                String title = getString(R.string.tel_2);
                if (!field.description.equalsIgnoreCase(""))
                    title = String.format("%s - %s", title, field.description);

                if (isPartner) {
                    if (field.requiredByPartner) {
                        title += " " + getString(R.string.require);
                    }
                } else {

                    if (field.required) {
                        title += " " + getString(R.string.require);
                    }
                }

                if (firstTime) {
                    final PersianText tel2 = new PersianText(context);
                    tel2.setId(field.code);
                    tel2.setHint(title);
                    // Phone input type with right-aligned, vertically centred text, the same as
                    // the code 3 phone field.
                    tel2.setInputType(InputType.TYPE_CLASS_PHONE);
                    tel2.setTextSize(12);
                    tel2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    tel2.setPadding(padding, padding, padding, padding);
                    tel2.setBackgroundResource(R.drawable.background_border_gray);
                    containerLayout.addView(tel2, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams = (LinearLayout.LayoutParams) tel2.getLayoutParams();
                    layoutParams.rightMargin = margin;
                    layoutParams.topMargin = margin;
                    layoutParams.leftMargin = margin;
                    layoutParams.bottomMargin = margin;
                    tel2.setLayoutParams(layoutParams);
                } else {
                    PersianText tel2 = (PersianText) rootView.findViewById(field.code);
                    if (tel2 != null) {
                        tel2.setHint(title);
                    }
                }
            }

            if (field.code == 13) {
                //Tel 3

                String title = getString(R.string.tel_3);
                if (!field.description.equalsIgnoreCase(""))
                    title = String.format("%s - %s", title, field.description);

                if (isPartner) {
                    if (field.requiredByPartner) {
                        title += " " + getString(R.string.require);
                    }
                } else {

                    if (field.required) {
                        title += " " + getString(R.string.require);
                    }
                }

                if (firstTime) {
                    final PersianText tel3 = new PersianText(context);
                    tel3.setId(field.code);
                    tel3.setHint(title);
                    // Laid out like the code 3 and code 12 phones; only the label and id differ.
                    tel3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    tel3.setInputType(InputType.TYPE_CLASS_PHONE);
                    tel3.setTextSize(12);
                    tel3.setPadding(padding, padding, padding, padding);
                    tel3.setBackgroundResource(R.drawable.background_border_gray);
                    containerLayout.addView(tel3, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams = (LinearLayout.LayoutParams) tel3.getLayoutParams();
                    layoutParams.rightMargin = margin;
                    layoutParams.topMargin = margin;
                    layoutParams.leftMargin = margin;
                    layoutParams.bottomMargin = margin;
                    tel3.setLayoutParams(layoutParams);
                } else {
                    PersianText tel3 = (PersianText) rootView.findViewById(field.code);
                    if (tel3 != null) {
                        tel3.setHint(title);
                    }
                }
            }

            if (field.code == 14) {
                //method acquainting

                String title = getString(R.string.method_acquainting);
                if (!field.description.equalsIgnoreCase(""))
                    title = String.format("%s - %s", title, field.description);

                if (isPartner) {
                    if (field.requiredByPartner) {
                        title += " " + getString(R.string.require);
                    }
                } else {

                    if (field.required) {
                        title += " " + getString(R.string.require);
                    }
                }

                if (firstTime) {
                    final PersianText methodAcquainting = new PersianText(context);
                    methodAcquainting.setId(field.code);
                    methodAcquainting.setHint(title);
                    // Free text; validateForm checks only that a value is present when the current
                    // mode requires it.
                    methodAcquainting.setInputType(InputType.TYPE_CLASS_TEXT);
                    methodAcquainting.setTextSize(12);
                    methodAcquainting.setPadding(padding, padding, padding, padding);
                    methodAcquainting.setBackgroundResource(R.drawable.background_border_gray);
                    containerLayout.addView(methodAcquainting, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams = (LinearLayout.LayoutParams) methodAcquainting.getLayoutParams();
                    layoutParams.rightMargin = margin;
                    layoutParams.topMargin = margin;
                    layoutParams.leftMargin = margin;
                    layoutParams.bottomMargin = margin;
                    methodAcquainting.setLayoutParams(layoutParams);
                } else {
                    PersianText methodAcquainting = (PersianText) rootView.findViewById(field.code);
                    if (methodAcquainting != null) {
                        methodAcquainting.setHint(title);
                    }
                }
            }

            if (field.code == 15) {
                //reagent code

                String title = getString(R.string.reagent_code);
                if (!field.description.equalsIgnoreCase(""))
                    title = String.format("%s - %s", title, field.description);

                if (isPartner) {
                    if (field.requiredByPartner) {
                        title += " " + getString(R.string.require);
                    }
                } else {

                    if (field.required) {
                        title += " " + getString(R.string.require);
                    }
                }

                if (firstTime) {
                    final PersianText reagentCode = new PersianText(context);
                    reagentCode.setId(field.code);
                    reagentCode.setHint(title);
                    // Free text, sent under key "15" and checked only for presence.
                    reagentCode.setInputType(InputType.TYPE_CLASS_TEXT);
                    reagentCode.setTextSize(12);
                    reagentCode.setPadding(padding, padding, padding, padding);
                    reagentCode.setBackgroundResource(R.drawable.background_border_gray);
                    containerLayout.addView(reagentCode, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams = (LinearLayout.LayoutParams) reagentCode.getLayoutParams();
                    layoutParams.rightMargin = margin;
                    layoutParams.topMargin = margin;
                    layoutParams.leftMargin = margin;
                    layoutParams.bottomMargin = margin;
                    reagentCode.setLayoutParams(layoutParams);
                } else {
                    PersianText reagentCode = (PersianText) rootView.findViewById(field.code);
                    if (reagentCode != null) {
                        reagentCode.setHint(title);
                    }
                }
            }
        }


        // Without a stored company no law row is built, and lawAccepted keeps its value.
        final Company company = Company.loadCompany(context);
        if (company == null)
            return;


        String law = company.settingSiteLaw;
        // The law row is built only on the first build and only when settingSiteLaw has text.
        // Building it sets lawAccepted false until the box is ticked.
        if (law != null && !law.equalsIgnoreCase("") && firstTime) {
            lawAccepted = false;
            final RelativeLayout container = new RelativeLayout(context);
            final CheckBox lawCheckBox = new CheckBox(context);
            // Id 1000 lets the law text be placed LEFT_OF the box below.
            lawCheckBox.setId(1000);

            container.addView(lawCheckBox);
            lawCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs after the click has toggled the box, so lawAccepted
                    // mirrors the tick.
                    lawAccepted = lawCheckBox.isChecked() ? true : false;
                }
            });

            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) lawCheckBox.getLayoutParams();
            layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            // The box sits at the right edge, vertically centred, and the text is laid out to its
            // left.
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams1.bottomMargin = margin;
            layoutParams1.leftMargin = margin;
            layoutParams1.topMargin = margin;
            layoutParams1.rightMargin = margin;

            lawCheckBox.setLayoutParams(layoutParams1);

            PersianTextView lawText = new PersianTextView(context);
            // Id 1001 is the id onClick matches to open the law page.
            lawText.setId(1001);
            lawText.setText(getString(R.string.read_law));


            container.addView(lawText);


            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) lawText.getLayoutParams();
            layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layoutParams2.addRule(RelativeLayout.LEFT_OF, 1000);
            layoutParams2.bottomMargin = margin;
            layoutParams2.leftMargin = margin;
            layoutParams2.topMargin = margin;
            layoutParams2.rightMargin = margin;

            lawText.setLayoutParams(layoutParams2);
            // The fragment itself handles the tap, which reaches onClick.
            lawText.setOnClickListener(this);

            // The law row is the last child added, so it appears after every rule-driven view.
            containerLayout.addView(container, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

}

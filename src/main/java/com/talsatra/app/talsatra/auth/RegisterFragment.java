/*
 * Builds a registration form whose extra fields come from server-side rules, validates the input,
 * and posts it to the server. Once the view is created, the rules are fetched and buildFormFields
 * adds one widget per rule, with the rule's code as its view id. Toggling the partner checkbox
 * runs buildFormFields again in hint-only mode, because each rule has separate required flags for
 * partners and non-partners. Focus-loss listeners and server checks set the boolean validity
 * fields, which validateForm reads before submitRegistration sends the values. The parent fragment
 * receives the credentials and, after a successful reply, the mobile number.
 */
package com.talsatra.app.talsatra.auth;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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
import com.talsatra.app.talsatra.adapter.SpinnerItemAdapter;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Category4;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.Region;
import com.talsatra.app.talsatra.model.Requirement;
import com.talsatra.app.talsatra.model.SimpleItem;
import com.talsatra.app.talsatra.model.State;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.util.UiHelper;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Fragment that owns both the static fields from the layout and the rule-driven fields it creates
 * at runtime. It also acts as click listener for the submit button and for the law label, which
 * onClick tells apart by view id.
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Rules received from the server, or null until the first successful fetch. While this is
     * null, validateForm refuses to submit and buildFormFields returns at once, so a partner
     * toggle made before the rules arrive has no effect.
     */
    private List<Requirement> formFields;

    /**
     * Parent fragment, set in onAttach and cleared in onDetach. submitRegistration and
     * handleRegisterResponse call it without a null check.
     */
    private RegisterListener listener;
    /**
     * Linear container that receives each runtime row in the order of formFields, followed by the
     * law row when there is one.
     */
    private LinearLayout fieldContainer;
    /**
     * Fixed fields from the layout. Their text is read directly at submit time, and they are never
     * looked up by rule code.
     */
    private PersianText nameText, emailText, usernameText, mobileText, passwordText, passwordConfirmText;
    private PersianButton submitButton;
    /**
     * When checked, the requiredByPartner flag of each rule applies instead of required. Each
     * change rebuilds the hints.
     */
    private CheckBox partnerCheckBox;
    /**
     * nationalCodeValid starts true, as an empty national code is left to the required check; the
     * other two start false.
     */
    private boolean nationalCodeValid = true, addressFilled, stateSelected;
    /**
     * Increases on each loadCities call. Each reply compares its own number against this field, so
     * only the most recent city request may fill the city spinner.
     */
    private int citiesRequestCount;
    /**
     * The two email requirement flags are only ever set to true, in buildFormFields.
     * validateEmailField uses them for an empty email according to the current partner mode.
     */
    private boolean emailValid = true, emailRequiredForNonPartner = false, emailRequiredForPartner = false;
    /**
     * usernameValid becomes true only after a successful server check. usernameTaken records the
     * last server rejection and makes the text watcher check the name again on every edit.
     */
    private boolean usernameValid = false, usernameTaken = false;
    /**
     * mobileValid starts true, but validateMobileField sets it false whenever the mobile field is
     * empty, of the wrong length or not all digits.
     */
    private boolean mobileValid = true;
    /**
     * Set true by the password focus listener once a value of four or more characters is left.
     * validateForm blocks submission while it is false.
     */
    private boolean passwordValid = false;
    /**
     * lawAccepted starts true, as no law is asked for without a law row; buildFormFields sets it
     * false when it builds one.
     */
    private boolean lawAccepted = true;
    /**
     * City spinner created for the code-7 rule with view id 7. loadCities replaces its adapter,
     * and its selection listener updates stateSelected.
     */
    private Spinner citySpinner;
    /**
     * Wrapper of the partner checkbox, hidden when the company settings disable partners.
     */
    private RelativeLayout partnerContainer;

    /**
     * Requests the registration rules. On success they are stored and the dynamic fields are
     * built, which must happen after bindViews because buildFormFields reads partnerCheckBox and
     * fieldContainer.
     */
    private void setupFormCallbacks() {
        UploadCallback callback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse response) {
                // The reply may arrive after the fragment has left its activity; getString and
                // view work would then fail, so the reply is dropped.
                if (!isAdded()) {
                    return;
                }
                if (response.success) {
                    // The result is taken as the list of rules without checking; a result of
                    // another type would fail later, when it is iterated.
                    formFields = (List<Requirement>) response.result;
                    // Passing true creates the views; the partner toggle passes false so that the
                    // existing views are only relabelled.
                    buildFormFields(true);
                } else {
                    // Only the first server message is shown, and an empty message list shows
                    // nothing.
                    if(response.messages.size() > 0) {
                        String msg = response.messages.get(0);
                        UiHelper.showToast(context,msg);
                    }
                }
            }

            @Override
            public void onResult(String message) {

            }
        };
        // The callback runs once the request finishes; nothing is built until then.
        Requirement.fetchRules(context, callback);
    }

    /**
     * Looks up the static views and wires their listeners. It must run before setupFormCallbacks,
     * because the rule callback reads these fields.
     */
    private void bindViews() {

        fieldContainer = (LinearLayout) rootView.findViewById(R.id.frg_register_ll_container);
        partnerContainer = (RelativeLayout) rootView.findViewById(R.id.frg_register_rl_container_partner);

        nameText = (PersianText) rootView.findViewById(R.id.frg_register_txt_name);
        emailText = (PersianText) rootView.findViewById(R.id.frg_register_txt_email);
        usernameText = (PersianText) rootView.findViewById(R.id.frg_register_txt_username);
        mobileText = (PersianText) rootView.findViewById(R.id.frg_register_txt_mobile);
        passwordText = (PersianText) rootView.findViewById(R.id.frg_register_txt_password);
        passwordConfirmText = (PersianText) rootView.findViewById(R.id.frg_register_txt_password_confirm);
        submitButton = (PersianButton) rootView.findViewById(R.id.frg_register_btn_submit);
        partnerCheckBox = (CheckBox) rootView.findViewById(R.id.frg_register_ch_partner);


        // After a name has been rejected, each edit sends the current text to the server again,
        // until a successful check clears usernameTaken.
        usernameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // While the name has not been rejected, edits trigger nothing; the focus-loss
                // check below handles those cases.
                if(usernameTaken) {
                    checkUsernameAvailable(usernameText.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // A partner toggle changes which required flag applies, so all hints are recomputed, and
        // the email requirement flags may be set for the new mode.
        partnerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // false keeps the existing widgets and their entered values and only updates hints
                // and placeholders.
                buildFormFields(false);
            }
        });

        // Submission is routed through onClick. submitRegistration removes this listener while a
        // request is in flight, and handleRegisterResponse restores it.
        submitButton.setOnClickListener(this);

        // The check runs when the username field loses focus (b is false), not while typing.
        usernameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b) {
                    validateUsernameField();
                }
            }
        });

        // Email is validated when focus leaves the field; validateForm also calls the same method
        // before submitting.
        emailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b) {
                    validateEmailField();
                }
            }
        });
        // A password of 4 or more characters sets passwordValid. A shorter one only shows a toast,
        // and an empty one does nothing, so the flag keeps its previous value in both cases.
        passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b) {
                    String pass = passwordText.getText().toString();
                    // A case-insensitive comparison with an empty string is true only for an empty
                    // value.
                    if(!pass.equalsIgnoreCase("")) {
                        if(pass.length() >= 4) {
                            passwordValid = true;
                        }
                        else {
                            UiHelper.showToast(context, getString(R.string.error_password_min_is_4));
                        }
                    }
                }
            }
        });
        // The mobile number is checked on focus loss and again from validateForm.
        mobileText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b) {
                    validateMobileField();
                }
            }
        });

        // check if partner is disabled
        Company company = Company.loadCompany(context);
        // A missing company record leaves the partner option visible; only an explicit disable
        // setting hides it.
        if(company != null && company.settingPartnerDisable) {
            partnerContainer.setVisibility(View.GONE);
        }
    }

    /*
    Handle actions based on Received Result
     */
    private void handleRegisterResponse(ApiResponse response) {
        // Ignores replies that arrive after the fragment has been detached, as the other callbacks
        // do.
        if (!isAdded()) {
            return;
        }
        // Undoes what submitRegistration did after posting: it puts back the label and the click
        // listener, on success and on failure alike.
        submitButton.setText(getString(R.string.register));
        submitButton.setOnClickListener(this);

        // On success the entered mobile number goes to the parent; on failure only the first
        // message, if any, is shown.
        if (response.success) {
            listener.onMobileSubmitted(mobileText.getText().toString());
        } else if (response.messages.size() > 0) {
            UiHelper.showToast(context, response.messages.get(0));
        }

    }

    /*
    Submit Form to Server
     */
    private void submitRegistration() {
        // Nothing is sent unless every check in validateForm passes; each failure has already
        // shown its own toast.
        if (!validateForm()) {
            return;
        }

        // *** Build request Params ***
        String name = nameText.getText().toString();
        // These values are read again here, after validation, so they match what validateForm
        // checked.
        String username = usernameText.getText().toString();
        String mobile = mobileText.getText().toString();
        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();
        // The confirmation text is not sent; validateForm already compared it with the password.
        boolean isPartner = partnerCheckBox.isChecked();

        // set basic values to top of request values
        ContentValues requestValues = new ContentValues();
        // The fixed fields use named keys, and the rule-driven fields below use their numeric code
        // as the key.
        requestValues.put("name", name);
        requestValues.put("username", username);
        requestValues.put("password", password);
        requestValues.put("email", email);
        requestValues.put("mobile", mobile);

        // *** Add fields value ***
        // put is_partner value to top of values
        requestValues.put("is_partner", (isPartner ? 1 : 0));

        // Each rule's widget is found by its code, because buildFormFields gave every widget the
        // rule code as its view id.
        for (Requirement req : formFields) {
            switch (req.code) {
                // Codes whose widget is a PersianText. The value is sent as typed, empty text
                // included, whether or not the field is required.
                case 3:
                case 4:
                case 5:
                case 8:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // *** fields with EditText user input ***
                    PersianText text = (PersianText) rootView.findViewById(req.code);
                    // The cast assumes the view with this id is a PersianText; for code 8 the id
                    // belongs to the birthday text field, not to its TextInputLayout.
                    String value = text.getText().toString();
                    // The key is the code as a string; for example, rule 12 is sent as "12" with
                    // the typed text.
                    requestValues.put(String.valueOf(req.code), value);

                    break;

                // The gender spinner's items have ids 1 for the hint row, 2 and 3. An optional
                // gender left on the hint row is sent as 1.
                case 6:
                    // *** Gender ***
                    try {
                        // A missing view, a wrong cast, or a null selection throws here. The catch
                        // then shows a failure toast and returns, so no request is sent.
                        Spinner spinner = (Spinner) rootView.findViewById(req.code);
                        SimpleItem item = (SimpleItem) spinner.getSelectedItem();
                        requestValues.put(String.valueOf(req.code), item.id);
                    } catch (Exception e) {
                        UiHelper.showToast(context, getString(R.string.error_register_failed));
                        return;
                    }
                    break;

                // The city spinner has view id 7, the same number as the rule code, so this lookup
                // finds it.
                case 7:
                    // *** City ***
                    try {
                        Spinner spinner = (Spinner) rootView.findViewById(req.code);
                        SimpleItem item = (SimpleItem) spinner.getSelectedItem();
                        // After state id 0 the city adapter is empty and getSelectedItem returns
                        // null, so the city key is left out rather than failing.
                        if(item != null) {
                            requestValues.put(String.valueOf(req.code), item.id);
                        }
                    } catch (Exception e) {
                        UiHelper.showToast(context, getString(R.string.error_register_failed));
                        return;
                    }
                    break;

                // The occupation placeholder has id 0, so an optional occupation left unselected
                // is sent as 0.
                case 9:
                    // *** Occupation ***
                    try {
                        Spinner spinner = (Spinner) rootView.findViewById(req.code);
                        SimpleItem item = (SimpleItem) spinner.getSelectedItem();
                        requestValues.put(String.valueOf(req.code), item.id);
                    } catch (Exception e) {
                        UiHelper.showToast(context, getString(R.string.error_register_failed));
                        return;
                    }
                    break;
            }
        }


        // Only the ApiResponse overload does anything; the string overload is left empty.
        UploadCallback callback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse response) {
                handleRegisterResponse(response);
            }

            @Override
            public void onResult(String message) {
                // failure is not handled
            }
        };

        // The credentials reach the parent before the request is even posted, whatever the server
        // later answers.
        listener.onCredentialsSubmitted(username, password);

        // send request
        User.postWithValues(requestValues, context, callback);

        // The new label and the removed listener stop a second tap from posting again while the
        // first request is pending.
        submitButton.setText(getString(R.string.in_sending));
        submitButton.setOnClickListener(null);

    }

    /*
    Send email to server to validate
    */
    private void validateEmailField() {
        // A non-empty email must match the platform email pattern before the server is asked. Only
        // the server's success sets emailValid to true; a malformed address shows a toast and clears
        // it.
        String email = emailText.getText().toString();

        // The partner mode decides which email requirement flag applies when the field is empty.
        boolean isPartner = partnerCheckBox.isChecked();
        

        // A filled field is checked for format first; only a well-formed address costs a server
        // call.
        if (!email.equalsIgnoreCase("")) {
            // android.util.Patterns.EMAIL_ADDRESS is the platform's general address pattern.
            if (android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                checkEmailAvailable(email);
            } else {
                emailValid = false;
                UiHelper.showToast(context, getString(R.string.error_email_malformed));
            }
        } else {
            // An empty email is valid unless required for the current mode. For example, with
            // partner checked and emailRequiredForPartner true, this sets emailValid to false.
            emailValid = ((isPartner == false && emailRequiredForNonPartner == false) || (isPartner == true && emailRequiredForPartner == false));
        }
    }

    /*
    Send mobile to server to validate
    */
    private void validateMobileField() {
        // Accepts exactly 11 ASCII digits before asking the server. A 10-digit entry gets the
        // length toast, and any non-digit gets the malformed toast.
        String mobile = mobileText.getText().toString();
        // An empty mobile clears mobileValid, so validateForm stops at the mobile check whenever
        // the field is blank.
        if (!mobile.equalsIgnoreCase("")) {
            // should be English number
            if (mobile.length() == 11) {
                if (Pattern.compile("^[0-9]+$").matcher(mobile).matches()) {
                    // mobileValid becomes true only later, when checkMobileAvailable gets a
                    // successful reply.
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

    /*
    Send username to server to validate
    */
    private void validateUsernameField() {
        // An empty name is skipped here; validateForm reports it later through usernameValid or
        // the empty-name check.
        String username = usernameText.getText().toString();
        if (!username.equalsIgnoreCase("")) {

            // should be alphanumeric
            if (Pattern.compile("^[a-zA-Z0-9]+$").matcher(username).matches()) {
                checkUsernameAvailable(username);
            } else {
                // The toast is the only result; usernameValid keeps whatever value the last server
                // check left.
                UiHelper.showToast(context, getString(R.string.error_username_english_and_number));
            }
        }
    }

    /*
    Pre-check form validation
     */
    private boolean validateForm() {
        // The flag checks run in a fixed order and return at the first failure, with one toast.
        // The field checks after them add to isValid, so several toasts can appear in one pass.
        if (formFields == null) {
            UiHelper.showToast(context, getString(R.string.error_no_register_filed));
            return false;
        }
        if (usernameTaken) {
            UiHelper.showToast(context, getString(R.string.error_username_used_before));
            return false;
        }
        if (!usernameValid) {
            UiHelper.showToast(context, getString(R.string.error_username_invalid));
            return false;
        }
        // For a non-empty, well-formed email this starts a new server check whose answer comes
        // later. The test below reads emailValid as it stands now, set by earlier checks.
        validateEmailField();
        if (!emailValid) {
            UiHelper.showToast(context, getString(R.string.error_email_invalid));
            return false;
        }
        // Same as for email: the length and digit tests update mobileValid at once, but the server
        // answer only arrives after this method returns.
        validateMobileField();
        if (!mobileValid) {
            UiHelper.showToast(context, getString(R.string.error_mobile_invalid));
            return false;
        }
        // Set by the national-code focus listener; it starts true, so a field never visited does
        // not block here.
        if (!nationalCodeValid) {
            UiHelper.showToast(context, getString(R.string.error_national_code_invalid));
            return false;
        }
        if (!passwordValid) {
            UiHelper.showToast(context, getString(R.string.error_password_invalid));
            return false;
        }
        // False only while a law row exists and its checkbox is unchecked.
        if (!lawAccepted) {
            UiHelper.showToast(context, getString(R.string.error_no_law_checked));
            return false;
        }


        // These checks apply whatever the rules say: name, username and password are always
        // required.
        String name = nameText.getText().toString();
        String username = usernameText.getText().toString();
        String mobile = mobileText.getText().toString();
        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();
        String confirmPassword = passwordConfirmText.getText().toString();
        boolean isPartner = partnerCheckBox.isChecked();
        // Collects the outcome of all remaining checks instead of returning early, so the user
        // sees every missing field at once.
        boolean isValid = true;

        // first check name
        if (name.equalsIgnoreCase("")) {
            isValid = false;
            UiHelper.showToast(context, getString(R.string.error_no_name));
        }
        // username
        if (username.equalsIgnoreCase("")) {
            isValid = false;
            UiHelper.showToast(context, getString(R.string.error_no_username));
        }

        // check password
        if (password.equalsIgnoreCase("")) {
            isValid = false;
            UiHelper.showToast(context, getString(R.string.error_no_password));
        }
        // check confirmPassword
        if (!confirmPassword.equals(password)) {
            isValid = false;
            UiHelper.showToast(context, getString(R.string.error_no_password_confirm));
        }

        // if both email and mobile are empty..
        if (email.equalsIgnoreCase("") && mobile.equalsIgnoreCase("")) {
            UiHelper.showToast(context, getString(R.string.error_no_email_or_mobile_require));
            isValid = false;
        }


        // In this loop, continue moves on to the next rule; it skips the remaining checks of the
        // current rule rather than leaving the switch.
        for (Requirement req : formFields) {
            switch (req.code) {
                // The email format and availability were already checked above; this case only
                // enforces that the field is present when it is required.
                case 1:
                    // email
                    // email is checked before..
                    // check whether it is required and user didn't put an email..
                    if (isPartner == false && req.required == false) {
                        continue; // it is not required..
                    }
                    if (isPartner == true && req.requiredByPartner == false) {
                        continue; // it is not required..
                    }
                    if (email.equalsIgnoreCase("")) {
                        UiHelper.showToast(context, getString(R.string.error_no_email));
                        isValid = false;
                    }
                    break;

                // Mostly redundant in practice, since an empty mobile already fails through
                // mobileValid above, but it keeps the rule's own message.
                case 2:
                    // mobile
                    // check whether it is required and user didn't put a mobile..
                    if (isPartner == false && req.required == false) {
                        continue; // it is not required..
                    }
                    if (isPartner == true && req.requiredByPartner == false) {
                        continue; // it is not required..
                    }
                    if (mobile.equalsIgnoreCase("")) {
                        UiHelper.showToast(context, getString(R.string.error_no_mobile));
                        isValid = false;
                    }
                    break;

                // Text fields share one presence check; only the toast's string depends on the
                // code.
                case 3:
                case 4:
                case 5:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // The view is read before the required test, so a missing or wrongly typed
                    // view fails even for an optional rule.
                    String s = ((PersianText) rootView.findViewById(req.code)).getText().toString();
                    if (isPartner == false && req.required == false) {
                        continue; // it is not required..
                    }
                    if (isPartner == true && req.requiredByPartner == false) {
                        continue; // it is not required..
                    }
                    if (s.equalsIgnoreCase("")) {
                        int stringid;
                        // Picks the message that names the missing field; for example, code 5
                        // gives the postal-code message.
                        switch (req.code) {
                            // manually finding correct string id by hand..
                            case 3:
                                stringid = R.string.error_no_phone;
                                break;
                            case 4:
                                stringid = R.string.error_no_office;
                                break;
                            case 5:
                                stringid = R.string.error_no_postal_code;
                                break;
                            case 11:
                                stringid = R.string.error_no_national_code;
                                break;
                            case 12:
                                stringid = R.string.error_no_tel_2;
                                break;
                            case 13:
                                stringid = R.string.error_no_tel_3;
                                break;
                            case 14:
                                stringid = R.string.error_no_method_acquainting;
                                break;
                            case 15:
                            // Code 15 and any other code that reaches here share the reagent-code
                            // message.
                            default:
                                stringid = R.string.error_no_reagent_code;
                                break;
                        }
                        isValid = false;
                        UiHelper.showToast(context, getString(stringid));
                    }
                    break;

                // The birthday text is filled only by the date picker, since the field itself is
                // disabled.
                case 8:
                    // birthday
                    // check whether it is required and user didn't put any data..
                    String birthday = ((PersianText) rootView.findViewById(req.code)).getText().toString();
                    if (isPartner == false && req.required == false) {
                        continue; // it is not required..
                    }
                    if (isPartner == true && req.requiredByPartner == false) {
                        continue; // it is not required..
                    }
                    if (birthday.equalsIgnoreCase("")) {
                        isValid = false;
                        UiHelper.showToast(context, getString(R.string.error_no_birthday));
                    }

                    break;

                // An optional address becomes required once a city is chosen. For example, with
                // required false, no partner, and a city with a non-zero id selected,
                // stateSelected is true, so an empty address fails.
                case 10:
                    // address, also required when a state is selected
                    String address = ((PersianText) rootView.findViewById(req.code)).getText().toString();
                    if (isPartner == false && req.required == false && stateSelected == false) {
                        continue; // it is not required..
                    }
                    if (isPartner == true && req.requiredByPartner == false && stateSelected == false) {
                        continue; // it is not required..
                    }
                    if (address.equalsIgnoreCase("")) {
                        isValid = false;
                        UiHelper.showToast(context, getString(R.string.error_no_address));
                    }
                    break;

                // Gender has no try block, so a missing spinner or null selection here throws out
                // of validateForm.
                case 6:
                    // Gender
                    Spinner genderSpinner = (Spinner) rootView.findViewById(req.code);
                    SimpleItem genderItem = (SimpleItem) genderSpinner.getSelectedItem();
                    if (isPartner == false && req.required == false) {
                        continue; // it is not required..
                    }
                    if (isPartner == true && req.requiredByPartner == false) {
                        continue; // it is not required..
                    }
                    // should be male or female
                    if (genderItem.id == 1) {
                        isValid = false;
                        UiHelper.showToast(context, getString(R.string.error_no_gender));
                    }
                    break;

                // An optional city becomes required once the address has text. The addressFilled
                // flag comes from the address field's TextWatcher.
                case 7:
                    // city, also required when the address is filled
                    try {
                        // This local variable hides the citySpinner field; both refer to the view
                        // with id 7.
                        Spinner citySpinner = (Spinner) rootView.findViewById(req.code);
                        SimpleItem item = (SimpleItem) citySpinner.getSelectedItem();
                        if (isPartner == false && req.required == false && addressFilled == false) {
                            continue; // it is not required..
                        }
                        if (isPartner == true && req.requiredByPartner == false && addressFilled == false) {
                            continue; // it is not required..
                        }
                        // An empty city list makes item null, and the resulting exception is
                        // caught below and reported as a missing city.
                        if (item.id == 0) {
                            isValid = false;
                            UiHelper.showToast(context, getString(R.string.error_no_city));
                        }
                    } catch (Exception ex) {
                        // Any failure reading the spinner counts as no city, but only if the rule
                        // was not skipped before the failure.
                        isValid = false;
                        UiHelper.showToast(context, getString(R.string.error_no_city));
                    }
                    break;
                // Occupation uses the same pattern as city: the placeholder id 0 means nothing
                // chosen, and exceptions count as missing.
                case 9:
                    // occupation
                    try {
                        Spinner occuSpinner = (Spinner) rootView.findViewById(req.code);
                        SimpleItem item = (SimpleItem) occuSpinner.getSelectedItem();
                        if (isPartner == false && req.required == false) {
                            continue; // it is not required..
                        }
                        if (isPartner == true && req.requiredByPartner == false) {
                            continue; // it is not required..
                        }
                        if (item.id == 0) {
                            isValid = false;
                            UiHelper.showToast(context, getString(R.string.error_no_occupation));
                        }
                    } catch (Exception ex) {
                        isValid = false;
                        UiHelper.showToast(context, getString(R.string.error_no_occupation));
                    }
                    break;
            }

        }


        // Callers get the combined result; no state is changed here apart from what the two
        // validate calls set.
        return isValid;
    }

    /*
    Check if email is available to use
     */
    private void checkEmailAvailable(String email) {
        // Success sets emailValid to true. Rejection only shows a toast and leaves the flag as it
        // was.
        UploadCallback callback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse response) {
                if (!isAdded()) {
                    return;
                }
                if (response.success) {
                    emailValid = true;
                } else {
                    UiHelper.showToast(context, getString(R.string.error_email_used_before));
                }
            }

            @Override
            public void onResult(String message) {

            }
        };
        // The request runs asynchronously; the callback may fire after validateForm has already
        // read emailValid.
        User.checkEmail(email, context, callback);
    }

    /*
    Check if mobile is available to use
     */
    private void checkMobileAvailable(String mobile) {
        // The server call used here is User.sendMobileCode, and its success is taken to mean the
        // number is usable.
        UploadCallback callback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse response) {
                if (!isAdded()) {
                    return;
                }
                if (response.success) {
                    // The only place mobileValid becomes true again after validateMobileField has
                    // cleared it.
                    mobileValid = true;
                } else {
                    UiHelper.showToast(context, getString(R.string.error_mobile_used_before));
                }
            }

            @Override
            public void onResult(String message) {

            }
        };
        // Each focus loss and each validateForm call with a well-formed number sends this request
        // again.
        User.sendMobileCode(mobile, context, callback);
    }

    /*
    Check if username is available to use
     */
    private void checkUsernameAvailable(String username) {
        // Success clears usernameTaken, which stops the text watcher's re-checks. Rejection sets
        // it, which turns them on.
        UploadCallback callback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse response) {
                if (!isAdded()) {
                    return;
                }
                if (response.success) {
                    usernameValid = true;
                    usernameTaken = false;
                } else {
                    usernameTaken = true;
                    UiHelper.showToast(context, getString(R.string.error_username_used_before));
                }
            }

            @Override
            public void onResult(String message) {

            }
        };
        // The same request serves both focus-loss checks and per-keystroke re-checks after a
        // rejection.
        User.checkUsername(username, context, callback);
    }

    /*
    Load cities of a state
    @stateId: id of state that cites should be loaded
     */
    private void loadCities(int stateId) {
        // Each call takes a new number. For example, picking state A (1) and then B (2) makes a
        // late reply for A fail the comparison and be dropped.
        final int requestNumber = ++citiesRequestCount;
        // Choosing the state placeholder (id 0) empties the city list and clears stateSelected at
        // once. The fetch below still runs with id 0.
        if(stateId == 0) {
            SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, new ArrayList<SimpleItem>());
            citySpinner.setAdapter(adapter);
            stateSelected = false;
        }

        // Filled in only if no newer loadCities call has started by the time the reply arrives.
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (!isAdded() || requestNumber != citiesRequestCount) {
                    return;
                }
                if (response.success) {
                    // Each returned State becomes a city entry. No id-0 placeholder is added here,
                    // unlike the state and occupation lists.
                    List<State> states = (List<State>) response.result;
                    List<SimpleItem> stateList = new ArrayList<SimpleItem>();
                    for (State state : states) {
                        SimpleItem item = new SimpleItem();
                        item.id = state.id;
                        item.name = state.name;
                        stateList.add(item);
                    }
                    final SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, stateList);
                    // The listener is set again with every list, and it keeps stateSelected equal
                    // to whether the chosen city has a non-zero id.
                    citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            SimpleItem item = (SimpleItem) adapterView.getSelectedItem();
                            // stateSelected makes the address required in validateForm.
                            stateSelected = (item.id != 0);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                    // A new adapter replaces the previous one, which drops any earlier city
                    // selection.
                    citySpinner.setAdapter(adapter);
                } else {
                    // On failure the city spinner keeps its current adapter, and no toast is
                    // shown.
                    if(response.messages.size() > 0) {
                        String msg = response.messages.get(0);
                    }
                }
            }

            @Override
            public void onResult(String message) {
                // nothing to do
            }
        };
        // The chosen state id is passed so the server returns only that state's cities.
        State.fetchStates(stateId, context, callback);
    }

    /**
     * With load true, this creates a widget per rule and adds the law row. With load false, it
     * only relabels the widgets that already exist, so entered values survive a partner toggle.
     */
    private void buildFormFields(boolean load) {
        if (formFields == null) {
            return;
        }
        if (!isAdded()) {
            return;
        }

        // Read once, so every hint in this pass uses the same partner mode.
        boolean isPartner = partnerCheckBox.isChecked();

        // The margin and padding are 5 and 7 dp, turned into pixels for the current screen
        // density.
        int paddingPxMargin = (int) UiHelper.dpToPx(context, 5);
        int paddingPxPadding = (int) UiHelper.dpToPx(context, 7);

        // Rows are added in list order; a code outside 1 to 15 matches no branch and gets no
        // widget.
        for (Requirement req : formFields) {
            // for Email
            if (req.code == 1) {
                // The email and mobile fields exist in the layout already, so for codes 1 and 2
                // only their hints are set, in both modes.
                String hint;
                // A non-empty description is appended after a dash; for example, a description
                // "work" yields the email label, " - work".
                if (!req.description.equalsIgnoreCase("")) {
                    hint = String.format("%s - %s", getString(R.string.email), req.description);
                } else {
                    hint = getString(R.string.email);
                }

                // A required rule marks emailValid false so that an empty field cannot pass, and
                // it records the requirement for the current mode. Neither flag is cleared here,
                // so a requirement stays recorded after the user toggles back.
                if (isPartner) {
                    if (req.requiredByPartner) {
                        hint += String.format(" %s", getString(R.string.require));
                        // mark it as not valid so it won't be ignored..
                        emailValid = false;
                        emailRequiredForPartner = true;
                    }
                } else {
                    if (req.required) {
                        hint += String.format(" %s", getString(R.string.require));
                        // mark it as not valid so it won't be ignored..
                        emailValid = false;
                        emailRequiredForNonPartner = true;
                    }
                }

                emailText.setHint(hint);
            }
            // for mobile
            if (req.code == 2) {
                // The mobile hint always carries the required mark, matching validateMobileField,
                // which treats an empty mobile as invalid.
                String hint;
                if (!req.description.equalsIgnoreCase("")) {
                    hint = String.format("%s - %s", getString(R.string.mobile), req.description);
                } else {
                    hint = getString(R.string.mobile);
                }

                hint += String.format(" %s", getString(R.string.require));
                mobileText.setHint(hint);
            }

            // case 3: //Tel 1
            // case 4: //Company/Office
            // case 5: // PostalCode
            if (req.code == 3) {
                // Codes 3, 4, 5 and 10 to 15 follow one pattern: build the hint, then either
                // create a PersianText or update the hint of the existing one.
                String hint;
                if (!req.description.equalsIgnoreCase("")) {
                    hint = String.format("%s - %s", getString(R.string.phone), req.description);
                } else {
                    hint = getString(R.string.phone);
                }

                // The required mark follows the same partner rule that validateForm uses, so the
                // hints match what is enforced.
                if (isPartner) {
                    if (req.requiredByPartner) {
                        hint += String.format(" %s", getString(R.string.require));
                    }
                } else {
                    if (req.required) {
                        hint += String.format(" %s", getString(R.string.require));
                    }
                }

                // build or rebuild fields
                if (load) {
                    // Created only in load mode; a later call with load false finds it again
                    // through the id set below.
                    PersianText item = new PersianText(context);
                    // Using the rule code as the view id ties this widget to the lookups in
                    // submitRegistration and validateForm; two rules with the same code would
                    // share one id.
                    item.setId(req.code);
                    item.setHint(hint);
                    // Phone input type, with the text aligned right.
                    item.setInputType(InputType.TYPE_CLASS_PHONE);
                    item.setTextSize(12); // smaller input fonts
                    item.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    item.setPadding(paddingPxPadding, paddingPxPadding, paddingPxPadding, paddingPxPadding);
                    item.setBackgroundResource(R.drawable.background_border_gray);

                    // set margin
                    fieldContainer.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // addView gave the child LinearLayout.LayoutParams because its parent is a
                    // LinearLayout, so the cast holds; the margins are then added to them.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
                    layoutParams.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
                    item.setLayoutParams(layoutParams);
                } else {
                    // A null result means the row was never built, for example when the rules
                    // changed between calls, and the hint update is then skipped.
                    PersianText item = (PersianText) rootView.findViewById(req.code);
                    if (item != null) {
                        item.setHint(hint);
                    }
                }
            }
            // Code 4 is a plain text field and, unlike the phone fields, keeps the default
            // gravity.
            if (req.code == 4) {
                String hint;
                if (!req.description.equalsIgnoreCase("")) {
                    hint = String.format("%s - %s", getString(R.string.office), req.description);
                } else {
                    hint = getString(R.string.office);
                }

                if (isPartner) {
                    if (req.requiredByPartner) {
                        hint += " " + getString(R.string.require);
                    }
                } else {
                    if (req.required) {
                        hint += " " + getString(R.string.require);
                    }
                }

                // build or rebuild fields
                if (load) {
                    PersianText item = new PersianText(context);
                    item.setId(req.code);
                    item.setHint(hint);
                    item.setInputType(InputType.TYPE_CLASS_TEXT);
                    item.setTextSize(12); // smaller input fonts
                    item.setPadding(paddingPxPadding, paddingPxPadding, paddingPxPadding, paddingPxPadding);
                    item.setBackgroundResource(R.drawable.background_border_gray);

                    // set margin
                    fieldContainer.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
                    layoutParams.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
                    item.setLayoutParams(layoutParams);
                } else {
                    PersianText item = (PersianText) rootView.findViewById(req.code);

                    if (item != null) {
                        item.setHint(hint);
                    }
                }
            }
            // Code 5 uses number input; the entered value is not checked for length or format.
            if (req.code == 5) {
                String hint;
                if (!req.description.equalsIgnoreCase("")) {
                    hint = String.format("%s - %s", getString(R.string.postal_code), req.description);
                } else {
                    hint = getString(R.string.postal_code);
                }

                if (isPartner) {
                    if (req.requiredByPartner) {
                        hint += " " + getString(R.string.require);
                    }
                } else {
                    if (req.required) {
                        hint += " " + getString(R.string.require);
                    }
                }

                // build or rebuild fields
                if (load) {
                    PersianText item = new PersianText(context);
                    item.setId(req.code);
                    item.setHint(hint);
                    item.setInputType(InputType.TYPE_CLASS_NUMBER);
                    item.setTextSize(12); // smaller input fonts
                    item.setPadding(paddingPxPadding, paddingPxPadding, paddingPxPadding, paddingPxPadding);
                    item.setBackgroundResource(R.drawable.background_border_gray);


                    // set margin
                    fieldContainer.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
                    layoutParams.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
                    item.setLayoutParams(layoutParams);
                } else {
                    PersianText item = (PersianText) rootView.findViewById(req.code);

                    if (item != null) {
                        item.setHint(hint);
                    }
                }
            }
            // for gender
            if (req.code == 6) {
                // The gender list is rebuilt in both modes, because the hint text lives in the
                // first spinner item rather than on the view.
                List<SimpleItem> genderItem = new ArrayList<SimpleItem>();
                SimpleItem genderHintItem = new SimpleItem();
                // Id 1 marks the hint row, which validateForm rejects for a required gender; male
                // is 2 and female 3.
                genderHintItem.id = 1;
                // The value set here is replaced by the if/else just below.
                String hintGender = getString(R.string.gender);

                if (!req.description.equalsIgnoreCase("")) {
                    hintGender = String.format("%s - %s", getString(R.string.gender), req.description);
                } else {
                    hintGender = getString(R.string.gender);
                }

                if (isPartner) {
                    if (req.requiredByPartner) {
                        hintGender += " " + getString(R.string.require);
                    }
                } else {
                    if (req.required) {
                        hintGender += " " + getString(R.string.require);
                    }
                }

                genderHintItem.name = hintGender;

                SimpleItem itemM = new SimpleItem();
                itemM.id = 2;
                itemM.name = getString(R.string.male);

                SimpleItem itemF = new SimpleItem();
                itemF.id = 3;
                itemF.name = getString(R.string.female);

                // Adding the hint first makes it the default selection of a new spinner.
                genderItem.add(genderHintItem);
                genderItem.add(itemM);
                genderItem.add(itemF);

                final SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, genderItem);

                // build or rebuild fields
                if (load) {
                    // build gender fields
                    Spinner item = new Spinner(context);
                    // The spinner's id is the rule code, so validation and submission find it.
                    item.setId(req.code);
                    item.setBackgroundResource(R.drawable.background_border_gray);
                    item.setPadding(paddingPxPadding, paddingPxPadding, paddingPxPadding, paddingPxPadding);
                    item.setAdapter(adapter);

                    // set margin
                    fieldContainer.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
                    layoutParams.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
                    item.setLayoutParams(layoutParams);
                } else {
                    // On rebuild, a new adapter with the updated hint replaces the old one, and the
                    // chosen gender is selected again.
                    Spinner item = (Spinner) rootView.findViewById(req.code);
                    if (item != null) {
                        // The position is saved before the adapter is replaced and selected again
                        // afterwards, so the user's choice survives the swap.
                        int selected = item.getSelectedItemPosition();
                        item.setAdapter(adapter);
                        item.setSelection(selected);
                    }
                }
            }
            // for city/region
            if (req.code == 7) {
                // Code 7 builds a labelled row with two spinners: one filled from Region.fetchAll
                // and one filled by loadCities. Only the label changes when rebuilding.
                String hint;
                if (!req.description.equalsIgnoreCase("")) {
                    hint = String.format("%s - %s", getString(R.string.select_city_state), req.description);
                } else {
                    hint = getString(R.string.select_city_state);
                }

                if (isPartner) {
                    if (req.requiredByPartner) {
                        hint += " " + getString(R.string.require);
                    }
                } else {
                    if (req.required) {
                        hint += " " + getString(R.string.require);
                    }
                }

                // build or rebuild fields
                if (load) {
                    // This spinner has no id, so it is reached only through the variable captured
                    // by the callback below, never through findViewById.
                    final Spinner stateSpinner = new Spinner(context);
                    stateSpinner.setPadding(paddingPxPadding, paddingPxPadding, paddingPxPadding, paddingPxPadding);
                    stateSpinner.setBackgroundResource(R.drawable.background_border_gray);

                    LinearLayout cityContainer = new LinearLayout(context);
                    cityContainer.setWeightSum(2);
                    // Stored in the field so that loadCities, started from the other spinner's
                    // listener, can replace its adapter.
                    citySpinner = new Spinner(context);
                    citySpinner.setPadding(paddingPxPadding, paddingPxPadding, paddingPxPadding, paddingPxPadding);
                    citySpinner.setBackgroundResource(R.drawable.background_border_gray);
                    // Id 7 is the same number as the rule code, which the submit and validate
                    // lookups depend on.
                    citySpinner.setId(7);

                    // A width of 0 with weight 1 on each, out of a weight sum of 2, gives each
                    // spinner half the row. Inserting at index 0 twice puts stateSpinner before
                    // citySpinner.
                    cityContainer.addView(citySpinner, 0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    cityContainer.addView(stateSpinner, 0, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // set margin
                    LinearLayout.LayoutParams statelayoutParams = (LinearLayout.LayoutParams) stateSpinner.getLayoutParams();
                    // As elsewhere, the children of a LinearLayout get LinearLayout.LayoutParams,
                    // so the cast holds.
                    statelayoutParams.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
                    statelayoutParams.weight = 1;
                    LinearLayout.LayoutParams citylayoutParams = (LinearLayout.LayoutParams) citySpinner.getLayoutParams();
                    citylayoutParams.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
                    citylayoutParams.weight = 1;

                    stateSpinner.setLayoutParams(statelayoutParams);
                    citySpinner.setLayoutParams(citylayoutParams);

                    // A vertical wrapper stacks the header label above the two-spinner row.
                    LinearLayout l = new LinearLayout(context);
                    l.setOrientation(LinearLayout.VERTICAL);
                    PersianTextView header = new PersianTextView(context);
                    header.setText(hint);
                    header.setGravity(Gravity.RIGHT);
                    // The header gets the code plus 58789 as its id; the rebuild branch uses the
                    // same sum to find it and update its hint.
                    header.setId(req.code + 58789); // unique id for city header
                    l.addView(header);
                    // set margin
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) header.getLayoutParams();
                    layoutParams.gravity = Gravity.RIGHT;
                    layoutParams.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
                    header.setLayoutParams(layoutParams);

                    l.addView(cityContainer);
                    // Only the outer wrapper joins fieldContainer; the spinners sit two levels
                    // below it.
                    fieldContainer.addView(l, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // Fills the first spinner once regions arrive; until then it has no adapter
                    // and the city spinner has none either.
                    UploadCallback callback = new UploadCallback() {
                        @Override
                        public void onResult(ApiResponse response) {
                            if (!isAdded()) {
                                return;
                            }
                            if (response.success) {
                                List<Region> regions = (List<Region>) response.result;
                                List<SimpleItem> stateList = new ArrayList<SimpleItem>();

                                // An id-0 placeholder comes first; choosing it calls
                                // loadCities(0), which empties the city list.
                                SimpleItem nullItem = new SimpleItem();
                                nullItem.id = 0;
                                getString(R.string.state);
                                nullItem.name = getString(R.string.state);

                                stateList.add(nullItem);

                                // Each Region becomes an entry with the same id and name; that id
                                // is passed on to loadCities.
                                for (Region region : regions) {
                                    SimpleItem item = new SimpleItem();
                                    item.id = region.id;
                                    item.name = region.name;
                                    stateList.add(item);
                                }
                                final SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, stateList);
                                stateSpinner.setAdapter(adapter);
                                // Each selection starts a city request, and the request counter in
                                // loadCities drops replies from earlier selections.
                                stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                        // get seleted item
                                        SimpleItem item = adapter.getItem(i);
                                        // The item comes from the adapter by position, so it is
                                        // the region list entry at that index.
                                        loadCities(item.id);
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {
                                    }
                                });
                            } else {
                                if(response.messages.size() > 0) {
                                    String msg = response.messages.get(0);
                                    // Only the first failure message is shown, as with the other
                                    // fetches.
                                    UiHelper.showToast(context,msg);
                                }
                            }

                        }

                        @Override
                        public void onResult(String message) {

                        }
                    };
                    // The request starts right after the row is added and runs independently of
                    // the other rows' fetches.
                    Region.fetchAll(context, callback);
                } else {
                    // On rebuild only the header text changes; the spinner placeholders keep their
                    // text.
                    PersianTextView item = (PersianTextView) rootView.findViewById(req.code + 58789);
                    if (item != null) {
                        item.setText(hint);
                    }
                }
            }

            // case 8: // Birthday
            if (req.code == 8) {
                // Code 8 builds a date field: a disabled text inside a TextInputLayout, next to a
                // button that opens a Persian-calendar picker.
                String hint;
                if (!req.description.equalsIgnoreCase("")) {
                    hint = String.format("%s - %s", getString(R.string.birthday), req.description);
                } else {
                    hint = getString(R.string.birthday);
                }

                if (isPartner) {
                    if (req.requiredByPartner) {
                        hint += " " + getString(R.string.require);
                    }
                } else {
                    if (req.required) {
                        hint += " " + getString(R.string.require);
                    }
                }

                // build or rebuild fields
                if (load) {
                    final TextInputLayout inputLayout = new TextInputLayout(context);
                    final PersianText birthdayText = new PersianText(context);
                    birthdayText.setId(req.code);
                    // The TextInputLayout gets the code plus 9999 as its id, so the rebuild branch
                    // can reach it as well as the text field.
                    inputLayout.setId(req.code + 9999);
                    birthdayText.setHint(hint);
                    final LinearLayout l = new LinearLayout(context);
                    l.setOrientation(LinearLayout.HORIZONTAL);
                    l.setWeightSum(10);
                    // Disabled, so the value can only come from the picker, which always writes
                    // the year/month/day form.
                    birthdayText.setEnabled(false);
                    birthdayText.setTextSize(12); // smaller input fonts
                    birthdayText.setPadding(paddingPxPadding, paddingPxPadding, paddingPxPadding, paddingPxPadding);
                    inputLayout.addView(birthdayText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    final PersianButton button = new PersianButton(context);
                    button.setText(getString(R.string.select_date));
                    button.setTextColor(ContextCompat.getColor(context, R.color.white));
                    button.setBackgroundResource(R.drawable.file_option_background);

                    button.setTextSize(12); // smaller input fonts
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The dialog opens on today's date in the Persian calendar.
                            com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar now = new com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar();
                            com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog piker = com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog.newInstance(new com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                    // The stored month is monthOfYear plus one, so a monthOfYear
                                    // of 0 appears as 1 in the text.
                                    birthdayText.setText(String.format("%s/%s/%s", year, monthOfYear + 1, dayOfMonth));
                                }
                            },
                            now.getPersianYear(),now.getPersianMonth(),now.getPersianDay());
                            // The maximum date is today, so a future birthday cannot be picked.
                            piker.setMaxDate(new com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar());
                            // The dialog is shown through the activity's framework fragment
                            // manager, not this fragment's.
                            piker.show(activity.getFragmentManager(), "DatePickerDialog");
                        }
                    });

                    // set margin
                    l.addView(button, 0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    l.addView(inputLayout, 0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    fieldContainer.addView(l, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // These parameters come from the horizontal LinearLayout l, which the two
                    // views were just added to.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) inputLayout.getLayoutParams();
                    layoutParams.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
                    layoutParams.weight = 8;

                    LinearLayout.LayoutParams dparams = (LinearLayout.LayoutParams) button.getLayoutParams();
                    dparams.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
                    dparams.weight = 2;

                    // set height of area
                    inputLayout.setLayoutParams(layoutParams);
                    button.setLayoutParams(dparams);
                } else {
                    // Both the inner text field and its TextInputLayout get the new hint, each
                    // first cleared and then set.
                    PersianText birthdayText = (PersianText) rootView.findViewById(req.code);
                    if (birthdayText != null) {
                        birthdayText.setHint("");
                        birthdayText.setHint(hint);
                    }
                    TextInputLayout l = (TextInputLayout) rootView.findViewById(req.code + 9999);
                    if (l != null) {
                        l.setHint("");
                        l.setHint(hint);
                    }
                }
            }
            // case 9: // Occupation
            if (req.code == 9) {
                // Code 9 builds an occupation spinner filled from Category4 entries after a fetch;
                // until then it has no adapter.
                String hint;
                if (!req.description.equalsIgnoreCase("")) {
                    hint = String.format("%s - %s", getString(R.string.occupation), req.description);
                } else {
                    hint = getString(R.string.occupation);
                }

                if (isPartner) {
                    if (req.requiredByPartner) {
                        hint += " " + getString(R.string.require);
                    }
                } else {
                    if (req.required) {
                        hint += " " + getString(R.string.require);
                    }
                }

                // build or rebuild fields
                if (load) {
                    final Spinner spinner = new Spinner(context);
                    spinner.setPadding(paddingPxPadding, paddingPxPadding, paddingPxPadding, paddingPxPadding);
                    spinner.setBackgroundResource(R.drawable.background_border_gray);
                    // The rule code as view id, used by the submit and validate lookups.
                    spinner.setId(req.code);

                    fieldContainer.addView(spinner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) spinner.getLayoutParams();
                    layoutParams.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
                    spinner.setLayoutParams(layoutParams);


                    // Copied into a final local so the callback can use the hint for its
                    // placeholder row.
                    final String title = hint;
                    UploadCallback callback = new UploadCallback() {
                        @Override
                        public void onResult(ApiResponse response) {
                            // The list is built only when the reply is a success and the fragment
                            // is still attached.
                            if (response.success && isAdded()) {
                                List<Category4> cities = (List<Category4>) response.result;
                                List<SimpleItem> cityList = new ArrayList<SimpleItem>();

                                SimpleItem nullItem = new SimpleItem();
                                // The placeholder has id 0, which validateForm treats as no
                                // occupation. Its name is the hint, which a rebuild later edits in
                                // place.
                                nullItem.id = 0;
                                nullItem.name = getString(R.string.occupation);
                                nullItem.name = title;

                                cityList.add(nullItem);

                                // Each Category4 becomes an entry with its own id and name; that
                                // id is what submitRegistration sends for code 9.
                                for (Category4 city : cities) {
                                    SimpleItem item = new SimpleItem();
                                    item.id = city.id;
                                    item.name = city.name;
                                    cityList.add(item);
                                }
                                SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, cityList);
                                spinner.setAdapter(adapter);
                            } else {
                                if(response.messages.size() > 0) {
                                    String msg = response.messages.get(0);
                                    UiHelper.showToast(context,msg);
                                }
                            }

                        }

                        @Override
                        public void onResult(String message) {

                        }
                    };
                    // Nothing is selectable until this request returns.
                    Category4.fetchCategories(context, callback);
                } else {
                    Spinner spinner = (Spinner) rootView.findViewById(req.code);

                    if (spinner != null) {
                        // On rebuild, the placeholder's text is edited in place and the same
                        // adapter is set again so the spinner redraws the new hint; the chosen
                        // occupation is selected again.
                        SpinnerItemAdapter adapter = (SpinnerItemAdapter) spinner.getAdapter();
                        if (adapter != null) {
                            List<SimpleItem> items = adapter.getItems();
                            if (items.size() > 0) {
                                items.get(0).name = hint;
                            }
                            int selected = spinner.getSelectedItemPosition();
                            spinner.setAdapter(adapter);
                            spinner.setSelection(selected);
                        }
                    }
                }
            }

            // case 10: // Address
            if (req.code == 10) {
                // Code 10 builds the address field, whose content decides whether the city is
                // required.
                String hint;
                if (!req.description.equalsIgnoreCase("")) {
                    hint = String.format("%s - %s", getString(R.string.address), req.description);
                } else {
                    hint = getString(R.string.address);
                }

                if (isPartner) {
                    if (req.requiredByPartner) {
                        hint += " " + getString(R.string.require);
                    }
                } else {
                    if (req.required) {
                        hint += " " + getString(R.string.require);
                    }
                }

                // build or rebuild fields
                if (load) {
                    PersianText item = new PersianText(context);
                    item.setId(req.code);
                    item.setHint(hint);
                    item.setInputType(InputType.TYPE_CLASS_TEXT);
                    item.setTextSize(12); // smaller input fonts
                    item.setPadding(paddingPxPadding, paddingPxPadding, paddingPxPadding, paddingPxPadding);
                    item.setBackgroundResource(R.drawable.background_border_gray);
                    // The watcher keeps addressFilled in step with the text. validateForm uses it
                    // to make an optional city required once an address is typed.
                    item.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Any non-empty text counts, even a single space.
                            addressFilled = !editable.toString().equals("");
                        }
                    });

                    // set margin
                    fieldContainer.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
                    layoutParams.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
                    item.setLayoutParams(layoutParams);
                } else {
                    PersianText item = (PersianText) rootView.findViewById(req.code);

                    if (item != null) {
                        item.setHint(hint);
                    }
                }
            }

            // case 11: // Home National Code Number
            if (req.code == 11) {
                // Code 11 builds the national-code field, which has its own format check on focus
                // loss.
                String hint;
                if (!req.description.equalsIgnoreCase("")) {
                    hint = String.format("%s - %s", getString(R.string.national_code), req.description);
                } else {
                    hint = getString(R.string.national_code);
                }

                if (isPartner) {
                    if (req.requiredByPartner) {
                        hint += " " + getString(R.string.require);
                    }
                } else {
                    if (req.required) {
                        hint += " " + getString(R.string.require);
                    }
                }

                // build or rebuild fields
                if (load) {
                    final PersianText nationalCodeText = new PersianText(context);
                    nationalCodeText.setId(req.code);
                    nationalCodeText.setHint(hint);
                    nationalCodeText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    nationalCodeText.setTextSize(12); // smaller input fonts
                    nationalCodeText.setPadding(paddingPxPadding, paddingPxPadding, paddingPxPadding, paddingPxPadding);
                    nationalCodeText.setBackgroundResource(R.drawable.background_border_gray);
                    nationalCodeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                            // check validity after Leaving the field
                            if (!b) {
                                String nationalCode = nationalCodeText.getText().toString();
                                // Exactly 10 characters, all ASCII digits, sets nationalCodeValid.
                                // Any other input shows a toast and clears the flag; an empty
                                // field sets it.
                                nationalCodeValid = nationalCode.equals("");
                                // Length is checked before digits, so a 9-digit entry gets the
                                // length toast and never reaches the pattern.
                                if (nationalCode.length() == 10) {
                                    // should be English number
                                    if (Pattern.compile("^[0-9]+$").matcher(nationalCode).matches()) {
                                        // The only path that sets the flag true for non-empty
                                        // input: exactly 10 characters, all digits.
                                        nationalCodeValid = true;
                                    } else {
                                        UiHelper.showToast(context, getString(R.string.error_national_malformed));
                                    }
                                } else {
                                    // An empty field also lands here, so leaving it blank shows
                                    // the length toast while nationalCodeValid stays true from the
                                    // line above.
                                    UiHelper.showToast(context, getString(R.string.error_national_code_min_is_10));
                                }
                            }
                        }
                    });

                    // set margin
                    fieldContainer.addView(nationalCodeText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) nationalCodeText.getLayoutParams();
                    layoutParams.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
                    nationalCodeText.setLayoutParams(layoutParams);
                } else {
                    PersianText item = (PersianText) rootView.findViewById(req.code);

                    if (item != null) {
                        item.setHint(hint);
                    }
                }
            }

            // case 12: //Tel 2
            if (req.code == 12) {
                // Code 12 is a second phone field, with the same phone input type and right
                // alignment as code 3.
                String hint;
                if (!req.description.equalsIgnoreCase("")) {
                    hint = String.format("%s - %s", getString(R.string.tel_2), req.description);
                } else {
                    hint = getString(R.string.tel_2);
                }

                if (isPartner) {
                    if (req.requiredByPartner) {
                        hint += " " + getString(R.string.require);
                    }
                } else {
                    if (req.required) {
                        hint += " " + getString(R.string.require);
                    }
                }

                // build or rebuild fields
                if (load) {
                    PersianText item = new PersianText(context);
                    item.setId(req.code);
                    item.setHint(hint);
                    item.setInputType(InputType.TYPE_CLASS_PHONE);
                    item.setTextSize(12); // smaller input fonts
                    item.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    item.setPadding(paddingPxPadding, paddingPxPadding, paddingPxPadding, paddingPxPadding);
                    item.setBackgroundResource(R.drawable.background_border_gray);

                    // set margin
                    fieldContainer.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
                    layoutParams.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
                    item.setLayoutParams(layoutParams);
                } else {
                    PersianText item = (PersianText) rootView.findViewById(req.code);

                    if (item != null) {
                        item.setHint(hint);
                    }
                }
            }

            // case 13: //Tel 3
            if (req.code == 13) {
                // Code 13 is a third phone field, built the same way as code 12.
                String hint;
                if (!req.description.equalsIgnoreCase("")) {
                    hint = String.format("%s - %s", getString(R.string.tel_3), req.description);
                } else {
                    hint = getString(R.string.tel_3);
                }

                if (isPartner) {
                    if (req.requiredByPartner) {
                        hint += " " + getString(R.string.require);
                    }
                } else {
                    if (req.required) {
                        hint += " " + getString(R.string.require);
                    }
                }

                // build or rebuild fields
                if (load) {
                    PersianText item = new PersianText(context);
                    item.setId(req.code);
                    item.setHint(hint);
                    item.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    item.setInputType(InputType.TYPE_CLASS_PHONE);
                    item.setTextSize(12); // smaller input fonts
                    item.setPadding(paddingPxPadding, paddingPxPadding, paddingPxPadding, paddingPxPadding);
                    item.setBackgroundResource(R.drawable.background_border_gray);

                    // set margin
                    fieldContainer.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
                    layoutParams.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
                    item.setLayoutParams(layoutParams);
                } else {
                    PersianText item = (PersianText) rootView.findViewById(req.code);

                    if (item != null) {
                        item.setHint(hint);
                    }
                }
            }

            // case 14: // Method of acquainting
            if (req.code == 14) {
                // Code 14 is a plain text field, built the same way as code 4.
                String hint;
                if (!req.description.equalsIgnoreCase("")) {
                    hint = String.format("%s - %s", getString(R.string.method_acquainting), req.description);
                } else {
                    hint = getString(R.string.method_acquainting);
                }

                if (isPartner) {
                    if (req.requiredByPartner) {
                        hint += " " + getString(R.string.require);
                    }
                } else {
                    if (req.required) {
                        hint += " " + getString(R.string.require);
                    }
                }

                // build or rebuild fields
                if (load) {
                    PersianText item = new PersianText(context);
                    item.setId(req.code);
                    item.setHint(hint);
                    item.setInputType(InputType.TYPE_CLASS_TEXT);
                    item.setTextSize(12); // smaller input fonts
                    item.setPadding(paddingPxPadding, paddingPxPadding, paddingPxPadding, paddingPxPadding);
                    item.setBackgroundResource(R.drawable.background_border_gray);

                    // set margin
                    fieldContainer.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
                    layoutParams.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
                    item.setLayoutParams(layoutParams);
                } else {
                    PersianText item = (PersianText) rootView.findViewById(req.code);

                    if (item != null) {
                        item.setHint(hint);
                    }
                }
            }

            // case 15: // Reagent code
            if (req.code == 15) {
                // Code 15 is a plain text field; its value is sent under key "15" like the other
                // text codes.
                String hint;
                if (!req.description.equalsIgnoreCase("")) {
                    hint = String.format("%s - %s", getString(R.string.reagent_code), req.description);
                } else {
                    hint = getString(R.string.reagent_code);
                }

                if (isPartner) {
                    if (req.requiredByPartner) {
                        hint += " " + getString(R.string.require);
                    }
                } else {
                    if (req.required) {
                        hint += " " + getString(R.string.require);
                    }
                }

                // build or rebuild fields
                if (load) {
                    PersianText item = new PersianText(context);
                    item.setId(req.code);
                    item.setHint(hint);
                    item.setInputType(InputType.TYPE_CLASS_TEXT);
                    item.setTextSize(12); // smaller input fonts
                    item.setPadding(paddingPxPadding, paddingPxPadding, paddingPxPadding, paddingPxPadding);
                    item.setBackgroundResource(R.drawable.background_border_gray);

                    // set margin
                    fieldContainer.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
                    layoutParams.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
                    item.setLayoutParams(layoutParams);
                } else {
                    PersianText item = (PersianText) rootView.findViewById(req.code);

                    if (item != null) {
                        item.setHint(hint);
                    }
                }
            }
        }

        // Without a stored company record, the law row is skipped and lawAccepted stays true.
        Company company = Company.loadCompany(context);
        if(company == null) {
            return;
        }

        // check if company has website and law is specified
        // if yes, show law to user, and give link to view entire law
        String siteLaw = company.settingSiteLaw;
        // Built only when load is true, so partner toggles never add a second law row.
        if(siteLaw != null && !siteLaw.equalsIgnoreCase("") && load) {
            // Submission is blocked from now on until the checkbox is checked.
            lawAccepted = false;

            RelativeLayout r = new RelativeLayout(context);

            // make checkbox
            final CheckBox checkBox = new CheckBox(context);
            // Fixed ids 1000 and 1001 let the label be positioned against the checkbox and let
            // onClick recognise the label.
            checkBox.setId(1000);
            r.addView(checkBox);

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag follows every click, so unchecking blocks submission again.
                    lawAccepted = checkBox.isChecked();
                }
            });

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) checkBox.getLayoutParams();
            // The checkbox is centred vertically on the right edge, and the label is laid out to
            // its left.
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            // set margin
            layoutParams.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
            checkBox.setLayoutParams(layoutParams);


            // make checkbox label text
            PersianTextView text = new PersianTextView(context);
            text.setId(1001);
            text.setText(getString(R.string.read_law));
            r.addView(text);

            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) text.getLayoutParams();
            layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            // LEFT_OF refers to the checkbox by its id 1000, which is why the checkbox needs an
            // id.
            layoutParams2.addRule(RelativeLayout.LEFT_OF, 1000);
            // set margin
            layoutParams2.setMargins(paddingPxMargin, paddingPxMargin, paddingPxMargin, paddingPxMargin);
            text.setLayoutParams(layoutParams2);

            // set click listener to this checkbox text
            text.setOnClickListener(this);

            // The law row is added last, after all rule-driven rows.
            fieldContainer.addView(r, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        }
    }

    /**
     * Releases the parent reference; later callbacks check isAdded before they use it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Inflates the layout, wires the static views, then starts the rules fetch. bindViews must
     * come first because the fetch's callback uses the views it sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initialize the root view
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_register, container, false);

        // Also hides the partner option if the company settings disable it.
        bindViews();

        setupFormCallbacks();

        return rootView;
    }

    /**
     * The parent fragment, not the activity, must implement RegisterListener; any other host makes
     * attachment throw at once.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof RegisterListener) {
            listener = (RegisterListener) getParentFragment();
        } else {
            throw new RuntimeException(
                    context.toString()
                            + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Shared by the submit button and the law label; the two are told apart by view id.
     */
    @Override
    public void onClick(View view) {
        int i = view.getId();

        // The submit button's id comes from the layout; submitRegistration runs validation before
        // posting.
        if (i == R.id.frg_register_btn_submit) {
            submitRegistration();
        }

        // 1001 is the id given to the law label in buildFormFields.
        if(i == 1001) {
            // law link clicked
            // open a web browser..
            Company company = Company.loadCompany(context);
            if(company == null) {
                return;
            }

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            String path = "";
            // The value "0" means no path, so only the domain is opened. Any other value is
            // appended to the domain after the http scheme prefix.
            if(!company.settingSiteLaw.equals("0")) {
                path = company.settingSiteLaw;
            }
            browserIntent.setData(Uri.parse("http://" + company.masterDomain + path));
            // The browser is started from the clicked view's context.
            view.getContext().startActivity(browserIntent);
        }
    }

    /**
     * Implemented by the host to receive the registration results.
     */
    public interface RegisterListener {
        /**
         * Called only from handleRegisterResponse, when the server reports success, with the
         * mobile number as typed.
         */
        void onMobileSubmitted(String mobile);

        /**
         * Called in submitRegistration just before the request is posted, so it fires even if the
         * registration later fails.
         */
        void onCredentialsSubmitted(String username, String password);
    }

}

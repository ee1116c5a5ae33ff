/*
 * Collects a five-character verification code and a new password, then sends both to
 * User.resetPassword. The code is typed into one hidden EditText, and onTextChanged copies each of
 * its characters into five display boxes and moves the highlight to the next empty box. When any
 * box gains focus, focus moves to the hidden field and the soft keyboard is shown. onKey handles
 * delete on the hidden field. submitPassword checks the two password fields and disables the
 * button, and handleChangeResponse restores it once the server replies.
 */
package com.talsatra.app.talsatra.ui.fragment.account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.fragment.BaseFragment;

public class ChangePasswordFragment extends BaseFragment implements View.OnFocusChangeListener, TextWatcher, View.OnKeyListener {

    // For Pin
    private PersianText firstCodeText, secondCodeText, thirdCodeText, fourthCodeText, fifthCodeText;
    /**
     * The hidden field whose text is sent as the verification code; its length decides which box
     * is filled, cleared or highlighted.
     */
    private EditText pinEditText;
    private PersianButton submitButton;
    private PersianText passwordText, repeatPasswordText;

    /**
     * The button is disabled and relabelled before validation, so each early return must restore
     * both the label and the enabled state, or the user is stuck with a dead button.
     */
    private void submitPassword() {
        submitButton.setEnabled(false);
        submitButton.setText(getString(R.string.in_sending));

        // Null text becomes an empty string, so the request gets "" rather than failing on a null.
        String newPassword = passwordText.getText() != null ? passwordText.getText().toString() : "";
        String verificationcode = pinEditText.getText() != null ? pinEditText.getText().toString() : "";

        // The mismatch check runs first, so two empty fields count as equal and fall through to
        // the empty-password check. For example, "abc" and "abd" report a mismatch, while "" and
        // "" report an empty password. Both errors are shown on the repeat field.
        if (passwordText.getText() != null && repeatPasswordText.getText() != null && !passwordText.getText().toString().equals(repeatPasswordText.getText().toString())) {
            repeatPasswordText.setError(getString(R.string.repeatPassWrongString));
            submitButton.setText(getString(R.string.send));
            submitButton.setEnabled(true);
            return;
        } else if (passwordText.getText() != null && passwordText.getText().toString().equals("")) {
            repeatPasswordText.setError(getString(R.string.passwordCanNotBeEmptyString));
            submitButton.setEnabled(true);
            submitButton.setText(getString(R.string.send));
            return;
        }
        // Only the ApiResponse overload forwards to handleChangeResponse; the String overload does
        // nothing.
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
                handleChangeResponse(result);
            }

            @Override
            public void onResult(String result) {

            }
        };
        // The reply comes back through the callback, which is the only place the button is
        // re-enabled after this point.
        com.talsatra.app.talsatra.model.User.resetPassword(newPassword, verificationcode, context, callback);
    }

    /**
     * The fragment is the single listener for every box, so onFocusChange and onKey tell views
     * apart by id. The hidden field gets the text and key listeners but no focus listener, and
     * onKey acts only on the hidden field.
     */
    private void bindListeners() {
        pinEditText.addTextChangedListener(this);
        firstCodeText.setOnFocusChangeListener(this);
        secondCodeText.setOnFocusChangeListener(this);
        thirdCodeText.setOnFocusChangeListener(this);
        fourthCodeText.setOnFocusChangeListener(this);
        fifthCodeText.setOnFocusChangeListener(this);
        firstCodeText.setOnKeyListener(this);
        secondCodeText.setOnKeyListener(this);
        thirdCodeText.setOnKeyListener(this);
        fourthCodeText.setOnKeyListener(this);
        fifthCodeText.setOnKeyListener(this);
        pinEditText.setOnKeyListener(this);
    }

    private void handleChangeResponse(ApiResponse result) {
        // While attached, a toast is shown in every branch. The first server message is preferred
        // over the generic error string when the list is non-empty and that entry is non-null.
        if (!isAdded()) {
            return;
        }
        if (result.success) {
            UiHelper.showToast(getContext(), getString(R.string.passwordChangeSuccessString));
            activity.popFragments(3);
        } else if (result.messages != null && result.messages.size() > 0 && result.messages.get(0) != null) {
            UiHelper.showToast(getContext(), result.messages.get(0));
        } else {
            UiHelper.showToast(getContext(), getString(R.string.errorSendData));
        }
        // The button is restored only when isAdded() returns true. This check still runs after
        // popFragments(3) on success.
        if (!isAdded()) {
            return;
        }
        submitButton.setText(getString(R.string.send));
        submitButton.setEnabled(true);
    }

    /**
     * The bordered drawable is used for every box except the one that takes the next character.
     * That box gets setInactiveBorder: for example, after one character onTextChanged calls
     * setInactiveBorder on the second box.
     */
    private void setActiveBorder(EditText editText) {
        setBackgroundDrawable(editText, getResources().getDrawable(R.drawable.background_border_gray));
    }

    /**
     * The view is made focusable in both modes before requestFocus, because requestFocus is
     * refused for a view that is not focusable.
     */
    public static void focusEditText(EditText editText) {
        if (editText == null) {
            return;
        }
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    private void setInactiveBorder(EditText editText) {
        setBackgroundDrawable(editText, getResources().getDrawable(R.drawable.background_gray));
    }

    /**
     * Only inflates and looks up views; listeners are bound later in onViewCreated, once every
     * field is assigned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_frg_change_password, container, false);

        activity.setToolbarTitle(getString(R.string.changePass));

        firstCodeText = view.findViewById(R.id.codeFirst);
        secondCodeText = view.findViewById(R.id.codeSecond);
        thirdCodeText = view.findViewById(R.id.codeThird);
        fourthCodeText = view.findViewById(R.id.codeFourth);
        fifthCodeText = view.findViewById(R.id.codeFifth);
        pinEditText = view.findViewById(R.id.pin_hidden_edittext);
        submitButton = view.findViewById(R.id.frg_forgot_btn_submit);
        passwordText = view.findViewById(R.id.password);
        repeatPasswordText = view.findViewById(R.id.repeatPassword);

        return view;
    }

    /**
     * A null view or drawable is ignored instead of throwing.
     */
    public void setBackgroundDrawable(View view, Drawable drawable) {
        if (view == null || drawable == null) {
            return;
        }
        view.setBackground(drawable);
    }

    /**
     * bindListeners must run before firstCodeText.requestFocus, so that gaining focus fires
     * onFocusChange, which moves focus to the hidden field and opens the keyboard. The fifth box
     * keeps its layout background until the first text change.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindListeners();
        firstCodeText.requestFocus();
        setInactiveBorder(firstCodeText);
        setActiveBorder(secondCodeText);
        setActiveBorder(thirdCodeText);
        setActiveBorder(fourthCodeText);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
    }

    /**
     * Does nothing when the fragment has no context, for example after detach. The flag 0 asks for
     * the keyboard with no extra options.
     */
    public void showKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        InputMethodManager imgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imgr != null) {
            imgr.showSoftInput(editText, 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Only the five boxes react, and only when they gain focus. Losing focus or any other view id
     * returns without touching the hidden field.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.codeFirst:
                if (!hasFocus) return;
                break;
            case R.id.codeSecond:
                if (!hasFocus) return;
                break;
            case R.id.codeThird:
                if (!hasFocus) return;
                break;
            case R.id.codeFourth:
                if (!hasFocus) return;
                break;
            case R.id.codeFifth:
                if (!hasFocus) return;
                break;
            default:
                return;
        }
        focusEditText(pinEditText);
        showKeyboard(pinEditText);
    }

    /**
     * Only ACTION_DOWN of delete on the hidden field is handled here. It returns true so the
     * default delete does not also run and remove a second character. For example, with "123" the
     * third box is cleared and the text becomes "12". Other keys and views return false and keep
     * their normal handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (v.getId() == R.id.pin_hidden_edittext && keyCode == KeyEvent.KEYCODE_DEL) {
                if (pinEditText.getText().length() == 5) {
                    fifthCodeText.setText("");
                } else if (pinEditText.getText().length() == 4) {
                    fourthCodeText.setText("");
                } else if (pinEditText.getText().length() == 3) {
                    thirdCodeText.setText("");
                } else if (pinEditText.getText().length() == 2) {
                    secondCodeText.setText("");
                } else if (pinEditText.getText().length() == 1) {
                    firstCodeText.setText("");
                }
                // The length guard avoids subSequence(0, -1) on an empty field. Setting the text
                // also fires onTextChanged, which redraws the boxes for the shorter length.
                if (pinEditText.length() > 0) {
                    String pinEditTextString = pinEditText.getText().subSequence(0, pinEditText.length() - 1).toString();
                    pinEditText.setText(pinEditTextString);
                    // Puts the cursor back at the end, so the next typed character is appended.
                    pinEditText.setSelection(pinEditTextString.length());
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Every box is first reset to the bordered drawable, and then the branch for the current
     * length fills the first n boxes and clears the others. For example, "12" fills boxes one and
     * two, clears three to five, and marks the third as next. A length of 5 fills all boxes.
     * Lengths above 5 return after the border reset and leave the box text as it was.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        setActiveBorder(firstCodeText);
        setActiveBorder(secondCodeText);
        setActiveBorder(thirdCodeText);
        setActiveBorder(fourthCodeText);
        setActiveBorder(fifthCodeText);
        if (s.length() == 0) {
            setInactiveBorder(firstCodeText);
            firstCodeText.setText("");
            secondCodeText.setText("");
            thirdCodeText.setText("");
            fourthCodeText.setText("");
        } else if (s.length() == 1) {
            setInactiveBorder(secondCodeText);
            firstCodeText.setText(String.valueOf(s.charAt(0)));
            secondCodeText.setText("");
            thirdCodeText.setText("");
            fourthCodeText.setText("");
        } else if (s.length() == 2) {
            setInactiveBorder(thirdCodeText);
            firstCodeText.setText(String.valueOf(s.charAt(0)));
            secondCodeText.setText(String.valueOf(s.charAt(1)));
            thirdCodeText.setText("");
            fourthCodeText.setText("");
        } else if (s.length() == 3) {
            setInactiveBorder(fourthCodeText);
            firstCodeText.setText(String.valueOf(s.charAt(0)));
            secondCodeText.setText(String.valueOf(s.charAt(1)));
            thirdCodeText.setText(String.valueOf(s.charAt(2)));
            fourthCodeText.setText("");
        } else if (s.length() == 4) {
            setInactiveBorder(fifthCodeText);
            firstCodeText.setText(String.valueOf(s.charAt(0)));
            secondCodeText.setText(String.valueOf(s.charAt(1)));
            thirdCodeText.setText(String.valueOf(s.charAt(2)));
            fourthCodeText.setText(String.valueOf(s.charAt(3)));
        } else if (s.length() == 5) {
            setActiveBorder(fifthCodeText);
            firstCodeText.setText(String.valueOf(s.charAt(0)));
            secondCodeText.setText(String.valueOf(s.charAt(1)));
            thirdCodeText.setText(String.valueOf(s.charAt(2)));
            fourthCodeText.setText(String.valueOf(s.charAt(3)));
            fifthCodeText.setText(String.valueOf(s.charAt(4)));
            // The keyboard is hidden once all five digits are in, but only when getActivity()
            // returns non-null.
            if (getActivity() != null)
                UiHelper.hideKeyboard(getActivity());
            return;
        } else {
            return;
        }
        // Reached only for lengths 0 to 4; the length-5 branch returns first so the fifth
        // character stays shown.
        fifthCodeText.setText("");
    }

}

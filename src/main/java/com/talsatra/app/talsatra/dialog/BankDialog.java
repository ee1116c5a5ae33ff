/*
 * Payment-module picker. newInstance packs three optional amount strings into the arguments,
 * onCreate copies them into fields, and onAttach takes the parent fragment as the listener.
 * onCreateView inflates the layout, wires the views and starts BankModule.fetchBanks, whose
 * callback turns each BankModule into a SimpleItem for the spinner. Pressing pay sends the
 * selected item's id to the listener and closes the dialog. bindViews reads the amount fields, so
 * onCreate must run before onCreateView.
 */
package com.talsatra.app.talsatra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.BankModule;
import com.talsatra.app.talsatra.model.SimpleItem;
import com.talsatra.app.talsatra.adapter.SpinnerItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a payment module and shows up to three amounts. The host returned by
 * getParentFragment() must implement OnPaymentListener.
 */
public class BankDialog extends DialogFragment {

    /**
     * These hold the amount strings from arguments param1, param2 and param3. In bindViews a null
     * one hides its row: the value, the title and, for the first two, a divider.
     */
    private String totalPaid;
    private String userCredit;
    private String userPayment;
    private OnPaymentListener paymentListener;
    private Spinner moduleSpinner;
    private PersianButton payButton;
    private PersianTextView totalPaidText;
    private PersianTextView userCreditText;
    private PersianTextView userPaymentText;
    private View divider2;
    private View divider3;
    private PersianTextView totalPaymentTitleText;
    private PersianTextView currentCreditTitleText;
    private PersianTextView paymentAmountTitleText;


    public BankDialog() {
        // Required empty public constructor
    }

    /**
     * param1 to param3 map to totalPaid, userCredit and userPayment in that order. Passing null
     * for any of them hides that amount in the dialog.
     */
    public static BankDialog newInstance(String param1, String param2, String param3) {
        BankDialog fragment = new BankDialog();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        args.putString("param3", param3);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from the fetch callback. When the fragment is not added, getContext() can be null, so
     * the method returns before touching views or context.
     */
    private void handleResponse(ApiResponse response) {

        // Nothing is bound or shown unless isAdded() returns true.
        if (!isAdded())
            return;

        if (response.success) {
            // On success the result is cast unchecked to a list of BankModule. A null or empty
            // list leaves the spinner without an adapter, so getSelectedItem() stays null and pay
            // only shows a toast.
            List<BankModule> items = (List<BankModule>) response.result;
            if (items == null || items.size() == 0)
                return;

            List<SimpleItem> simpleItemList = new ArrayList<>();

            // Each module becomes a SimpleItem that keeps its id. Its label is the title, or, when
            // the title is null or "", the name BankModule.getTypeName gives for moduleType.
            for (BankModule item : items) {
                SimpleItem simpleItem = new SimpleItem();
                simpleItem.id = item.id;
                String title = item.title != null && !item.title.equals("") ?
                        item.title :
                        BankModule.getTypeName(item.moduleType, getContext());
                simpleItem.name = item.title != null && !item.title.equals("") ?
                        item.title :
                        BankModule.getTypeName(item.moduleType, getContext());
                simpleItemList.add(simpleItem);
            }

            SpinnerItemAdapter bankModuleAdapter = new SpinnerItemAdapter(getContext(), simpleItemList);
            moduleSpinner.setAdapter(bankModuleAdapter);

        } else {

            // On failure each server message is shown as its own toast. A null or empty list shows
            // nothing.
            List<String> msg = response.messages;

            if (msg != null && msg.size() > 0) {
                for (String message : response.messages) {
                    UiHelper.showToast(getContext(), message);
                }
            }
        }

    }

    /**
     * Only the ApiResponse overload of the callback does any work. The String overload ignores its
     * argument.
     */
    private void loadBanks() {

        UploadCallback listener = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {

                handleResponse(response);
            }

            @Override
            public void onResult(String response) {
            }
        };

        BankModule.fetchBanks(getContext(), listener);
    }

    /**
     * Looks up the views, wires the pay button and fills or hides the three amount rows from the
     * fields set in onCreate.
     */
    private void bindViews(View rootView) {
        moduleSpinner = (Spinner) rootView.findViewById(R.id.bankModulesSpinner);
        payButton = (PersianButton) rootView.findViewById(R.id.onlinePaymentBtn);
        totalPaidText = rootView.findViewById(R.id.totalPaidTxt);
        userCreditText = rootView.findViewById(R.id.userCreditTxt);
        userPaymentText = rootView.findViewById(R.id.userPaymentTxt);
        totalPaymentTitleText = rootView.findViewById(R.id.totalPaymentTitleTxt);
        currentCreditTitleText = rootView.findViewById(R.id.currentCreditTitleTxt);
        paymentAmountTitleText = rootView.findViewById(R.id.paymentAmountTitleTxt);
        divider2 = rootView.findViewById(R.id.divider2);
        divider3 = rootView.findViewById(R.id.divider3);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, as after onDetach, the button does nothing. With no spinner
                // selection, as when the fetch failed or returned no modules, a toast shows and
                // the dialog stays open.
                if (paymentListener != null) {
                    if (moduleSpinner.getSelectedItem() != null) {
                        int id = ((SimpleItem) moduleSpinner.getSelectedItem()).id;
                        paymentListener.onModuleSelected(id);
                        // dismiss() runs only after a module id has been delivered.
                        dismiss();
                    } else {
                        UiHelper.showToast(getContext(), "درگاه پرداختی انتخاب نشده است.");
                    }
                }
            }
        });

        if (totalPaid != null) {
            totalPaidText.setText(totalPaid);
        } else {
            totalPaidText.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
            totalPaymentTitleText.setVisibility(View.GONE);
        }

        if (userCredit != null) {
            userCreditText.setText(userCredit);
        } else {
            userCreditText.setVisibility(View.GONE);
            currentCreditTitleText.setVisibility(View.GONE);
            divider3.setVisibility(View.GONE);
        }

        // The payment row has no divider of its own, so only its text and its title are hidden.
        if (userPayment != null) {
            userPaymentText.setText(userPayment);
        } else {
            userPaymentText.setVisibility(View.GONE);
            paymentAmountTitleText.setVisibility(View.GONE);
        }

    }

    /**
     * Dropping the parent reference means a later pay click reaches no detached host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        paymentListener = null;
    }

    // set dialog width
    @Override
    public void onStart() {
        super.onStart();

        // getDialog() and its window may both be null. Width is set to fill the parent and height
        // to wrap content.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (dialog.getWindow() != null)
                dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_bank_dialog, container, false);

        // bindViews runs before loadBanks so that moduleSpinner is set before handleResponse can
        // use it.
        bindViews(view);

        loadBanks();

        // requestFeature must run before the dialog's content is set, and that happens after
        // onCreateView returns, so it is called here.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a parent fragment is accepted as the listener. An activity host, or a parent
        // without the interface, throws when the dialog attaches.
        Object fragment = getParentFragment();
        if (fragment instanceof OnPaymentListener) {
            paymentListener = (OnPaymentListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the dialog is built through newInstance. With the empty
        // constructor all three amounts stay null and every amount row is hidden.
        if (getArguments() != null) {
            totalPaid = getArguments().getString("param1");
            userCredit = getArguments().getString("param2");
            userPayment = getArguments().getString("param3");
        }
    }

    /**
     * Receives the id of the chosen SimpleItem, which is copied from the BankModule id.
     */
    public interface OnPaymentListener {
        void onModuleSelected(int id);
    }

}

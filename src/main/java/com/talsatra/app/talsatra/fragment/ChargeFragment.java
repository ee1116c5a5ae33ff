/*
 * Lets the user top up credit. When the view is created, the available bank modules are fetched
 * into a spinner. Tapping submit parses the amount, takes the selected bank's id and sends a
 * payment request. On success the returned id is opened as a bank link through an ACTION_VIEW
 * intent. While a request is in flight, the button shows a sending label and has no click
 * listener; onChargeResponse restores both. Both response handlers return early once the fragment
 * is no longer added.
 */
package com.talsatra.app.talsatra.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.BankModule;
import com.talsatra.app.talsatra.model.SimpleItem;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.adapter.SpinnerItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChargeFragment extends BaseFragment implements View.OnClickListener {

    private PersianButton submitButton;
    private Spinner bankSpinner;
    private PersianText amountText;

    /**
     * Routes the bank list to onBanksLoaded. The plain-message callback is ignored.
     */
    private void loadBanks() {

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                ChargeFragment.this.onBanksLoaded(response);
            }

            @Override
            public void onResult(String message) {
            }
        };

        BankModule.fetchBanks(context, callback);
    }

    private void findViews() {
        bankSpinner = (Spinner) rootView.findViewById(R.id.frg_charge_spinner_banks);
        amountText = (PersianText) rootView.findViewById(R.id.frg_charge_txt_amount);

        submitButton = (PersianButton) rootView.findViewById(R.id.frg_charge_btn_submit);
        // The fragment itself is the listener; onClick dispatches on the view id.
        submitButton.setOnClickListener(this);
    }

    private void onChargeResponse(ApiResponse response) {
        if (! isAdded()) {
            return;
        }

        // The label and listener are restored before success is checked, so the button works again
        // after either outcome.
        submitButton.setText(getString(R.string.charge));
        submitButton.setOnClickListener(this);

        if (response.success) {
            Object bankId = response.result;

            // The result is concatenated with its toString(). For example, an Integer 42 gives a
            // URL ending in "bank?id=42".
            String bankUrl = "https://core.printshop.example/frontend/web/bank?id=" + bankId;

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(bankUrl));

            context.startActivity(i);
        } else {
            if (response.messages != null && response.messages.size() > 0) {

                // Every server message is shown, one toast each.
                for (String message : response.messages) {
                    UiHelper.showToast(context, message);
                }

            }
        }
    }

    private void submitCharge() {
        String value = this.amountText.getText().toString();
        double amount;

        // An empty or non-numeric amount returns with no message and leaves the button untouched.
        // For example, "12.5" parses to 12.5, while "" throws and returns.
        try {
            amount = Double.parseDouble(value);
        } catch (Exception e) {
            return;
        }

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                ChargeFragment.this.onChargeResponse(response);
            }

            @Override
            public void onResult(String message) {
            }
        };

        // The selection is checked before the button is disabled, so this early return leaves it
        // usable. The spinner has no selection when no banks were loaded.
        if(bankSpinner.getSelectedItem() == null){
            UiHelper.showToast(context, getString(R.string.canNotChargeString));
            return;
        }

        // The cast holds because onBanksLoaded fills the spinner only with SimpleItem entries.
        int bankModuleId = ((SimpleItem) bankSpinner.getSelectedItem()).id;

        // Removing the listener blocks repeat taps until onChargeResponse restores it.
        submitButton.setText(getString(R.string.in_sending));
        submitButton.setOnClickListener(null);

        User.submitPayment(amount, bankModuleId, context, callback);
    }

    private void onBanksLoaded(ApiResponse response) {
        if (! isAdded()) {
            return;
        }

        // The loader is hidden before success is checked, so it clears on failure too.
        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (response.success) {
            List<BankModule> bankModules = (List<BankModule>) response.result;

            // A null or empty list leaves the spinner without an adapter, so a later submit shows
            // the cannot-charge toast.
            if (bankModules == null || bankModules.size() == 0) {
                return;
            }

            List<SimpleItem> simpleItems = new ArrayList<>();

            for (BankModule module : bankModules) {
                SimpleItem simpleItem = new SimpleItem();

                simpleItem.id = module.id;

                if (module.title == null || module.title.equals("")) {
                    BankModule.getTypeName(module.moduleType, context);
                }

                // A null or empty title falls back to the name BankModule.getTypeName gives for
                // the module type.
                simpleItem.name = module.title != null && ! module.title.equals("") ? module.title
                        : BankModule.getTypeName(module.moduleType, context);

                simpleItems.add(simpleItem);
            }

            SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, simpleItems);
            bankSpinner.setAdapter(adapter);

        } else {
            if (response.messages != null && response.messages.size() > 0) {

                for (String message : response.messages) {
                    UiHelper.showToast(context, message);
                }

            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = LayoutInflater.from(context).inflate(R.layout.frg_charge, container, false);

        this.activity.setToolbarTitle(getString(R.string.charge));

        this.findViews();

        this.loadBanks();    // Triggers loadBanks()

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Only the submit button is handled. Other ids fall through and do nothing.
        switch (v.getId()) {
            case R.id.frg_charge_btn_submit: {
                this.submitCharge();
                break;
            }
        }
    }

}

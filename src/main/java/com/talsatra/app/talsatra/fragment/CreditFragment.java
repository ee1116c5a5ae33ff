/*
 * Shows the user's credit. When the view is created, user details are fetched; a successful result
 * is cast to Credit, kept in the credit field and written into the date and amount fields.
 * Pull-to-refresh shows the loader and fetches again. The add-credit button asks the activity to
 * open the charge screen.
 */
package com.talsatra.app.talsatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Credit;
import com.talsatra.app.talsatra.model.User;

public class CreditFragment extends BaseFragment implements View.OnClickListener {

    private SwipeRefreshLayout swipeRefresh;

    private PersianTextView creditText;
    private PersianTextView dateText;
    private PersianTextView remainedText;
    private PersianTextView usableText;
    private PersianTextView managerCreditText;
    private PersianButton addCreditButton;

    /**
     * Holds the last successful result. It stays null until the first success, and a failed
     * response keeps the previous value on screen.
     */
    private Credit credit;

    private void bindCredit() {
        if (this.credit == null) {
            return;
        }

        // The expiry date is shown as provided in expireDatePersian. creditText and usableText
        // both receive credit.usable, while managerCreditText receives credit.credit. Each amount
        // is cast to float and formatted by UiHelper.formatPrice.
        dateText.setText(this.credit.expireDatePersian);
        creditText.setText(UiHelper.formatPrice(this.context, (float) this.credit.usable, true));
        remainedText.setText(UiHelper.formatPrice(this.context, (float) this.credit.remained, true));
        usableText.setText(UiHelper.formatPrice(this.context, (float) this.credit.usable, true));
        managerCreditText.setText(UiHelper.formatPrice(this.context, (float) this.credit.credit, true));

    }

    private void loadCredit() {

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                CreditFragment.this.onCreditLoaded(response);
            }

            @Override
            public void onResult(String message) {
            }
        };

        User.fetchDetails(context, callback);
    }

    private void onCreditLoaded(ApiResponse response) {
        if (! isAdded()) {
            return;
        }

        // The loader and refresh spinner are cleared before success is checked, so both stop on
        // failure as well.
        UiHelper.hideView(rootView, R.id.component_loader_container);

        this.swipeRefresh.setRefreshing(false);

        try {

            // A failed response returns silently. If the result is not a Credit, the cast throws,
            // and the exception message is shown as a toast.
            if (response.success) {
                this.credit = (Credit) response.result;
            } else {
                return;
            }

            this.bindCredit();

        } catch (Exception e) {
            UiHelper.showToast(context, e.getMessage());
        }
    }

    private void findViews() {
        this.swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.frg_credit_swipe_refresh);
        this.creditText = (PersianTextView) rootView.findViewById(R.id.frg_credit_txt_credit);
        this.dateText = (PersianTextView) rootView.findViewById(R.id.frg_credit_txt_date);
        this.remainedText = (PersianTextView) rootView.findViewById(R.id.frg_credit_txt_remained);
        this.usableText = (PersianTextView) rootView.findViewById(R.id.frg_credit_txt_usable);
        this.addCreditButton = (PersianButton) rootView.findViewById(R.id.addCreditBtn);
        this.managerCreditText = (PersianTextView) rootView.findViewById(R.id.frg_credit_txt_manger_credit);

        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh shows the full loader as well as the swipe spinner; onCreditLoaded
                // hides both.
                UiHelper.showView(CreditFragment.this.rootView, R.id.component_loader_container);

                loadCredit();
            }
        });

        addCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation to the charge screen is left to the activity.
                CreditFragment.this.activity.showCharge();
            }
        });

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = LayoutInflater.from(context).inflate(R.layout.frg_credit, container, false);

        this.activity.setToolbarTitle(getString(R.string.credit));

        this.findViews();

        this.loadCredit();    // Triggers loadCredit()

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

}

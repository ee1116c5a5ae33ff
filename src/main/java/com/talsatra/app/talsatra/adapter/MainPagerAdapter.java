/*
 * Three-page checkout pager: page 0 is payment and page 2 the cart. Page 1 depends on company
 * settings: it shows payment again when cart sending is disabled, otherwise an address page told
 * which send options are disabled.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talsatra.app.talsatra.cart.checkout.CartAddressFragment;
import com.talsatra.app.talsatra.cart.checkout.CartFragment;
import com.talsatra.app.talsatra.cart.checkout.CartPaymentFragment;
import com.talsatra.app.talsatra.model.Company;

public class MainPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private Context context;

    public MainPagerAdapter(FragmentManager fm, int behavior, Context context) {
        super(fm, behavior);
        this.context = context;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int i) {

        switch (i) {
            case 0:
                return new CartPaymentFragment();

            case 1:
                Company company = Company.loadCompany(context);
                // A null company leaves both flags false, so the address page is shown.
                boolean laterDisabled = company != null && company.disableSendLater;
                boolean cartDisabled = company != null && company.disableSendCart;

                // For example, a company with disableSendCart set gets a second
                // CartPaymentFragment at position 1.
                if (cartDisabled)
                    return new CartPaymentFragment();
                else
                    return CartAddressFragment.newInstance(laterDisabled, cartDisabled);

            case 2:
                return new CartFragment();

            default:
                return new CartFragment();
        }
    }
}

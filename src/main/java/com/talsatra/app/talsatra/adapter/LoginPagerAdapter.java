/*
 * Two-page login pager: position 0 builds a LoginFragment and position 1 a RegisterHostFragment.
 * Titles come from a fixed array, and createTabView inflates a custom tab showing the matching
 * title.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.auth.LoginFragment;
import com.talsatra.app.talsatra.auth.RegisterHostFragment;

import java.util.ArrayList;
import java.util.List;

public class LoginPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    /**
     * Index order matches getItem: entry 0 titles the login page, entry 1 the registration page.
     */
    private String[] titles = {"ورود", "ثبت نام"};
    private Context context;

    List<TextView> tabViews = new ArrayList<>();

    public LoginPagerAdapter(FragmentManager fm, int behavior, Context context) {
        super(fm, behavior);
        this.context = context;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than 0 or 1 throws ArrayIndexOutOfBoundsException.
        return titles[position];
    }

    @Override
    public Fragment getItem(int i) {

        switch (i) {
            case 0:
                return new LoginFragment();

            case 1:
                return new RegisterHostFragment();

            default:
                // Any other index also gets a login page.
                return new LoginFragment();
        }
    }

    public View createTabView(int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.login_register_tab_layout, null);
        TextView textView = view.findViewById(R.id.tabTitle);
        textView.setText(getPageTitle(i));
        // Each created title view is kept, in call order, including repeats for the same index.
        tabViews.add(textView);
        return view;
    }

}

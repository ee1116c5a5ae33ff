package com.talsatra.app.talsatra.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talsatra.app.talsatra.view.activity.ActivityMain;

/**
 * Base for the app's fragments. context and activity are set in onCreate(), so subclasses use
 * them only after that call.
 */
public class BaseFragment extends Fragment {

    protected Context context;
    protected ActivityMain activity;
    protected View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = getActivity();

        // Throws ClassCastException unless the host is an ActivityMain. Subclasses call activity
        // methods without null checks.
        activity = (ActivityMain) this.context;
    }

}

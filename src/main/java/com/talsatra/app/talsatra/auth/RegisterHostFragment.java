package com.talsatra.app.talsatra.auth;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.m;

import com.talsatra.app.talsatra.R;

/**
 * Runs registration in two steps inside R.id.main: RegisterFragment first, then
 * ActivationFragment. The credentials are held here until activation succeeds.
 */
public class RegisterHostFragment extends Fragment
        implements RegisterFragment.RegisterListener,
        ActivationFragment.OnActivationListener {

    private OnRegisterListener listener;
    private String username;
    private String password;

    public RegisterHostFragment() {
    }

    @Override
    public void E0() {
        super.E0();
        listener = null;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_frg_dialog_register_page, container, false);

        // Every view creation places the first step, RegisterFragment, into R.id.main.
        m transaction = P().a();
        transaction.b(R.id.main, new RegisterFragment());
        transaction.a("registerFrg");
        transaction.b();

        return view;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        if (a0() instanceof OnRegisterListener) {
            listener = (OnRegisterListener) a0();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onMobileSubmitted(String mobile) {


        ActivationFragment frg = new ActivationFragment();
        frg.setMobile(mobile);

        m transaction = P().a();
        transaction.b(R.id.main, frg);
        transaction.a("activeMobileFrg");
        transaction.b();
    }

    @Override
    public void onCredentialsSubmitted(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void c(@Nullable Bundle savedInstanceState) {
        super.c(savedInstanceState);

        if (O() != null) {
            O().getString("param1");
            O().getString("param2");
        }
    }

    @Override
    public void onActivationSuccess() {
        listener.onRegister(username, password);
        P().f();
    }


    public interface OnRegisterListener {
        void onRegister(String username, String password);
    }
}

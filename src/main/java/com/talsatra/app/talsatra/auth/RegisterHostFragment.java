/*
 * Runs the two-step sign-up inside its own child fragment manager. RegisterFragment comes first,
 * then an ActivationFragment for the submitted mobile number, and each step is swapped into
 * R.id.main. Credentials handed over through onCredentialsSubmitted are kept in fields and saved
 * in the instance state, so they survive recreation. When activation succeeds, they are forwarded
 * to the parent's OnRegisterListener. The parent fragment must implement that interface, or
 * attaching fails.
 */
package com.talsatra.app.talsatra.auth;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.talsatra.app.talsatra.R;

public class RegisterHostFragment extends Fragment
        implements RegisterFragment.RegisterListener,
        ActivationFragment.OnActivationListener {

    private OnRegisterListener listener;
    private String username;
    private String password;

    public RegisterHostFragment() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_frg_dialog_register_page, container, false);

        // The first step, RegisterFragment, is placed into R.id.main only when no step is there
        // yet.
        if (getChildFragmentManager().findFragmentById(R.id.main) == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.main, new RegisterFragment());
            // The back stack entry lets back navigation remove this step inside the child manager.
            transaction.addToBackStack("registerFrg");
            transaction.commit();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof OnRegisterListener) {
            listener = (OnRegisterListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onMobileSubmitted(String mobile) {


        // The number goes into the new step before the commit, so the step has it by the time it
        // is shown.
        ActivationFragment frg = new ActivationFragment();
        frg.setMobile(mobile);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Replacing R.id.main swaps out RegisterFragment. The "activeMobileFrg" entry lets back
        // return to it.
        transaction.replace(R.id.main, frg);
        transaction.addToBackStack("activeMobileFrg");
        transaction.commit();
    }

    @Override
    public void onCredentialsSubmitted(String username, String password) {
        // Kept only until onActivationSuccess. If activation succeeds before this is called, both
        // values passed on are null.
        this.username = username;
        this.password = password;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the pair written by onSaveInstanceState. On first creation both stay null.
        if (savedInstanceState != null) {
            username = savedInstanceState.getString("username");
            password = savedInstanceState.getString("password");
        }

        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onActivationSuccess can still pass the credentials on after the fragment
        // is recreated.
        outState.putString("username", username);
        outState.putString("password", password);
    }

    @Override
    public void onActivationSuccess() {
        // The parent is notified first. Then the most recent child back stack entry, normally the
        // activation step, is popped at once.
        listener.onRegister(username, password);
        getChildFragmentManager().popBackStackImmediate();
    }


    /**
     * Implemented by the parent fragment, which receives the credentials only after activation has
     * succeeded.
     */
    public interface OnRegisterListener {
        void onRegister(String username, String password);
    }
}

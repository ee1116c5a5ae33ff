/*
 * Lists the user's saved addresses in a RecyclerView and offers buttons to add, edit and delete
 * them. onCreateView binds the views and calls loadAddresses, whose result fills AddressAdapter.
 * Adding and editing are handed to the host activity. Deleting goes through RemoveAddressDialog,
 * and its confirmation comes back through onAddressRemoveConfirmed into deleteAddress; on success
 * the row is removed locally by its position, without fetching the list again.
 */
package com.talsatra.app.talsatra.ui.address;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.model.Address;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.adapter.AddressAdapter;
import com.talsatra.app.talsatra.dialog.RemoveAddressDialog;
import com.talsatra.app.talsatra.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class AddressListFragment extends BaseFragment implements RemoveAddressDialog.OnRemoveAddressListener {
    private AddressAdapter addressAdapter;
    private RecyclerView addressList;
    private PersianButton newAddressButton;

    public AddressListFragment() {
        // Required empty public constructor
    }

    /**
     * Called once from onCreateView; the list is not reloaded after a delete.
     */
    private void loadAddresses() {
        UploadCallback responseCallback = new UploadCallback() {
            @Override
            public void onResult(String response) {

            }

            @Override
            public void onResult(ApiResponse response) {
                handleAddressesResult(response);
            }
        };

        UiHelper.showView(rootView, R.id.component_loader_container);
        User.fetchList(context, responseCallback);
    }

    private void handleAddressesResult(ApiResponse response) {
        // Skips responses that arrive after the fragment is detached, since views and resources
        // are then unavailable.
        if (!isAdded()) {
            return;
        }

        UiHelper.hideView(rootView, R.id.component_loader_container);
        // The new-address button is made visible here once the list request answers, whether or
        // not it succeeded.
        newAddressButton.setVisibility(View.VISIBLE);
        if (response.success) {
            List<Address> address = (List<Address>) response.result;
            // An empty list still replaces the adapter data below, so the screen shows no rows
            // plus a toast.
            if (address.size() == 0) {
                UiHelper.showToast(getContext(), getString(R.string.noAddressString));
            }
            addressAdapter.setAddresses(address);
            // Replays the slide-in layout animation set up in bindViews for the newly set items.
            UiHelper.runLayoutAnimation(addressList);
        } else {
            if (response.messages != null && response.messages.size() > 0) {
                for (String message : response.messages) {
                    UiHelper.showToast(context, message);
                }
            }
        }
    }

    private void handleDeleteResult(ApiResponse response, int position) {
        if (!isAdded()) {
            return;
        }

        UiHelper.hideView(rootView, R.id.component_loader_container);
        if (response.success) {
            // Removes the row at the position captured when the dialog opened, so the adapter must
            // not have been reordered in between.
            addressAdapter.removeAddress(position);
        } else {
            if (response.messages != null && response.messages.size() > 0) {
                for (String message : response.messages) {
                    UiHelper.showToast(context, message);
                }
            }
        }
    }

    /**
     * addressId identifies the record for the request, while position is kept only for updating
     * the adapter after the reply.
     */
    private void deleteAddress(final int addressId, final int position) {
        UploadCallback response = new UploadCallback() {
            @Override
            public void onResult(String response) {

            }

            @Override
            public void onResult(ApiResponse response) {
                handleDeleteResult(response, position);
            }
        };

        Address.fetchAddress(context, addressId, response);
        // Shown here and hidden again by handleDeleteResult.
        UiHelper.showView(rootView, R.id.component_loader_container);
    }

    private void bindViews(View rootView) {
        addressList = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        newAddressButton = (PersianButton) rootView.findViewById(R.id.newAddressBtn);
        newAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showNewAddressFragment();
            }
        });

        // The adapter starts with an empty list and is filled by handleAddressesResult.
        addressAdapter = new AddressAdapter(getContext(), new ArrayList<Address>(), new AddressAdapter.AddressActionListener() {
            @Override
            public void onAddressDeleted(int addressId, int position, String addressString) {
                // The dialog is shown in the child fragment manager and carries the id, position
                // and text of the chosen address. Its confirmation reaches this fragment through
                // onAddressRemoveConfirmed, since the fragment implements the dialog's listener
                // interface.
                RemoveAddressDialog.newInstance(addressId, position, addressString).show(getChildFragmentManager(), "dialog_remove_item");
            }

            @Override
            public void onAddressSelected(Address address) {
                activity.showEditAddressFragment(address);
            }
        });

        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_slide_from_bottom);
        addressList.setLayoutAnimation(animation);
        addressList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The layout manager and animation must be set before any data arrives, so that
        // runLayoutAnimation has something to replay.
        addressList.setAdapter(addressAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_frg_user_address, container, false);
        activity.setToolbarTitle(getString(R.string.addressListString));
        bindViews(rootView);
        loadAddresses();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onAddressRemoveConfirmed(int addressId, int position) {
        deleteAddress(addressId, position);
    }
}

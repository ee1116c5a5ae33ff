/*
 * Shows a form for creating a new address or editing an existing one, depending on whether an
 * Address came in through the fragment arguments. onCreate reads that argument, and onCreateView
 * inflates the layout, binds the views and starts loadCities. The city result fills citySpinner.
 * Choosing a city calls loadStates, and that result fills stateSpinner, so the state list always
 * depends on a chosen city. Submitting validates the three text fields, reads both spinner
 * selections and sends either an update or an add request; its result closes the screen on success
 * or shows the server messages as toasts.
 */
package com.talsatra.app.talsatra.ui.address;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.model.Address;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Region;
import com.talsatra.app.talsatra.model.SimpleItem;
import com.talsatra.app.talsatra.model.State;
import com.talsatra.app.talsatra.adapter.SpinnerItemAdapter;
import com.talsatra.app.talsatra.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class AddressFormFragment extends BaseFragment {
    /**
     * The text views and spinners are set in bindViews and read again at submit time, so they must
     * exist before either callback chain runs.
     */
    private PersianText addressText;
    private Spinner stateSpinner;
    private Spinner citySpinner;
    private PersianText phoneText;
    private PersianText userNameText;
    private PersianButton submitButton;

    public AddressFormFragment() {
        // Required empty public constructor
    }

    /**
     * The address is stored under the key "address", which onCreate reads back. Passing null gives
     * the new-address form, because onCreate then leaves address null.
     */
    public static AddressFormFragment newInstance(Address address) {
        AddressFormFragment fragment = new AddressFormFragment();
        Bundle args = new Bundle();
        args.putSerializable("address", address);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null means new-address mode; non-null means edit mode. It is checked in bindViews, in the
     * submit click handler and while choosing the preselected spinner rows.
     */
    private Address address;
    /**
     * Counts loadStates calls so that only the newest states response is applied.
     */
    private int statesRequestCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are absent when the no-argument constructor is used without newInstance,
        // so address stays null and the form opens empty.
        if (getArguments() != null) {
            address = (Address) getArguments().getSerializable("address");
        }
    }

    private void bindViews(View rootView) {
        userNameText = (PersianText) rootView.findViewById(R.id.addressUserNameExt);
        phoneText = (PersianText) rootView.findViewById(R.id.addressPhoneExt);


        // The spinner fields are assigned to the view ids exactly as written here; keep this
        // pairing when changing the layout.
        stateSpinner = (Spinner) rootView.findViewById(R.id.frg_product_order_address_spinner_city);
        citySpinner = (Spinner) rootView.findViewById(R.id.frg_product_order_address_spinner_state);
        addressText = (PersianText) rootView.findViewById(R.id.frg_product_order_address_txt_address);

        submitButton = (PersianButton) rootView.findViewById(R.id.frg_product_order_address_btn_submit);
        // Runs after submitButton is found, because populateForm relabels that button.
        if (address != null) {
            populateForm(address);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The mode is decided at click time from the address field, not stored separately.
                if (address != null) {
                    submitEditAddress();
                } else {
                    submitNewAddress();
                }
            }
        });
    }

    private void populateForm(Address address) {
        userNameText.setText(address.username);
        phoneText.setText(address.phone);
        addressText.setText(address.address);
        // The edit title set here replaces the new-address title that onCreateView set just before
        // it called bindViews.
        submitButton.setText(getString(R.string.editAddressString));
        activity.setToolbarTitle(getString(R.string.editAddressString));
    }

    private void loadStates(int stateId) {
        // Each call takes the next number and captures it. For example, choosing city A sends
        // request 1 and then city B sends request 2. If request 1 answers after that, 1 != 2 and
        // it is dropped, so an older list never replaces a newer one.
        final int requestNumber = ++statesRequestCount;
        UploadCallback responseCallback = new UploadCallback() {
            @Override
            public void onResult(String response) {

            }

            @Override
            public void onResult(ApiResponse response) {
                if (requestNumber != statesRequestCount) {
                    return;
                }
                populateStates(response);
            }
        };

        // The loader is hidden again only by populateStates, which dropped responses never reach.
        UiHelper.showView(rootView, R.id.component_loader_container);
        State.fetchStates(stateId, context, responseCallback);
    }

    private void loadCities() {
        UploadCallback responseCallback = new UploadCallback() {
            @Override
            public void onResult(String response) {

            }

            @Override
            public void onResult(ApiResponse response) {
                populateCities(response);
            }
        };

        // The returned list fills citySpinner through populateCities; states are not requested
        // until a city is selected there.
        UiHelper.showView(rootView, R.id.component_loader_container);
        Region.fetchAll(context, responseCallback);
    }

    private void populateStates(ApiResponse response) {
        // The response may arrive after the fragment is detached, when getString and the views can
        // no longer be used, so the result is discarded.
        if (!isAdded()) {
            return;
        }

        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (response.success) {
            List<State> states = (List<State>) response.result;
            List<SimpleItem> data = new ArrayList<SimpleItem>();
            // Defaults to the first row when no id matches or when creating a new address. The
            // loop does not break, so if ids repeat, the last match wins. With ids [5, 7, 9] and
            // address.cityId 7, row 1 is selected.
            int selectedStateIndex = 0;
            for (int i = 0; i < states.size(); i++) {
                SimpleItem simpleItem = new SimpleItem();
                simpleItem.id = states.get(i).id;
                if (address != null) {
                    if (address.cityId == simpleItem.id) {
                        selectedStateIndex = i;
                    }
                }
                simpleItem.name = states.get(i).name;
                data.add(simpleItem);
            }

            // Application of the Array to the Spinner
            SpinnerItemAdapter spinnerAdapter = new SpinnerItemAdapter(context, data);
            stateSpinner.setAdapter(spinnerAdapter);
            stateSpinner.setSelection(selectedStateIndex);
            // This listener does nothing with the selection; the value is read later through
            // getSelectedItem at submit time.
            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int position, long id) {
                    SimpleItem selectedState = (SimpleItem) arg0.getItemAtPosition(position);

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
        } else {
            // A failed response with no messages leaves the spinner unchanged and shows nothing.
            if (response.messages != null && response.messages.size() > 0) {
                for (String message : response.messages) {
                    UiHelper.showToast(context, message);
                }
            }
        }
    }

    private void populateCities(ApiResponse response) {
        if (!isAdded()) {
            return;
        }

        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (response.success) {
            List<Region> cities = (List<Region>) response.result;
            List<SimpleItem> data = new ArrayList<SimpleItem>();
            // Same matching as in populateStates, but against address.stateId. A new address
            // starts on the first city.
            int selectedCityIndex = 0;
            for (int i = 0; i < cities.size(); i++) {
                SimpleItem simpleItem = new SimpleItem();
                simpleItem.id = cities.get(i).id;
                if (address != null) {
                    if (address.stateId == simpleItem.id) {
                        selectedCityIndex = i;
                    }
                }
                simpleItem.name = cities.get(i).name;
                data.add(simpleItem);
            }

            // Application of the Array to the Spinner
            SpinnerItemAdapter spinnerAdapter = new SpinnerItemAdapter(context, data);
            citySpinner.setAdapter(spinnerAdapter);
            citySpinner.setSelection(selectedCityIndex);
            citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int position, long id) {
                    SimpleItem selectedCity = (SimpleItem) arg0.getItemAtPosition(position);
                    // Every selection starts a new states request, including the selection the
                    // spinner reports for its first row, so stateSpinner is rebuilt each time the
                    // city changes.
                    loadStates(selectedCity.id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
        } else {
            if (response.messages != null && response.messages.size() > 0) {
                for (String message : response.messages) {
                    UiHelper.showToast(context, message);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_frg_address_new, container, false);
        // Set before bindViews so that populateForm can replace it with the edit title when an
        // address is present.
        activity.setToolbarTitle(getString(R.string.newAddressTitleString));
        bindViews(rootView);
        // Starts the only request made on creation; everything else follows from the city
        // selection.
        loadCities();

        return rootView;
    }

    private void submitEditAddress() {
        // Validation runs before anything else, so a failed check sends nothing and leaves the
        // loader hidden.
        if (!validateInputs()) {
            return;
        }

        UploadCallback saveResultCallback = new UploadCallback() {
            @Override
            public void onResult(String response) {

            }

            @Override
            public void onResult(ApiResponse response) {
                handleEditResult(response);
            }
        };

        // getSelectedItem returns null on a spinner with no adapter or no items; then nothing is
        // sent.
        SimpleItem selectedCity = (SimpleItem) citySpinner.getSelectedItem();
        SimpleItem selectedState = (SimpleItem) stateSpinner.getSelectedItem();
        // Returns silently, with no toast, when either list has not loaded yet.
        if (selectedCity == null || selectedState == null) {
            return;
        }
        UiHelper.showView(rootView, R.id.component_loader_container);
        // The existing address id is what separates this request from addAddress; the text values
        // are sent exactly as typed.
        Address.updateAddress(context, address.id, userNameText.getText().toString(),
                phoneText.getText().toString(), selectedCity.id, selectedState.id,
                addressText.getText().toString(), saveResultCallback);
    }

    private void handleEditResult(ApiResponse response) {
        if (!isAdded()) {
            return;
        }

        if (response.success) {
            // The loader is hidden in both branches, before any toast or navigation.
            UiHelper.hideView(rootView, R.id.component_loader_container);
            UiHelper.showToast(context, getString(R.string.addressEditedSuccessfulyString));
            // Leaves the form once the save succeeds, returning to the previous screen.
            activity.onBackPressed();
        } else {
            UiHelper.hideView(rootView, R.id.component_loader_container);
            if (response.messages != null && response.messages.size() > 0) {
                List<String> messages = response.messages;
                for (String message : messages) {
                    UiHelper.showToast(context, message);
                }
            }
        }
    }

    private boolean validateInputs() {
        // The checks run in this order, so only the first empty field is reported per tap. A null
        // text counts as valid, and whitespace-only text passes because only "" is rejected.
        if (phoneText.getText() != null && phoneText.getText().toString().equals("")) {
            UiHelper.showToast(context, getString(R.string.userPhoneNumberCannotBeEmptyString));
            return false;
        } else if (userNameText.getText() != null && userNameText.getText().toString().equals("")) {
            UiHelper.showToast(context, getString(R.string.userNameCannotBeEmptyString));
            return false;
        } else if (addressText.getText() != null && addressText.getText().toString().equals("")) {
            UiHelper.showToast(context, getString(R.string.addressCannotBeEmptyString));
            return false;
        }

        return true;
    }

    /**
     * Same flow as handleEditResult, except that the loader is hidden after the toast and the back
     * navigation rather than before them.
     */
    private void handleSaveResult(ApiResponse response) {
        if (!isAdded()) {
            return;
        }

        if (response.success) {
            UiHelper.showToast(context, getString(R.string.addressAddedSuccessfulyString));
            activity.onBackPressed();
        } else {
            if (response.messages != null && response.messages.size() > 0) {
                List<String> messages = response.messages;
                for (String message : messages) {
                    UiHelper.showToast(context, message);
                }
            }
        }

        // Runs on both success and failure, after the toasts.
        UiHelper.hideView(rootView, R.id.component_loader_container);
    }

    private void submitNewAddress() {
        if (!validateInputs()) {
            return;
        }

        UploadCallback saveResultCallback = new UploadCallback() {
            @Override
            public void onResult(String response) {

            }

            @Override
            public void onResult(ApiResponse response) {
                handleSaveResult(response);
            }
        };

        SimpleItem selectedCity = (SimpleItem) citySpinner.getSelectedItem();
        SimpleItem selectedState = (SimpleItem) stateSpinner.getSelectedItem();
        if (selectedCity == null || selectedState == null) {
            return;
        }
        UiHelper.showView(rootView, R.id.component_loader_container);
        // Spinner selections supply the two ids; no address id is sent because the server creates
        // a new record.
        Address.addAddress(context, userNameText.getText().toString(), phoneText.getText().toString(), selectedCity.id, selectedState.id, addressText.getText().toString(), saveResultCallback);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


}

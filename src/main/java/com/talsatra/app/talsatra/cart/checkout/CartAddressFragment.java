/*
 * Drives the address and shipping step of checkout through three chained spinners: the user's
 * saved addresses, the shipping categories for the chosen address, and the shipping methods of the
 * chosen category. Each selection clears everything below it in the chain. It then reports ids,
 * the decide-later flag and the shipping price to the parent fragment through AddressListener, and
 * starts the next server fetch. Fetch results come back through UploadCallback and fill the next
 * spinner. The fetched lists are kept in fields so later selections can look up completeness,
 * description and price by id. A decide-later checkbox hides the shipping and new-address
 * sections, and while it is checked the reported price is zero.
 */
package com.talsatra.app.talsatra.cart.checkout;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.adapter.SpinnerItemAdapter;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.model.Address;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Product4;
import com.talsatra.app.talsatra.model.ShippingAddress;
import com.talsatra.app.talsatra.model.SimpleItem;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class CartAddressFragment extends BaseFragment {


    /**
     * Read from the "param1" argument in onCreate; when true the decide-later row is gone.
     */
    private boolean hideDecideLater;
    private Spinner addressSpinner;
    private Spinner sendTypeCategorySpinner;
    private Spinner sendTypePriceSpinner;
    private PersianTextView sendTypeDescriptionText;
    private PersianTextView addressMessageText;
    private PersianButton newAddressButton;
    private PersianButton editAddressButton;
    /**
     * Result of the last successful address fetch; isAddressComplete and findAddress search it by
     * id.
     */
    private List<Address> addresses;
    /**
     * Id of the item last picked in the address spinner, -1 for the placeholder; it is also sent
     * with the shipping method fetch and used by the edit button.
     */
    private int selectedAddressId;
    /**
     * True only from the end of bindViews until the next address selection, so that one selection
     * can keep a decide-later state restored from the listener.
     */
    private boolean restoreDecideLater;
    private CheckBox decideLaterCheckBox;
    private ConstraintLayout decideLaterHolder;
    private ConstraintLayout sendTypeHolder;
    private ConstraintLayout newAddressHolder;
    private ProgressBar progressBar;
    private List<ShippingAddress> categories;
    /**
     * Shipping methods for the selected category; getMethodDescription and getMethodPrice return
     * empty text and zero while it is null or has no matching id.
     */
    private List<Product4> shippingMethods;

    /**
     * Clears what hangs below the category: unchecks decide-later and resets category, method and
     * price in the listener, while the address id stays. If the box was checked, unchecking it
     * also fires the checkbox listener, which makes the shipping sections visible again.
     */
    private void clearSendType() {
        if (listener != null) {
            listener.setDecideLater(false);
            decideLaterCheckBox.setChecked(false);
            listener.setCategoryId(-1);
            listener.setShippingMethodId(-1);
            listener.setSendTypePrice(0);
        }
    }

    /**
     * Same as clearSendType but also resets the address id to -1; runs whenever a new address is
     * picked.
     */
    private void resetSelections() {
        if (listener != null) {
            listener.setDecideLater(false);
            decideLaterCheckBox.setChecked(false);
            listener.setAddressId(-1);
            listener.setCategoryId(-1);
            listener.setShippingMethodId(-1);
            listener.setSendTypePrice(0);
        }
    }

    private void updateDecideLaterVisibility() {
        decideLaterHolder.setVisibility(hideDecideLater ? View.GONE : View.VISIBLE);
    }

    /**
     * Packs the two flags as "param1" and "param2"; onCreate stores only param1 in a field.
     */
    public static CartAddressFragment newInstance(boolean hideDecideLater, boolean allowUnselect) {
        CartAddressFragment fragment = new CartAddressFragment();
        Bundle args = new Bundle();
        args.putBoolean("param1", hideDecideLater);
        args.putBoolean("param2", allowUnselect);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Guarded by isAdded because the reply can arrive after the fragment has left its host. A
     * placeholder with id -1 goes first only when there are two or more addresses. With a single
     * address, that address is the spinner's initial selection, so its categories load without the
     * user touching anything.
     */
    private void onAddressesLoaded(ApiResponse response) {
        if (!isAdded()) {
            return;
        }

        if (response.success) {
            addresses = (List<Address>) response.result;

            if (addresses == null) {
                return;
            }

            List<SimpleItem> items = new ArrayList<>();

            if (addresses.size() > 1) {
                SimpleItem simpleItem = new SimpleItem();
                simpleItem.id = -1;
                simpleItem.name = "انتخاب ادرس قبلی";
                items.add(simpleItem);
            }

            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                SimpleItem simpleItem = new SimpleItem();
                simpleItem.id = address.id;

                // Each non-empty part is followed by a dash and the phone ends the text; e.g.
                // province "A", city "B", address "C", empty username and phone "P" give
                // "A-B-C-P".
                String addressText = "";

                addressText = !address.ostanName.equals("") ? addressText + address.ostanName + "-" : addressText;
                addressText = !address.cityName.equals("") ? addressText + address.cityName + "-" : addressText;
                addressText = !address.address.equals("") ? addressText + address.address + "-" : addressText;
                addressText = !address.username.equals("") ? addressText + address.username + "-" : addressText;
                addressText = addressText + (!address.phone.equals("") ? address.phone : "");

                simpleItem.name = addressText;
                items.add(simpleItem);
            }

            SpinnerItemAdapter itemAdapter = new SpinnerItemAdapter(context, items);
            // Setting the adapter gives the spinner an initial selection, which runs the address
            // selection listener installed in bindViews.
            addressSpinner.setAdapter(itemAdapter);
        } else {
            // On failure every server message is shown as a separate toast, and the spinner keeps
            // its previous adapter.
            if (response.messages != null) {
                if (response.messages.size() > 0) {
                    for (String msg : response.messages) {
                        UiHelper.showToast(context, msg);
                    }
                }
            }
        }

    }

    private void onCategoriesLoaded(ApiResponse response) {
        if (!isAdded()) {
            return;
        }

        // The progress bar shown by loadCategories is hidden before the result is checked, so it
        // also goes away on failure.
        progressBar.setVisibility(View.GONE);

        if (response.success) {
            categories = (List<ShippingAddress>) response.result;

            List<SimpleItem> items = new ArrayList<>();

            // As with addresses, the -1 placeholder appears only with two or more categories.
            if (categories.size() > 1) {
                SimpleItem simpleItem = new SimpleItem();
                simpleItem.id = -1;
                simpleItem.name = "انتخاب کنید";
                items.add(simpleItem);
            }

            for (ShippingAddress address : categories) {
                SimpleItem simpleItem = new SimpleItem();
                simpleItem.id = address.id;
                simpleItem.name = address.name;

                items.add(simpleItem);
            }

            SpinnerItemAdapter itemAdapter = new SpinnerItemAdapter(context, items);
            sendTypeCategorySpinner.setAdapter(itemAdapter);
        } else {
            if (response.messages != null) {
                if (response.messages.size() > 0) {
                    for (String msg : response.messages) {
                        UiHelper.showToast(context, msg);
                    }
                }
            }
        }
    }

    private void onShippingMethodsLoaded(ApiResponse response) {
        if (!isAdded()) {
            return;
        }

        progressBar.setVisibility(View.GONE);

        if (response.success) {
            shippingMethods = (List<Product4>) response.result;

            // An empty or missing list shows a fixed message in the description text. The method
            // spinner keeps the null adapter it got when the category was picked.
            if (shippingMethods == null || shippingMethods.size() == 0) {
                sendTypeDescriptionText.setText("برای این دسته روش ارسالی ثبت نشده است.");
                return;
            }

            List<SimpleItem> items = new ArrayList<>();

            if (shippingMethods.size() > 1) {
                SimpleItem simpleItem = new SimpleItem();
                simpleItem.id = -1;
                simpleItem.name = "انتخاب کنید";
                items.add(simpleItem);
            }

            for (Product4 address : shippingMethods) {
                SimpleItem simpleItem = new SimpleItem();
                simpleItem.id = address.id;
                simpleItem.name = address.name;

                items.add(simpleItem);
            }

            SpinnerItemAdapter itemAdapter = new SpinnerItemAdapter(context, items);
            sendTypePriceSpinner.setAdapter(itemAdapter);
        } else {
            if (response.messages != null) {
                if (response.messages.size() > 0) {
                    for (String msg : response.messages) {
                        UiHelper.showToast(context, msg);
                    }
                }
            }
        }
    }

    /**
     * Only the ApiResponse form of the callback is handled; the String form is left empty.
     */
    private void loadAddresses() {
        User.fetchList(context, new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                onAddressesLoaded(response);
            }

            @Override
            public void onResult(String result) {

            }
        });
    }


    /**
     * Wires views and listeners. It must run before loadAddresses, so that the address spinner's
     * listener is in place when its adapter arrives. It ends by restoring the checkbox from the
     * listener and setting restoreDecideLater.
     */
    private void bindViews(View view) {
        addressSpinner = view.findViewById(R.id.addressListSpinner);
        sendTypePriceSpinner = view.findViewById(R.id.sendTypePriceCount);
        sendTypeCategorySpinner = view.findViewById(R.id.sendTypeCategory);
        sendTypeDescriptionText = view.findViewById(R.id.sendTypeDescriptionTxt);
        addressMessageText = view.findViewById(R.id.addressMostSelectedTxt);
        newAddressHolder = view.findViewById(R.id.newAddressHolder);
        sendTypeHolder = view.findViewById(R.id.sendTypeHolder);

        // start both send type spinners with an empty adapter
        SpinnerItemAdapter tmpAdapter = new SpinnerItemAdapter(context, new ArrayList<SimpleItem>());
        sendTypeCategorySpinner.setAdapter(tmpAdapter);
        sendTypePriceSpinner.setAdapter(tmpAdapter);

        progressBar = view.findViewById(R.id.sendTypeProgressBar);
        decideLaterHolder = view.findViewById(R.id.decideLaterHolder);
        decideLaterCheckBox = view.findViewById(R.id.decideLaterRadio);
        newAddressButton = view.findViewById(R.id.newAddressBtn);
        editAddressButton = view.findViewById(R.id.editAddressBtn);

        newAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showNewAddressFragment();
            }
        });

        decideLaterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Hiding both sections while checked means no new address or shipping choice can
                // be made until the box is unchecked.
                sendTypeHolder.setVisibility(b ? View.GONE : View.VISIBLE);
                newAddressHolder.setVisibility(b ? View.GONE : View.VISIBLE);

                if (listener != null) {
                    listener.setDecideLater(b);
                    // getSelectedPrice gives 0 while checked and the current method's price once
                    // unchecked, so the parent's price follows the box.
                    listener.setSendTypePrice(getSelectedPrice());
                }
            }
        });

        decideLaterHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on the row toggles the box, which runs the checked listener
                // above.
                decideLaterCheckBox.toggle();
            }
        });

        sendTypeHolder.setVisibility(View.VISIBLE);
        newAddressHolder.setVisibility(View.VISIBLE);

        addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SimpleItem item = (SimpleItem) parent.getItemAtPosition(position);

                // Everything below the address is cleared before anything reloads, so a stale
                // category or method is never reported for the new address. The first selection
                // after the view is built keeps a restored decide-later choice.
                boolean keepDecideLater = restoreDecideLater && decideLaterCheckBox.isChecked();
                restoreDecideLater = false;
                resetSelections();
                if (keepDecideLater) {
                    decideLaterCheckBox.setChecked(true);
                }
                sendTypeDescriptionText.setText("");
                // Null adapters make getSelectedItem return null, so getSelectedPrice reports 0
                // until new methods arrive.
                sendTypeCategorySpinner.setAdapter(null);
                sendTypePriceSpinner.setAdapter(null);

                selectedAddressId = item.id;

                // The -1 placeholder asks for an address and starts no fetch, so the listener
                // keeps address id -1.
                if (item.id == -1) {
                    addressMessageText.setText(getString(R.string.addressRequire));
                    addressMessageText.setVisibility(View.VISIBLE);
                    editAddressButton.setVisibility(View.GONE);
                } else {
                    // An address with a zero city or state id shows the edit button instead; no id
                    // goes to the listener and no categories load.
                    if (!isAddressComplete(item.id)) {
                        editAddressButton.setVisibility(View.VISIBLE);
                        addressMessageText.setVisibility(View.VISIBLE);
                        addressMessageText.setText(getString(R.string.addressNeedEdit));
                    } else {
                        editAddressButton.setVisibility(View.GONE);
                        addressMessageText.setVisibility(View.GONE);
                        if (listener != null) {
                            listener.setAddressId(item.id);
                        }
                        loadCategories(item.id);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sendTypeCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sendTypeDescriptionText.setText("");
                // Any category pick, including the placeholder, unchecks decide-later and clears
                // category, method and price before the method list is emptied.
                clearSendType();

                SimpleItem item = (SimpleItem) parent.getItemAtPosition(position);

                sendTypePriceSpinner.setAdapter(null);

                // The placeholder stops here, leaving the method spinner without an adapter.
                if (item.id != -1) {
                    if (listener != null) {
                        listener.setCategoryId(item.id);
                    }
                    loadShippingMethods(item.id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sendTypePriceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SimpleItem item = (SimpleItem) parent.getItemAtPosition(position);
                sendTypeDescriptionText.setText("");

                // For the placeholder id -1 both lookups normally find nothing, giving empty text
                // and price 0.
                String descriptionText = getMethodDescription(item.id);
                double methodPrice = getMethodPrice(item.id);

                // Description and formatted price are joined by a newline; e.g. description "D"
                // with price 50000 gives "D", a newline, then 50000 formatted, while an empty
                // description with price 0 gives an empty string.
                String txt = descriptionText + (descriptionText.equals("") ? "" : "\n") + (methodPrice == 0 ? "" : UiHelper.formatPrice(getContext(), (float) methodPrice, true));

                if (item.id != -1) {
                    sendTypeDescriptionText.setText(txt);
                }

                // Reported even for the placeholder, so choosing it sets the method id to -1 and
                // the price normally to 0.
                if (listener != null) {
                    listener.setShippingMethodId(item.id);
                    listener.setSendTypePrice(getMethodPrice(item.id));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        editAddressButton.setVisibility(View.GONE);
        editAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectedAddressId comes from the address spinner; a placeholder or unknown id
                // finds nothing and the tap is ignored.
                Address address = findAddress(selectedAddressId);

                if (address != null) {
                    activity.showEditAddressFragment(address);
                }
            }
        });

        if (listener != null) {
            // Restores the parent's decide-later choice; if this changes the box, the checkbox
            // listener fires, hiding the sections and reporting price 0 when true.
            decideLaterCheckBox.setChecked(listener.isDecideLater());
        }
        restoreDecideLater = true;
        updateDecideLaterVisibility();
    }

    /**
     * An address counts as complete when the matching entry has non-zero cityId and stateId; an
     * unknown id counts as incomplete.
     */
    private boolean isAddressComplete(int addressId) {
        for (Address address : addresses) {
            if (address.id == addressId) {
                if (address.cityId != 0 && address.stateId != 0) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private Address findAddress(int addressId) {
        for (Address address : addresses) {
            if (address.id == addressId) {
                return address;
            }
        }
        return null;
    }

    /**
     * Shows the progress bar that onCategoriesLoaded hides when the reply arrives.
     */
    private void loadCategories(int selectedAddressId) {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                onCategoriesLoaded(response);
            }

            @Override
            public void onResult(String result) {

            }
        };

        progressBar.setVisibility(View.VISIBLE);

        ShippingAddress.fetchByAddress(context, selectedAddressId, callback);
    }

    /**
     * Linear search by id; returns the matching method's description, or empty text when the list
     * is null or no id matches.
     */
    private String getMethodDescription(int id) {
        if (shippingMethods == null) {
            return "";
        }

        for (int i = 0; i < shippingMethods.size(); i++) {
            Product4 address = shippingMethods.get(i);

            if (address.id == id) {
                return address.description;
            }
        }

        return "";
    }

    /**
     * Its argument is the picked category id, and the request also carries the selectedAddressId
     * field; the progress bar is hidden again in onShippingMethodsLoaded.
     */
    private void loadShippingMethods(int shippingAddressId) {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                onShippingMethodsLoaded(response);
            }

            @Override
            public void onResult(String result) {

            }
        };

        progressBar.setVisibility(View.VISIBLE);
        Product4.fetchProducts(context, shippingAddressId, selectedAddressId, callback);
    }

    /**
     * Returns 0 while decide-later is checked, or when the method spinner has no selected item,
     * e.g. after its adapter was set to null.
     */
    private double getSelectedPrice() {
        if (sendTypePriceSpinner != null) {
            if (!decideLaterCheckBox.isChecked()) {
                SimpleItem item = (SimpleItem) sendTypePriceSpinner.getSelectedItem();

                if (item == null) {
                    return 0;
                }
                return getMethodPrice(item.id);
            }
        }
        return 0;
    }

    /**
     * Price of the first method with the given id, or 0 when the list is null or none matches; a
     * method priced 0 looks the same as no match.
     */
    private double getMethodPrice(int shippingAddressId) {
        if (shippingMethods == null) {
            return 0;
        }

        for (Product4 address : shippingMethods) {
            if (address.id == shippingAddressId) {
                return address.price;
            }
        }

        return 0;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Because the listener is dropped here, every call to it in this class first checks it for
        // null.
        this.listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_frg_cart_address, container, false);

        // Addresses are fetched on every view creation, after bindViews has installed the spinner
        // listeners.
        bindViews(view);
        loadAddresses();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails immediately when getParentFragment() is not an AddressListener, so the listener is
        // set for the whole attached period.
        if (getParentFragment() instanceof AddressListener) {
            listener = (AddressListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Runs before onCreateView, so hideDecideLater is set by the time bindViews calls
     * updateDecideLaterVisibility.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hideDecideLater = getArguments().getBoolean("param1");
            getArguments().getBoolean("param2");
        }
    }

    /**
     * Parent fragment, set in onAttach and cleared in onDetach.
     */
    private AddressListener listener;

    /**
     * Implemented by the parent fragment, which holds the checkout selections; an id of -1 means
     * nothing is chosen, and isDecideLater is read once per view to restore the checkbox.
     */
    public interface AddressListener {

        void setAddressId(int id);

        void setDecideLater(boolean decideLater);

        void setSendTypePrice(double sendTypePrice);

        void setCategoryId(int id);

        boolean isDecideLater();

        void setShippingMethodId(int id);
    }

}

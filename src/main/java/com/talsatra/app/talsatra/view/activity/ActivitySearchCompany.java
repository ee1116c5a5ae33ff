/*
 * Screen for searching companies by name, by a state chosen from a Region list and by a city
 * chosen from a State list. onCreate binds the views, requests the regions and runs an unfiltered
 * search without a warning. Choosing a state reloads the city spinner; a request counter makes
 * sure only the latest city response is applied. The spinner listeners store the chosen names in
 * selectedState and selectedCity, which showSearchResults reads to build the filter label. Tapping
 * a result fetches that company by id, and on success opens ActivityMain and closes this screen.
 */
package com.talsatra.app.talsatra.view.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.Region;
import com.talsatra.app.talsatra.model.SimpleItem;
import com.talsatra.app.talsatra.model.State;
import com.talsatra.app.talsatra.adapter.CompanyAdapter;
import com.talsatra.app.talsatra.adapter.SpinnerItemAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ActivitySearchCompany extends MainActivity {

    private PersianText nameInput;
    private Spinner citySpinner;
    private Spinner stateSpinner;
    private LinearLayout searchButton;
    private RecyclerView recycleSearch;
    /**
     * Incremented by each loadCities call. Each callback captures its own number and drops its
     * response unless that number is still the latest. Example: the user picks two states quickly,
     * so requests 1 and 2 go out; if response 1 arrives after request 2 was sent, 1 != 2 and it is
     * ignored.
     */
    private int citiesRequestCount;
    private FloatingActionButton floatingBtn;
    private ImageView closeDialog;
    private PersianTextView filerText;
    private CompanyAdapter companyAdapter;
    private ProgressBar progressBar;
    /**
     * Display name of the chosen state, or null while the placeholder (id 0) is selected. It is
     * used only for the filter label.
     */
    private String selectedState;
    private String selectedCity;

    /**
     * Shows the shared loader and fetches the full company by id. The loader is hidden again in
     * onCompanyLoaded; the String overload of the callback does nothing.
     */
    private void openCompany(Company company) {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
                onCompanyLoaded(result);
            }
            @Override
            public void onResult(String result) {
            }
        };

        View loaderContainer = findViewById(R.id.component_loader_container);
        UiHelper.showView(loaderContainer, R.id.component_loader_container);


        Company.fetchCompanyById(company.id, context, callback);
    }

    /**
     * The loader is hidden before the result is checked, so it disappears on failure too. On
     * success this activity finishes after starting ActivityMain, so Back does not return here. On
     * failure each message becomes a toast, and a null or empty list shows nothing.
     */
    private void onCompanyLoaded(ApiResponse result) {
        View loaderContainer = findViewById(R.id.component_loader_container);
        UiHelper.hideView(loaderContainer, R.id.component_loader_container);
        if (result.success == true) {
            Intent intent = new Intent(context, ActivityMain.class);
            startActivity(intent);
            finish();
        } else {
            if (result.messages != null && result.messages.size() > 0)
                for (String message : result.messages) {
                    UiHelper.showToast(context, message);
                }
        }


    }

    private void search(boolean withAlert) {
        String name = nameInput.getText().toString();
        int city = 0;
        int state = 0;
        // If a spinner has no selected item yet (for example before regions arrive), the cast item
        // is null and reading its id throws. The catch then leaves the remaining ids at 0, while a
        // state id read before the failure is kept.
        try {

            SimpleItem item = (SimpleItem) stateSpinner.getSelectedItem();
            state = item.id;
            SimpleItem selectedCityName = (SimpleItem) citySpinner.getSelectedItem();
            city = selectedCityName.id;
        } catch (Exception ex) {
        }
        // With the alert on and no criteria at all (name "", state 0, city 0) only a toast appears
        // and no request is sent. With the alert off the same empty search goes ahead.
        if (withAlert && city == 0 && state == 0 && name.equalsIgnoreCase(""))
            UiHelper.showToast(context, getString(R.string.error_no_name_city_state));
        else {
            floatingBtn.setExpanded(false);
            UploadCallback callback = new UploadCallback() {
                @Override
                public void onResult(ApiResponse result) {
                    showSearchResults(result);
                }

                @Override
                public void onResult(String result) {
                }
            };
            // Both the progress bar and the loader container are shown here; showSearchResults
            // hides both.
            progressBar.setVisibility(ProgressBar.VISIBLE);
            View loaderContainer = findViewById(R.id.component_loader_container);
            UiHelper.showView(loaderContainer, R.id.component_loader_container);


            Company.searchCompanies(name, city, state, context, callback);
        }

    }

    /**
     * Builds the city spinner list: a placeholder with id 0 first, then one item per returned
     * State. On failure the spinner keeps its previous list and stays as it was.
     */
    private void onCitiesLoaded(ApiResponse response) {

        if (response.success == true) {
            // Unchecked cast that assumes the response result is a list of State.
            List<State> list = (List<State>) response.result;
            String allTitle = getString(R.string.select_city);
            List<SimpleItem> citiesList = new ArrayList<>();
            SimpleItem simpleItem = new SimpleItem();
            simpleItem.id = 0;
            allTitle = getString(R.string.select_city);
            simpleItem.name = allTitle;
            citiesList.add(simpleItem);
            for (State state :
                    list) {
                simpleItem = new SimpleItem();
                simpleItem.id = state.id;
                simpleItem.name = state.name;
                citiesList.add(simpleItem);
            }
            SpinnerItemAdapter categoryAdapter = new SpinnerItemAdapter(context, citiesList);

            ActivitySearchCompany.this.citySpinner.setAdapter(categoryAdapter);
            // The city spinner is made visible only after a successful load.
            ActivitySearchCompany.this.citySpinner.setVisibility(Spinner.VISIBLE);
            ActivitySearchCompany.this.citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    SimpleItem selectedItem = (SimpleItem) parent.getItemAtPosition(position);
                    // The placeholder at index 0 clears the stored city, so the filter label drops
                    // it.
                    if (selectedItem.id != 0) {
                        ActivitySearchCompany.this.selectedCity = selectedItem.name;
                    } else {
                        ActivitySearchCompany.this.selectedCity = null;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }

    }

    /**
     * Hides the loader, then fills the state spinner with a placeholder (id 0) followed by each
     * Region.
     */
    private void onStatesLoaded(ApiResponse response) {
        View loaderContainer = findViewById(R.id.component_loader_container);
        UiHelper.hideView(loaderContainer, R.id.component_loader_container);
        if (response.success == true) {
            List<Region> list = (List<Region>) response.result;
            String allTitle = getString(R.string.select_state);
            List<SimpleItem> categoryList = new ArrayList<>();
            SimpleItem simpleItem = new SimpleItem();
            simpleItem.id = 0;
            allTitle = getString(R.string.select_state);
            simpleItem.name = allTitle;
            categoryList.add(simpleItem);
            for (Region category :
                    list) {
                simpleItem = new SimpleItem();
                simpleItem.id = category.id;
                simpleItem.name = category.name;
                categoryList.add(simpleItem);
            }
            SpinnerItemAdapter categoryAdapter = new SpinnerItemAdapter(context, categoryList);

            stateSpinner.setAdapter(categoryAdapter);
            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    SimpleItem selectedItem = (SimpleItem) parent.getItemAtPosition(position);
                    if (selectedItem.id != 0) {
                        ActivitySearchCompany.this.selectedState = selectedItem.name;

                    } else {
                        ActivitySearchCompany.this.selectedState = null;
                    }
                    // Reload the city list for the chosen state
                    loadCities(selectedItem.id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }
    }

    /**
     * Hides both loading indicators and clears the list before checking the result, so old results
     * disappear even when the search fails.
     */
    private void showSearchResults(ApiResponse result) {
        View loaderContainer = findViewById(R.id.component_loader_container);
        UiHelper.hideView(loaderContainer, R.id.component_loader_container);
        progressBar.setVisibility(ProgressBar.GONE);
        List<Company> companies = new ArrayList<>();
        companyAdapter.setCompanies(companies);
        if (selectedState != null) {
            filerText.setVisibility(View.VISIBLE);
            filerText.setText(selectedState);
        }
        // Overrides the state-only label when both are set. Example: state "A" and city "B" give
        // "A - B". When neither is set, the label keeps whatever it showed before.
        if (selectedCity != null && selectedState != null) {
            filerText.setVisibility(View.VISIBLE);
            filerText.setText(MessageFormat.format("{0} - {1}", selectedState, selectedCity));
        }
        if (result.success == true) {
            // Unchecked cast that assumes the result is a list of Company.
            companies = (List<Company>) result.result;
            recycleSearch.setLayoutManager(new LinearLayoutManager(context));

            companyAdapter.setCompanies(companies);


        } else {

            if (result.messages != null && result.messages.size() > 0)
                for (String message : result.messages) {
                    UiHelper.showToast(context, message);
                }
        }

    }

    /**
     * Requests all regions; the response goes to onStatesLoaded, which fills the state spinner.
     */
    private void loadRegions() {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
                onStatesLoaded(result);

            }

            @Override
            public void onResult(String result) {
            }
        };

        Region.fetchAll(context, callback);
    }

    /**
     * Must run after setContentView, because it looks up views in the inflated layout. The
     * activity becomes the click listener for three views, and onClick sorts them by id.
     */
    private void bindViews() {
        citySpinner = (Spinner) findViewById(R.id.activity_search_company_spinner_city);
        stateSpinner = (Spinner) findViewById(R.id.activity_search_company_spinner_state);
        nameInput = (PersianText) findViewById(R.id.activity_search_company_txt_name);
        searchButton = (LinearLayout) findViewById(R.id.activity_search_ll_btn_search);
        recycleSearch = (RecyclerView) findViewById(R.id.activity_search_company_recycle);

        this.floatingBtn = (FloatingActionButton) findViewById(R.id.floatingBtn);
        this.closeDialog = (ImageView) findViewById(R.id.closeDialog);
        this.filerText = (PersianTextView) findViewById(R.id.searchFilterTxt);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        searchButton.setOnClickListener(this);
        floatingBtn.setOnClickListener(this);
        closeDialog.setOnClickListener(this);

        // Anonymous adapter subclass, so that tapping a row leads to openCompany.
        companyAdapter = new CompanyAdapter(context, new ArrayList<>()) {
            @Override
            public void onCompanyClicked(Company company) {
                openCompany(company);
            }


        };
        // Items scale in from 0.9 of their size. setFirstOnly(false) repeats the animation every
        // time an item is bound, not only the first time it appears.
        jp.wasabeef.recyclerview.adapters.AnimationAdapter animation = new jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter(companyAdapter, 0.9f);
        animation.setFirstOnly(false);
        recycleSearch.setAdapter(animation);


    }

    private void loadCities(int stateId) {
        final int requestNumber = ++citiesRequestCount;
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
                if (requestNumber != citiesRequestCount) {
                    return;
                }
                onCitiesLoaded(result);

            }

            @Override
            public void onResult(String result) {
            }
        };
        State.fetchStates(stateId, context, callback);

    }

    /**
     * The first Back collapses an expanded search panel; only a Back press while it is collapsed
     * leaves the screen.
     */
    @Override
    public void onBackPressed() {

        if (floatingBtn.isExpanded()) {
            floatingBtn.setExpanded(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();

        // The ids are checked in separate if statements rather than an else chain, but a view has
        // only one id, so only one branch runs.
        if (id == R.id.activity_search_ll_btn_search) {
            search(true);
        }
        if (id == R.id.floatingBtn) {
            floatingBtn.setExpanded(true);
        }
        if (id == R.id.closeDialog) {
            floatingBtn.setExpanded(false);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views must be bound before loadRegions and search use them.
        // search(false) runs the first search with no criteria and no warning toast.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_company);
        bindViews();
        loadRegions();
        search(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The storage permission is requested with the inherited request code
                // REQUEST_CODE_CAMERA_PERMISSION.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_CAMERA_PERMISSION);
            }
        }
    }
}

/*
 * Fetches template items through Category.fetchTemplates and lists them in a two-column staggered
 * grid through ItemAdapter; tapping an item opens the file behind it. onViewCreated first reads
 * the company host name, then starts the fetch with the loader shown, and then builds the grid.
 * onDataResult hides the loader and either passes the returned items to the adapter or toasts the
 * server messages. hostUrl is shared between onViewCreated and the item listener, which builds
 * download links from it.
 */
package com.talsatra.app.talsatra.view.pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Category;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.adapter.ItemAdapter;
import com.talsatra.app.talsatra.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class TemplatePagesFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    /**
     * Stays null when no Company is stored, and item taps are then ignored.
     */
    private String hostUrl;

    private void subscribeToData() {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                TemplatePagesFragment.this.onDataResult(response);
            }

            @Override
            public void onResult(String mes) {
            }
        };
        // The loader is visible from here until onDataResult runs, on success and failure alike.
        UiHelper.showView(rootView, R.id.component_loader_container);
        Category.fetchTemplates(context, callback);
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        adapter = new ItemAdapter(new ArrayList<>(), getContext(), new ItemAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelected(String item) {
                if (hostUrl == null)
                    return;
                String downloadPath = "http://" + hostUrl + item;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(downloadPath));
                context.startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        // Two vertical columns whose cells may differ in height.
        StaggeredGridLayoutManager llm = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
    }

    private void onDataResult(ApiResponse response) {
        // A response arriving after the fragment is detached is dropped before any view or context
        // use.
        if (!isAdded())
            return;

        UiHelper.hideView(rootView, R.id.component_loader_container);
        if (response.success) {
            // Result is cast to a raw List; a null list on success keeps the current grid and only
            // hides the loader.
            List items = (List) response.result;
            if (items != null) {
                adapter.setItems(items);
            }
        } else {
            List<String> messages = response.messages;
            // Nothing is toasted when a failed response carries a null or empty messages list.
            if (messages != null && messages.size() > 0) {
                for (String message : response.messages) {
                    UiHelper.showToast(context, message);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_frg_template_pages, container, false);
        // A fixed toolbar title is set on the host activity each time the view is created.
        activity.setToolbarTitle("قالب ها");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // hostUrl is read before the grid exists, so every tap already sees the final value.
        Company company = Company.loadCompany(getContext());
        if (company != null) {
            hostUrl = company.masterDomain;
        }
        subscribeToData();
        setupRecyclerView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

}

/*
 * Fetches the article list once through Category.fetchArticles and shows it in a vertical
 * RecyclerView. onViewCreated starts the fetch, which shows the loader, and then builds the list
 * around an empty adapter. The UploadCallback hands the ApiResponse to onDataResult. That method
 * hides the loader and then either passes the result list to the adapter or shows each server
 * message as a toast.
 */
package com.talsatra.app.talsatra.view.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Category;
import com.talsatra.app.talsatra.adapter.ArticleAdapter;
import com.talsatra.app.talsatra.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the article list, filled once from Category.fetchArticles; rows are laid out by
 * ArticleAdapter in a single vertical column.
 */
public class ArticlePagesFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private ArticleAdapter adapter;

    /**
     * Only the ApiResponse overload of the callback forwards anything; it routes the response into
     * onDataResult.
     */
    private void subscribeToData() {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                ArticlePagesFragment.this.onDataResult(response);
            }

            @Override
            public void onResult(String mes) {
            }
        };
        // The loader stays up until onDataResult hides it, and that happens on success and failure
        // alike.
        UiHelper.showView(rootView, R.id.component_loader_container);
        Category.fetchArticles(context, callback);
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // The adapter starts with no rows and gets the fetched list later through setArticles.
        adapter = new ArticleAdapter(new ArrayList<>(), getContext(),new ArticleAdapter.ArticleClickListener()  {
        });
        recyclerView.setAdapter(adapter);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
    }

    private void onDataResult(ApiResponse response) {
        // The response can arrive after the fragment has left its activity; returning here keeps
        // rootView and context from being touched then.
        if (!isAdded())
            return;

        UiHelper.hideView(rootView, R.id.component_loader_container);
        if (response.success) {
            // The result is cast to a raw List. A successful response with a null result leaves
            // the adapter as it was, and only the loader is hidden.
            List articles = (List) response.result;
            if (articles != null) {
                adapter.setArticles(articles);
            }

        } else {
            List<String> messages = response.messages;
            // A failed response with a null or empty messages list hides the loader and shows
            // nothing else.
            if(messages != null && messages.size() > 0) {
                for (String message : response.messages) {
                    UiHelper.showToast(context, message);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_frg_article_pages, container, false);
        // Sets a fixed toolbar title through the host activity before the view is returned.
        activity.setToolbarTitle("مقالات");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fetch is started before the adapter exists; onDataResult writes into adapter, which
        // setupRecyclerView creates on the next line.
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

/*
 * Builds the category screen: the layout is inflated, the toolbar title is set, the container is
 * found, and then categories are loaded. Categories come from a static cache shared by all
 * instances, or from a server fetch when the cache is empty. The result callback stores the list
 * in that cache. bindCategories then turns each top-level category's subcategories and products
 * into Choice items and adds one titled horizontal list per category that has any. Both the
 * callback and bindCategories return early once the fragment is no longer added.
 */
package com.talsatra.app.talsatra.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Category2;
import com.talsatra.app.talsatra.model.Choice;
import com.talsatra.app.talsatra.model.Product;
import com.talsatra.app.talsatra.adapter.MenuAdapter;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends BaseFragment {

    private LinearLayout container;

    /**
     * Static, so it outlives each fragment instance and is shared by all of them. Null means
     * nothing has been cached, and an empty list is treated the same way: the check above the
     * cached branch sends both cases to a fresh fetch.
     */
    static public List<Category2> cachedCategories = null;

    private void loadCategories() {

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // The fetch may complete after the fragment is detached. Touching views or context
                // then is skipped.
                if (! CategoryFragment.this.isAdded()) {
                    return;
                }

                if (response.success) {
                    List<Category2> categories = (List<Category2>) response.result;

                    // Assigned before the null check, so a null result clears the cache and the
                    // next load fetches again.
                    cachedCategories = categories;

                    if(categories == null){
                        return;
                    }

                    bindCategories(categories);
                } else if (response.messages.size() > 0) {
                    String message = response.messages.get(0);

                    UiHelper.showToast(context, message);
                }
            }

            @Override
            public void onResult(String message) {
            }
        };

        // Serve the cached categories instead of requesting them again
        if (cachedCategories != null && cachedCategories.size() > 0) {
            // A successful response is built by hand so the cached path runs through the same
            // callback as a fetch. It runs synchronously inside onCreateView, which is why
            // findViews must already have set container.
            ApiResponse response = new ApiResponse();

            response.success = true;
            response.result = cachedCategories;

            callback.onResult(response);
        } else {
            Category2.fetchAllCategories(context, callback);
        }

    }

    private void findViews() {
        container = (LinearLayout) rootView.findViewById(R.id.frg_category_ll_container);
    }

    /**
     * Adds two views to container: a bold, right-aligned title, then a horizontal list 150 dp
     * tall. A null choices list adds nothing.
     */
    private void addCategorySection(String title, List<Choice> choices) {

        if (choices == null) {
            return;
        }

        int padding = (int) UiHelper.dpToPx(context, 10);

        PersianTextView categoryTitle = new PersianTextView(context);
        categoryTitle.setText(title);
        categoryTitle.setTextSize(15);
        categoryTitle.setTypeface(categoryTitle.getTypeface(), Typeface.BOLD);
        categoryTitle.setPadding(padding, padding, padding, 0);
        categoryTitle.setGravity(Gravity.RIGHT);

        container.addView(categoryTitle, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The cast holds because container is a LinearLayout. The params exist only after addView,
        // so the margins are set afterwards.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) categoryTitle.getLayoutParams();
        lp.topMargin = padding;
        lp.bottomMargin = 0;

        MenuAdapter adapter = new MenuAdapter(context, choices);

        RecyclerView recyclerView = new RecyclerView(context);

        // reverseLayout is true, so the first choice sits at the right edge, matching the title's
        // right gravity.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true));

        recyclerView.setAdapter(adapter);

        int viewMenuHeight = (int) UiHelper.dpToPx(context, 150);

        container.addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, viewMenuHeight);
    }

    private void bindCategories(List<Category2> categories) {

        if (! isAdded()) {
            return;
        }

        // The loader is hidden before the null check, so it disappears even when there is nothing
        // to show.
        UiHelper.hideView(rootView, R.id.component_loader_container);

        if(categories == null){
            return;
        }

        int size = categories.size();

        for (int i = 0; i < size; i++) {
            Category2 cat = categories.get(i);

            // Subcategories are added before products. order is 2 for a subcategory, 1 for a
            // product of type 1 and 3 for any other product type; for example, a product of type 0
            // gets 3. The image path travels in description.
            List<Choice> choices = new ArrayList<>();

            if (cat.categories != null) {
                for (Category2 category : cat.categories) {
                    Choice choice = new Choice();

                    choice.id = category.id;
                    choice.title = category.name;
                    choice.order = 2;
                    choice.description = category.imagePath;

                    choices.add(choice);
                }
            }

            if (cat.products != null) {
                for (Product product : cat.products) {
                    Choice choice = new Choice();

                    choice.id = product.productId;
                    choice.title = product.name;
                    choice.order = product.type == 1 ? 1 : 3;
                    choice.description = product.imagePath;

                    choices.add(choice);
                }
            }

            // A category with no subcategories and no products gets no section at all.
            if (choices.size() > 0) {
                this.addCategorySection(cat.name, choices);
            }

        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = LayoutInflater.from(context).inflate(R.layout.frg_category, container, false);

        activity.setToolbarTitle(getString(R.string.page_title_categories));

        // findViews must run before loadCategories, because a cached result binds immediately.
        this.findViews();

        loadCategories();    // Triggers loadCategories()

        return rootView;
    }

}

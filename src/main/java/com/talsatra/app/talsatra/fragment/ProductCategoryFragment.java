/*
 * Shows the subcategories and products of one category in a grid sized to the screen. The category
 * id and title are set before the view is created. onCreateView then titles the toolbar, binds
 * views and requests the category contents, and a pull to refresh requests them again.
 * handleResponse converts the two lists in the result into Choice items and sets up a fresh
 * animated adapter and grid each time.
 */
package com.talsatra.app.talsatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Choice;
import com.talsatra.app.talsatra.model.Product;
import com.talsatra.app.talsatra.model.Category2;
import com.talsatra.app.talsatra.adapter.MenuAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProductCategoryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set through setCategoryTitle before onCreateView; null falls back to the generic categories
     * title.
     */
    private String categoryTitle;
    /**
     * Set through setCategoryId before onCreateView; if it is never set, it stays 0 and that id is
     * requested.
     */
    private int categoryId;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private MenuAdapter categoryAdapter;

    private void loadProducts() {
        UploadCallback finishCallbackListener = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                handleResponse(response);
            }

            @Override
            public void onResult(String responseString) {

            }
        };
        Category2.fetchCategoryContents(categoryId, context, finishCallbackListener);
    }

    private void bindViews() {
        swipeRefresh = rootView.findViewById(R.id.frg_product_category_swipe_refresh);
        recyclerView = rootView.findViewById(R.id.frg_product_category_recycle);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UiHelper.showView(rootView, R.id.component_loader_container);
                loadProducts();
            }
        });
    }

    private void handleResponse(ApiResponse response){
        // Late responses after detach are dropped before views or resources are touched.
        if (!isAdded())
            return;
        UiHelper.hideView(rootView, R.id.component_loader_container);
        swipeRefresh.setRefreshing(false);
        try{
            if (response.success){
                // The result is expected to be a list holding the categories at index 0 and the
                // products at index 1.
                List items = (List) response.result;
                List<Category2> categories = (List<Category2>)items.get(0);
                List<Product> products = (List<Product>)items.get(1);
                List<Choice> choices = new ArrayList<>();
                if (categories.size() > 0){
                    for (Category2 item : categories) {
                        Choice choice = new Choice();
                        choice.id = item.id;
                        choice.title = item.name;
                        choice.description = item.imagePath;
                        // Subcategories take order 2, and products take order 1 when their type is
                        // 1 and 3 otherwise, as on the home screen.
                        choice.order = 2;
                        choices.add(choice);
                    }
                }
                if (products.size() > 0){
                    for (Product item : products) {
                        Choice choice = new Choice();
                        choice.id = item.productId;
                        choice.title = item.name;
                        choice.description = item.imagePath;
                        choice.order = item.type == 1 ? 1 : 3;
                        choices.add(choice);
                    }
                }
                categoryAdapter = new MenuAdapter(context,choices);
                float itemWidth = getResources().getDimension(R.dimen.menu_item_width);
                float itemSpacing = getResources().getDimension(R.dimen.menu_item_margin);
                float widthDp = UiHelper.getScreenSize(context)[0];
                float widthPx = UiHelper.dpToPx(context,widthDp);
                // Columns are how many items of menu_item_width fit across the screen, and the
                // border reserves one spacing per column plus two. With 1080 px, width 300 and
                // spacing 10, that gives 3 columns, a border of 50 and a cell of (1080 - 50) / 3 =
                // 343 px, used as both width and height.
                int columns = (int) (widthPx / itemWidth);
                float borderWidth = itemSpacing * (columns + 2);
                int width = (int) ((widthPx - borderWidth) / columns);
                categoryAdapter.setHeight(width);
                categoryAdapter.setWidth(width);
                jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter animationAdapter = new jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter(categoryAdapter);
                // The layout animation plays when the grid first lays out its rows, while the item
                // animator handles later insertions and removals.
                LayoutAnimationController controller =
                        AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_slide_from_bottom);
                recyclerView.setLayoutAnimation(controller);
                recyclerView.setItemAnimator(new jp.wasabeef.recyclerview.animators.SlideInUpAnimator());
                // A screen narrower than one item gives 0 columns; GridLayoutManager rejects a
                // span count below 1, and the catch shows that error as a toast.
                recyclerView.setLayoutManager(new GridLayoutManager(context, columns));
                recyclerView.setAdapter(animationAdapter);
            }
        }catch (Exception e){
            UiHelper.showToast(context,e.getMessage());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_product_category, container, false);
        if (categoryTitle != null)
            activity.setToolbarTitle(categoryTitle);
        else
            activity.setToolbarTitle(getString(R.string.page_title_categories));
        bindViews();
        loadProducts();
        return rootView;
    }

    public void setCategoryTitle(String value) {
        categoryTitle = value;
    }

    public void setCategoryId(int value) {
        categoryId = value;
    }

    @Override
    public void onClick(View view) {
    }
}

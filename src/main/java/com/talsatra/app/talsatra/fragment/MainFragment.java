/*
 * Builds the home screen: a banner slideshow whose container height derives from the screen width,
 * a horizontal strip of content and static-page entries, and one horizontal section per category
 * listing its subcategories and products. onCreateView binds the views, then starts three
 * independent loads, and each load hands an ApiResponse to a local callback that fills its part of
 * the layout. Fetched banners, site content and categories are kept in static fields, so a later
 * instance replays them through the same callbacks synchronously instead of requesting again. Each
 * callback returns early once the fragment is no longer added.
 */
package com.talsatra.app.talsatra.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.core.component.widget.pagerIndicator.ViewPagerIndicator;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Banner;
import com.talsatra.app.talsatra.model.Category;
import com.talsatra.app.talsatra.model.Choice;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.Product;
import com.talsatra.app.talsatra.model.Category2;
import com.talsatra.app.talsatra.model.SiteContent;
import com.talsatra.app.talsatra.adapter.FragmentListAdapter;
import com.talsatra.app.talsatra.adapter.MenuAdapter;
import com.talsatra.app.talsatra.adapter.StaticPageAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends BaseFragment {

    /**
     * Shared by every instance and kept after this view is destroyed; a non-empty list lets
     * loadCategories skip the network.
     */
    public static List<Category2> categories;

    private ViewPager viewPager;
    private ViewPagerIndicator viewPagerIndicator;
    private RecyclerView staticPagesList;
    private LinearLayout contentContainer;
    /**
     * Rebuilt from homeData each time loadHomeData's callback runs, so replaying cached content
     * does not append the pages twice.
     */
    public static List<Category> menuItems;
    private FrameLayout viewPagerContainer;
    private StaticPageAdapter staticPagesAdapter;
    /**
     * Any non-null value here, even one with no pages, stops loadHomeData from fetching again.
     */
    public static SiteContent homeData;
    /**
     * Cached like categories, and only a non-empty list is replayed.
     */
    public static List<Banner> banners;

    private void loadCategories() {
        UploadCallback finishCallbackListener = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // The callback may arrive after the user has left this screen, and getString would
                // then throw because no context is attached.
                if (!isAdded())
                    return;
                // The spinner is hidden on both outcomes, and also on the cached path, where it
                // was never shown.
                UiHelper.hideView(rootView, R.id.progressBar);
                if (response.success) {
                    categories = (List<Category2>) response.result;
                    if (categories == null)
                        return;
                    renderCategories(categories);
                } else {
                    // Only the first server message is shown.
                    if (response.messages.size() > 0) {
                        String msg = response.messages.get(0);
                        UiHelper.showToast(context, msg);
                    }
                }
            }

            @Override
            public void onResult(String responseString) {

            }
        };
        // Serve the cached list without another request
        if (categories != null && categories.size() > 0) {
            ApiResponse response = new ApiResponse();
            response.success = true;
            response.result = categories;
            finishCallbackListener.onResult(response);
            return;
        }
        UiHelper.showView(rootView, R.id.progressBar);
        Category2.fetchAllCategories(context, finishCallbackListener);
    }

    private void loadBanners() {
        UploadCallback finishCallbackListener = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (!isAdded())
                    return;
                if (response.success) {
                    banners = (List<Banner>) response.result;
                    // With no banners the pager keeps no adapter and the indicator stays unbound.
                    if (banners == null || banners.size() == 0)
                        return;
                    // One SlideShowFragment per banner, in server order, each given the banner and
                    // its picture url.
                    List<SlideShowFragment> slideShowFragments = new ArrayList<>();
                    for (Banner item : banners) {
                        SlideShowFragment slideShowFragment = new SlideShowFragment();
                        slideShowFragment.setImageUrl(item.pic);
                        slideShowFragment.setSlide(item);
                        slideShowFragments.add(slideShowFragment);
                    }
                    // The child fragment manager ties the slides' lifecycle to this fragment
                    // rather than to the activity.
                    FragmentListAdapter adapter = new FragmentListAdapter(getChildFragmentManager(), slideShowFragments);
                    viewPager.setAdapter(adapter);
                    viewPagerIndicator.setViewPager(viewPager);
                } else {
                    if (response.messages.size() > 0) {
                        String msg = response.messages.get(0);
                        UiHelper.showToast(context, msg);
                    }
                }
            }

            @Override
            public void onResult(String responseString) {

            }
        };
        if (banners != null && banners.size() > 0) {
            ApiResponse response = new ApiResponse();
            response.success = true;
            response.result = banners;
            finishCallbackListener.onResult(response);
            return;
        }
        Banner.fetch(context, finishCallbackListener);
    }

    /**
     * Appends one entry per content kind with a positive count, in the order articles, news,
     * templates; counts 0, 5, 1 add only news and then templates. It expects menuItems to be a
     * freshly created list.
     */
    private void addMenuItems(int articleCount, int newsCount, int templateCount) {
        if (articleCount > 0) {
            menuItems.add(new Category(getString(R.string.articles), 2));
        }
        if (newsCount > 0) {
            menuItems.add(new Category(getString(R.string.news), 3));
        }
        if (templateCount > 0) {
            menuItems.add(new Category(getString(R.string.templates), 4));
        }
    }

    /**
     * Appends a bold, right-aligned title followed by a 150dp-tall horizontal list of the given
     * choices to contentContainer. A null list adds nothing, while an empty one adds a title over
     * an empty list.
     */
    private void addSection(String title, List<Choice> items) {
        if (items == null)
            return;
        int sizePx = (int) UiHelper.dpToPx(context, 10f);
        PersianTextView textView = new PersianTextView(context);
        textView.setText(title);
        textView.setTextSize(15);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setPadding(sizePx, sizePx, sizePx, 0);
        textView.setGravity(Gravity.RIGHT);
        contentContainer.addView(textView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The params are read back after addView, which created them from the width and height
        // given; the margins set on them take effect at the next layout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
        params.topMargin = sizePx;
        params.bottomMargin = 0;

        MenuAdapter adapter = new MenuAdapter(context, items);
        jp.wasabeef.recyclerview.adapters.AnimationAdapter animationAdapter = new jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter(adapter);
        // With firstOnly off, the scale-in animation plays every time an item is bound, not just
        // on its first appearance.
        animationAdapter.setFirstOnly(false);

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true));
        recyclerView.setAdapter(animationAdapter);
        int heightPx = (int) UiHelper.dpToPx(context, 150f);
        contentContainer.addView(recyclerView, LinearLayout.LayoutParams.MATCH_PARENT, heightPx);
    }

    private void loadHomeData() {
        UploadCallback finishCallbackListener = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (!isAdded())
                    return;
                if (response.success) {
                    homeData = (SiteContent) response.result;
                    menuItems = new ArrayList<>();
                    addMenuItems(homeData.getArticleCount(),
                            homeData.getNewsCount(),
                            homeData.getTemplateCount());
                    menuItems.addAll(homeData.getPages());
                    // With nothing to show, the whole strip is hidden and no adapter is set.
                    if (menuItems == null || menuItems.size() < 1) {
                        staticPagesList.setVisibility(View.GONE);
                        return;
                    }
                    // The adapter calls back with a position to bring into view, and the list
                    // scrolls there smoothly.
                    staticPagesAdapter = new StaticPageAdapter(context, menuItems, new StaticPageAdapter.OnItemInsertListener() {
                        @Override
                        public void onScrollToPosition(int position) {
                            staticPagesList.smoothScrollToPosition(position);
                        }
                    });
                    staticPagesList.setLayoutManager(new LinearLayoutManager(
                            context,
                            LinearLayoutManager.HORIZONTAL,
                            true));
                    jp.wasabeef.recyclerview.animators.FadeInAnimator animator = new jp.wasabeef.recyclerview.animators.FadeInAnimator();
                    // Constructed but never attached to the list
                    new jp.wasabeef.recyclerview.adapters.SlideInLeftAnimationAdapter(staticPagesAdapter);
                    // Add and remove animations last 10 ms and change animations are off, so rows
                    // the adapter inserts or removes appear and vanish almost at once.
                    animator.setRemoveDuration(10L);
                    animator.setAddDuration(10L);
                    animator.setChangeDuration(0L);
                    animator.setSupportsChangeAnimations(false);
                    staticPagesList.setItemAnimator(animator);
                    staticPagesList.setAdapter(staticPagesAdapter);
                } else {
                    if (response.messages.size() > 0) {
                        String msg = response.messages.get(0);
                        UiHelper.showToast(context, msg);
                    }
                }
            }

            @Override
            public void onResult(String responseString) {

            }
        };
        // Unlike the list caches, any non-null cached content is replayed, even if it yields no
        // menu entries.
        if (homeData != null) {
            ApiResponse response = new ApiResponse();
            response.success = true;
            response.result = homeData;
            finishCallbackListener.onResult(response);
            return;
        }
        Category.fetchSiteContent(context, finishCallbackListener);
    }

    private void bindViews() {
        viewPager = rootView.findViewById(R.id.frg_main_vp);
        viewPagerIndicator = rootView.findViewById(R.id.frg_main_vp_indicator);
        staticPagesList = rootView.findViewById(R.id.frg_main_rv_static_pages);
        contentContainer = rootView.findViewById(R.id.frg_main_ll_container);
        viewPagerContainer = rootView.findViewById(R.id.frg_main_fl_vp_container);

        // The container's height is half of the first screen-size value, passed through dpToPx;
        // integer division drops the remainder, so 361 and 360 both give dpToPx(180).
        int width = (int) (UiHelper.getScreenSize(context)[0]);
        int height = (int) UiHelper.dpToPx(context, width / 2);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewPagerContainer.getLayoutParams();
        layoutParams.height = height;
        viewPagerContainer.setLayoutParams(layoutParams);
    }

    /**
     * Turns each category into one section of Choice items: subcategories come first with order 2,
     * then products with order 1 when their type is 1 and 3 otherwise. A category with one
     * subcategory and a type-2 product yields orders 2 and 3. A category with neither produces no
     * section, and a null nested list counts as empty.
     */
    private void renderCategories(List<Category2> categories) {
        if (categories == null)
            return;
        for (int n = categories.size(), i = 0; i < n; i++) {
            Category2 category = categories.get(i);
            List<Choice> items = new ArrayList<>();
            if (category.categories != null) {
                for (Category2 item : category.categories) {
                    Choice choice = new Choice();
                    choice.id = item.id;
                    choice.title = item.name;
                    choice.order = 2;
                    choice.description = item.imagePath;
                    items.add(choice);
                }
            }
            if (category.products != null) {
                for (Product item : category.products) {
                    Choice choice = new Choice();
                    choice.id = item.productId;
                    choice.title = item.name;
                    choice.order = item.type == 1 ? 1 : 3;
                    choice.description = item.imagePath;
                    items.add(choice);
                }
            }
            if (items.size() > 0) {
                addSection(category.name, items);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Errors while clearing the pager's pages are caught so they do not escape view teardown.
        try {
            viewPager.removeAllViews();
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Company company = Company.loadCompany(context);
        // Expanded static-page entries are collapsed each time the screen resumes; before the
        // first home data arrives, the adapter is still null.
        if (staticPagesAdapter != null)
            staticPagesAdapter.collapseAll();
        if (company != null) {
            activity.setToolbarTitle(company.name);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_main, container, false);
        // Views must be bound first: when data is cached, each loader's callback runs
        // synchronously inside its call and uses viewPager, staticPagesList or contentContainer at
        // once.
        bindViews();
        loadBanners();
        loadHomeData();
        loadCategories();
        return rootView;
    }
}

/*
 * Runs a multi-step order screen for one product inside a pager that the next button moves one
 * page down at a time, ending at page 0. onCreate reads the product id, onCreateView fetches the
 * product, and onProductResult hands it to showProduct, which either shows the update-price card
 * or builds the pager at page 6. The listener methods fill shared order state: size, count,
 * titles, option filters and three sparse answer maps. From page 1 the next button sends that
 * state to Product2.addProductWithoutFile for a PriceSummary; on page 0 it checks login and
 * submits with addProductWithFile. onAccept clears the state for another order.
 */
package com.talsatra.app.talsatra.banner;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.banner.options.BannerDetailsFragment;
import com.talsatra.app.talsatra.banner.options.BannerGalleryFragment;
import com.talsatra.app.talsatra.banner.options.BannerSelectFileFragment;
import com.talsatra.app.talsatra.banner.options.BannerSpecialOptionsFragment;
import com.talsatra.app.talsatra.banner.options.ImageSizeFragment;
import com.talsatra.app.talsatra.banner.options.PaymentFragment;
import com.talsatra.app.talsatra.banner.options.ProductOptionsFragment;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.dialog.CartAddDialog;
import com.talsatra.app.talsatra.dialog.LoginRegisterDialog;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.widget.CustomSwipeViewPager;
import com.talsatra.app.talsatra.core.component.widget.SwipeDirection;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.fragment.Readiness;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.GalleryCategory;
import com.talsatra.app.talsatra.model.GalleryImage;
import com.talsatra.app.talsatra.model.GallerySize;
import com.talsatra.app.talsatra.model.ImageSpec;
import com.talsatra.app.talsatra.model.KeyValue;
import com.talsatra.app.talsatra.model.PriceSummary;
import com.talsatra.app.talsatra.model.Product2;
import com.talsatra.app.talsatra.model.ProductOption2;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.option.Option;
import com.talsatra.app.talsatra.ui.adapter.TabPagerAdapter;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductGalleryFragment extends BaseFragment implements BannerSelectFileFragment.BannerFileListener,
        BannerGalleryFragment.BannerGalleryListener,
        ImageSizeFragment.ImageSizeListener,
        BannerDetailsFragment.BannerDetailsListener,
        PaymentFragment.PaymentListener,
        ProductOptionsFragment.OptionsSelectionListener,
        BannerSpecialOptionsFragment.SpecialOptionsListener,
        CartAddDialog.OnCartAddListener,
        Readiness {

    /**
     * Read from the product_id argument in onCreate; stays 0 when no arguments were set.
     */
    private int productId;
    /**
     * Set only by a successful onProductResult; findOptions needs it loaded, while hasOption2
     * checks for null.
     */
    private Product2 product;

    private CustomSwipeViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Sent with both Product2 calls; setDirection overwrites it and onAccept leaves it unchanged.
     */
    private int pageLimit = 2;
    private GalleryImage galleryImage;
    /**
     * Created up front so setWidth and setHeight work before a size is picked; onAccept starts a
     * new one for the next order.
     */
    private GallerySize gallerySize = new GallerySize();
    private List<GalleryCategory> attributes;
    private PersianButton nextButton;
    /**
     * PriceSummary from the last successful addProductWithoutFile call; onAccept sets it back to
     * null.
     */
    private PriceSummary productInfo;
    /**
     * Made visible only for a product with status 3, in which case the pager is not built.
     */
    private CardView updatePriceCard;
    /**
     * Answer maps keyed by question id: priceSelections holds punch answers, bottleSelections
     * white answers and checkedSelections the checked lifa sides. getItems reports each map's
     * entry count as a number of sides.
     */
    private SparseIntArray priceSelections = new SparseIntArray();
    private SparseIntArray bottleSelections = new SparseIntArray();
    private SparseBooleanArray checkedSelections = new SparseBooleanArray();
    /**
     * Filled by setTitle, while productTitle below is filled by setDescription.
     */
    private String colorName;
    private int quantity;
    private String productTitle;
    private String sellerName;
    /**
     * Added to productTitle only when the order goes to the cart in addToCart.
     */
    private String titleSuffix;
    /**
     * Replaced whole by onOptionsSelected; getItems calls size on it, so it must not be set to
     * null.
     */
    private List<Option> filters = new ArrayList<>();

    /**
     * Sends the current choices without a file to get a price; onGalleryResult stores the
     * PriceSummary and moves to page 0. Called from page 1 of the next button and after a
     * successful login.
     */
    private void loadProductDetails() {
        UploadCallback uploadCallback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse apiResponse) {
                onGalleryResult(apiResponse);
            }

            @Override
            public void onResult(String response) {
            }

        };

        showProgress();

        Product2.addProductWithoutFile(
                productId,
                colorName,
                quantity,
                productTitle,
                gallerySize,
                priceSelections,
                checkedSelections,
                bottleSelections,
                pageLimit,
                filters,
                context,
                uploadCallback
        );
    }

    /**
     * The loader shown here is hidden by reset in onProductResult.
     */
    private void loadProduct() {
        UploadCallback uploadCallback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse apiResponse) {
                onProductResult(apiResponse);
            }

            @Override
            public void onResult(String response) {
            }

        };

        showProgress();

        Product2.fetchProduct(productId, context, uploadCallback);
    }

    /**
     * Status 3 only reveals the update-price card; the pager then gets no adapter and no page
     * listener.
     */
    private void showProduct(final Product2 productItem) {
        if (productItem.status == 3) {
            updatePriceCard.setVisibility(View.VISIBLE);

        } else {
            activity.setToolbarTitle(productItem.name);
            // The last argument is the position that setPagerPosition later varies when rebuilding
            // the adapter.
            pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), productItem, 1, 0);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(2);
            // Opens at page 6, the far end from the summary page 0; the button stays hidden until
            // a page settles at 3 or below.
            viewPager.setCurrentItem(6);

            viewPager.setAllowedSwipeDirection(SwipeDirection.right);
            nextButton.setVisibility(View.GONE);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Page 0 gets one of two labels depending on User.isLoggedIn, the same pair
                    // checkLoginBeforeCart sets after the login dialog; any other page gets a
                    // third label.
                    if (position == 0) {
                        boolean loggedIn = User.isLoggedIn(context);
                        nextButton.setText(loggedIn ? "افزودن به سبد خرید" : "ورود");
                    } else {
                        nextButton.setText("بعدی");
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Visibility is decided when the pager starts settling, from getCurrentItem at
                    // that moment: pages 0 to 3 show the button, higher pages hide it. For
                    // example, settling on page 4 hides it.
                    if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        if (viewPager.getCurrentItem() <= 3) {
                            nextButton.setVisibility(View.VISIBLE);
                        } else {
                            nextButton.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Ignores results once onDestroyView has nulled the pager. On failure each server message is
     * toasted and the pager stays on the page it was on.
     */
    private void onGalleryResult(ApiResponse apiResponse) {
        if (!isAdded() || viewPager == null) return;


        reset();

        if (apiResponse.success) {
            productInfo = (PriceSummary) apiResponse.result;
            viewPager.setCurrentItem(0);
        } else if (apiResponse.messages != null && apiResponse.messages.size() > 0) {
            for (String message : apiResponse.messages) {
                UiHelper.showToast(context, message);
            }
        }
    }

    /**
     * Logged-in users go straight to addToCart. Otherwise the login dialog opens and the cart add
     * is not resumed: after a successful login the label is updated and loadProductDetails ends
     * back on page 0, so the user taps again.
     */
    private void checkLoginBeforeCart() {
        if (!User.isLoggedIn(context)) {
            UploadCallback uploadCallback = new UploadCallback() {

                @Override
                public void onResult(ApiResponse apiResponse) {
                    if (!isAdded()) return;

                    boolean loggedIn = User.isLoggedIn(context);
                    nextButton.setText(loggedIn ? "افزودن به سبد خرید" : "ورود");

                    // refresh the order summary now that the user is logged in
                    if (loggedIn) {
                        loadProductDetails();
                    }
                }

                @Override
                public void onResult(String response) {
                }
            };

            LoginRegisterDialog dialog = new LoginRegisterDialog();
            dialog.setResultListener(uploadCallback);
            // Shown with getFragmentManager, while the other dialogs in this class use
            // getChildFragmentManager.
            dialog.show(getFragmentManager(), "dialog_login");
            return;
        }

        addToCart();
    }

    /**
     * A failed response or null result is dropped after the loader is hidden; a result of the
     * wrong type throws ClassCastException, which is caught and toasted.
     */
    private void onProductResult(ApiResponse apiResponse) {
        if (!isAdded() || viewPager == null) return;


        reset();

        try {
            if (!apiResponse.success) return;

            if (apiResponse.result != null) {
                this.product = (Product2) apiResponse.result;

                showProduct(this.product);
            }
        } catch (Exception ex) {
            UiHelper.showToast(context, ex.getMessage());
        }
    }

    /**
     * Called from onViewCreated, after onCreateView has set rootView.
     */
    private void initViews() {
        viewPager = (CustomSwipeViewPager) rootView.findViewById(R.id.viewPager);
        nextButton = (PersianButton) rootView.findViewById(R.id.nextBtn);
        updatePriceCard = (CardView) rootView.findViewById(R.id.productUpdatePriceHolder);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    UiHelper.hideKeyboard(getActivity());
                }
                // steps run backwards; page 0 holds the order summary
                if (viewPager.getCurrentItem() == 0) {
                    checkLoginBeforeCart();
                } else {
                    // Only a cached fragment implementing PageStep is validated and saved; any
                    // other page just moves down one. For example, on page 3 a valid step is saved
                    // and the pager moves to 2.
                    Fragment fragment = pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
                    if (fragment instanceof PageStep) {
                        PageStep step = (PageStep) fragment;
                        // A failed validation keeps the pager on the current page.
                        if (!step.validate()) {
                            return;
                        }
                        step.save();
                        // On page 1 the price is requested instead of paging; onGalleryResult
                        // moves to page 0 once it succeeds.
                        if (viewPager.getCurrentItem() == 1) {
                            loadProductDetails();
                            return;
                        }
                    }
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
            }
        });
    }

    /**
     * On success shows CartAddDialog and calls activity.addToCart; on failure the messages are
     * toasted and the order state is kept.
     */
    private void onAddToCartResult(ApiResponse apiResponse) {
        if (!isAdded()) return;

        reset();

        if (apiResponse.success) {
            CartAddDialog dialog = new CartAddDialog();
            dialog.show(getChildFragmentManager(), "dialog_added_cart");
            activity.addToCart();
        } else if (apiResponse.messages != null && apiResponse.messages.size() > 0) {
            for (String message : apiResponse.messages) {
                UiHelper.showToast(context, message);
            }
        }
    }

    /**
     * Sends the full order including the product and sellerName. Each null title part counts as
     * empty, so a null description with setPunchFourEnabled(true) sends just the suffix text.
     */
    private void addToCart() {
        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse apiResponse) {
                onAddToCartResult(apiResponse);
            }

            @Override
            public void onResult(String response) {
            }

        };

        showProgress();

        Product2.addProductWithFile(
                productId,
                product,
                sellerName,
                colorName,
                quantity,
                (productTitle != null ? productTitle : "") + (titleSuffix != null ? titleSuffix : ""),
                gallerySize,
                priceSelections,
                checkedSelections,
                bottleSelections,
                pageLimit,
                filters,
                context,
                uploadCallback
        );

    }

    /**
     * Collects specialOptions entries whose optionGroupKey equals optionGroup, in list order, or
     * an empty list. Unlike hasOption2 it does not check product or specialOptions for null.
     */
    private List<ProductOption2> findOptions(String optionGroup) {
        List<ProductOption2> options2s = new ArrayList<>();

        for (int i = 0; i < product.specialOptions.size(); i++) {
            ProductOption2 option2 = product.specialOptions.get(i);
            if (option2.optionGroupKey.equals(optionGroup))
                options2s.add(option2);
        }

        return options2s;
    }

    /**
     * Stops at the first match; returns false while no product is loaded.
     */
    private boolean hasOption2(String optionGroup) {
        if (product == null || product.specialOptions == null)
            return false;

        boolean hasOption = false;
        for (int i = 0; i < product.specialOptions.size(); i++) {
            ProductOption2 option2 = product.specialOptions.get(i);
            if (option2.optionGroupKey.equals(optionGroup)) {
                hasOption = true;
                break;
            }
        }

        return hasOption;
    }

    /**
     * Replaces the adapter with one built for position; setting a new adapter resets the pager's
     * page, so each caller sets the current item afterwards.
     */
    private void setPagerPosition(int position) {
        pagerAdapter = null;
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), product, 1, position);
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Stores the id under product_id, the key onCreate reads back.
     */
    public static ProductGalleryFragment newInstance(int productId) {
        ProductGalleryFragment fragment = new ProductGalleryFragment();
        Bundle args = new Bundle();
        args.putInt("product_id", productId);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds the pager with position 1 and moves to page 5.
     */
    @Override
    public void clearFile() {
        showProgress();
        setPagerPosition(1);
        viewPager.setCurrentItem(5);
    }

    @Override
    public SparseIntArray getWhiteSelections() {
        return bottleSelections;
    }

    @Override
    public void onDestroyView() {
        // After this the pager fields are null. The price and product result handlers also check
        // the pager.
        super.onDestroyView();
        pagerAdapter = null;
        viewPager = null;
    }

    @Override
    public SparseBooleanArray getLifaSelections() {
        return checkedSelections;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_frg_banner_main, container, false);

        // Starts the product fetch; the views are wired afterwards in onViewCreated.
        loadProduct();
        return rootView;
    }

    @Override
    public void reset() {
        UiHelper.hideView(rootView, R.id.component_loader_container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void onImageSelected(GalleryImage galleryImage) {
        this.galleryImage = galleryImage;
        viewPager.setCurrentItem(4);
    }

    @Override
    public void onSizeSelected(GallerySize gallerySize) {
        this.gallerySize = gallerySize;
        this.gallerySize.setOriginal(true);
        viewPager.setCurrentItem(3);
    }

    @Override
    public void setFile(ImageSpec imageSpec) {
        this.gallerySize.setHeight(imageSpec.getHeight());
        this.gallerySize.setWidth(imageSpec.getWidth());
        this.gallerySize.setOriginal(imageSpec.isJpg());
        this.sellerName = imageSpec.getTarget();

        setPagerPosition(2);
        viewPager.setCurrentItem(3);
        nextButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onOptionsSelected(List<Option> filters) {
        this.filters = filters;
    }

    @Override
    public void setSizeSelected(boolean selected) {
    }

    @Override
    public void showProgress() {
        UiHelper.showView(rootView, R.id.component_loader_container);
    }

    @Override
    public void setWidth(double width) {
        gallerySize.setWidth(width);
    }

    @Override
    public void setPunchValue(int questionId, String answerText) {
        // An answer of "0" or an emptied field removes the question, so getItems does not count
        // it. Any other answer is stored after parsing. A null answerText throws here.
        if (JsonUtils.parseIntOrZero(answerText) == 0)
            priceSelections.delete(questionId);
        else
            priceSelections.put(questionId, JsonUtils.parseIntOrZero(answerText));
    }

    @Override
    public void setLifaValue(int questionId, boolean answerBool) {
        if (answerBool)
            checkedSelections.put(questionId, true);
        else
            checkedSelections.delete(questionId);
    }

    @Override
    public void setGroups(List<GalleryCategory> attributes) {
        this.attributes = attributes;
    }

    @Override
    public boolean hasOption(String gallery) {
        return hasOption2(gallery);
    }

    @Override
    public void setWhiteValue(int questionId, String answerText) {
        // Same rule as setPunchValue: "0" or "" removes the entry, and any other answer is stored
        // parsed.
        if (JsonUtils.parseIntOrZero(answerText) == 0)
            bottleSelections.delete(questionId);
        else
            bottleSelections.put(questionId, JsonUtils.parseIntOrZero(answerText));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            productId = getArguments().getInt("product_id");
        }
    }

    @Override
    public void setPunchFourEnabled(boolean enabled) {
        titleSuffix = (enabled)
                ? "| پانچ چهار گوشه"
                : "";
    }

    @Override
    public List<ProductOption2> getOptionItems(String optionGroup) {
        return findOptions(optionGroup);
    }

    @Override
    public void setHeight(double height) {
        gallerySize.setHeight(height);
    }

    @Override
    public void setTitle(String title) {
        colorName = title;
    }

    @Override
    public void setDescription(String description) {
        productTitle = description;
    }

    @Override
    public GalleryImage getSelectedImage() {
        return galleryImage;
    }

    @Override
    public void setCount(int count) {
        // Starts at 0 until this runs; onAccept sets it to 1.
        quantity = count;
    }

    @Override
    public void setDirection(int direction) {
        pageLimit = direction;
    }

    /**
     * Builds the rows for the order summary. The size row uses %s, which prints Double.toString.
     * For example, width 2.5 and height 1 print as 2.5 and 1.0.
     */
    @Override
    public List<KeyValue> getItems() {
        List<KeyValue> items = new ArrayList<>();

        if (gallerySize != null) {
            DecimalFormat df = new DecimalFormat("#.#");

            double width = gallerySize.width;
            double height = gallerySize.height;

            String size = String.format(
                    Locale.getDefault(),
                    "%s در %s متر",
                    width,
                    height
            );
            items.add(new KeyValue("ابعاد", size));
        }


        // The count row is always added, showing 0 if setCount has not run.
        String countText = String.valueOf(quantity);
        items.add(new KeyValue("تعداد", countText));


        // type 8 holds a list of values, type 5 a plain value
        for (int i = 0; i < filters.size(); i++) {
            Option filter = filters.get(i);
            // A type-8 filter adds one row per list element, each with the filter's title and
            // label, so three values give three identical rows; a null list adds none. Any other
            // type adds a single row with its label.
            if (filter.getMaxChoices() == 8) {
                List<?> options = (List<?>) filter.getValue();

                if (options != null) {
                    for (int j = 0; j < options.size(); j++) {
                        items.add(new KeyValue(filter.getTitle(), filter.getLabel()));
                    }
                }
            } else if (filter.getMaxChoices() == 5) {
                items.add(new KeyValue(filter.getTitle(), String.valueOf(filter.getValue())));
            } else {
                items.add(new KeyValue(filter.getTitle(), filter.getLabel()));
            }
        }

        // Each map adds a row only when non-empty, with its entry count as the number of sides;
        // for example two stored punch answers give a punch row with count 2.
        if (checkedSelections.size() > 0) {
            String title = "لیفه";
            String value = checkedSelections.size() + " طرف ";
            items.add(new KeyValue(title, value));
        }

        if (priceSelections.size() > 0) {
            String title = "پانچ";
            String value = priceSelections.size() + " طرف ";
            items.add(new KeyValue(title, value));
        }

        if (bottleSelections.size() > 0) {
            String title = "سفیدی";
            String value = bottleSelections.size() + " طرف ";
            items.add(new KeyValue(title, value));
        }

        return items;
    }

    @Override
    public PriceSummary getPriceInfo() {
        return productInfo;
    }

    @Override
    public SparseIntArray getPunchSelections() {
        return priceSelections;
    }

    @Override
    public void onCancel() {
        // Removes one fragment through the activity's popFragments.
        activity.popFragments(1);
    }

    @Override
    public List<GalleryCategory> getGroups() {
        return attributes;
    }

    @Override
    public boolean isReady() {
        if (viewPager.getAdapter() != null && viewPager.getCurrentItem() != pagerAdapter.getCount() - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            return true;
        }

        return false;
    }

    @Override
    public void onAccept() {
        // Clears the order choices, resets the count to 1 and rebuilds the pager from position 0.
        // The product, attributes and pageLimit are kept as they are.
        colorName = null;
        quantity = 1;
        productTitle = null;
        sellerName = null;
        titleSuffix = null;
        galleryImage = null;
        gallerySize = new GallerySize();
        priceSelections = new SparseIntArray();
        bottleSelections = new SparseIntArray();
        checkedSelections = new SparseBooleanArray();
        filters = new ArrayList<>();
        productInfo = null;

        // The rebuilt pager leaves the button hidden until a page settles at 3 or below.
        setPagerPosition(0);
        nextButton.setVisibility(View.GONE);
    }

    @Override
    public GallerySize getSize() {
        return gallerySize;
    }
}

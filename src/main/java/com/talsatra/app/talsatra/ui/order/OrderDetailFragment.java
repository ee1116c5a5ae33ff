/*
 * Loads one order by the id given through setOrderId and fills a detail screen with it. The id
 * must be set before the view is created, since onCreateView starts the fetch right away, and
 * pull-to-refresh repeats the fetch. A successful reply is bound to text views and to three
 * horizontal lists for files, options and galleries, all taken from the order's first item. For
 * some statuses a cancel button is shown. It opens a confirmation dialog, then sends a request
 * with the button disabled, restores the button when the reply arrives, and goes back on success.
 */
package com.talsatra.app.talsatra.ui.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.FactorItem;
import com.talsatra.app.talsatra.model.InvoiceOption;
import com.talsatra.app.talsatra.model.Notification2;
import com.talsatra.app.talsatra.model.ProductOptionGroup;
import com.talsatra.app.talsatra.model.ProductOptionPrice;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.model.UserOrder;
import com.talsatra.app.talsatra.adapter.GalleryAdapter2;
import com.talsatra.app.talsatra.adapter.OrderFileAdapter;
import com.talsatra.app.talsatra.adapter.OrderOptionAdapter;
import com.talsatra.app.talsatra.dialog.CancelConfirmDialog;
import com.talsatra.app.talsatra.dialog.ImageFullScreenDialog;
import com.talsatra.app.talsatra.fragment.BaseFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailFragment extends BaseFragment implements View.OnClickListener {

    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout deliveryDateHolder;
    private PersianTextView countText;
    private PersianTextView titleText;
    private PersianTextView dateText;
    private PersianTextView deliveryDateText;
    private PersianTextView mobileText;
    private PersianTextView usernameText;
    private PersianTextView statusText;
    private RecyclerView filesRecycler;
    private RecyclerView optionsRecycler;
    private RecyclerView galleriesRecycler;
    private PersianTextView productNameText;
    private PersianTextView dimensionText;
    private PersianTextView descriptionText;
    private PersianTextView priceText;
    private PersianTextView totalPriceText;
    private PersianTextView numberText;
    private OrderFileAdapter filesAdapter;
    /**
     * Null until a successful reply arrives; bindOrder, filterOptions and sendEdit all read it.
     */
    private UserOrder order;
    private PersianButton cancelButton;
    private LinearLayout editionHolder;
    private PersianTextView editionText;
    private LinearLayout fromContainer;
    /**
     * Loaded once in initViews; its masterDomain is used when rendering the item description.
     */
    private Company company;
    /**
     * Stays 0 unless setOrderId is called first, and then the fetch asks for order 0.
     */
    private int orderId = 0;

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.rootView = LayoutInflater.from(this.context).inflate(R.layout.frg_order_detail, container, false);
        this.activity.setToolbarTitle(getString(R.string.page_title_order_history_detail));
        initViews();
        // initViews must run first, because the reply handler uses swipeRefresh and the other
        // views found there.
        loadOrderDetail();
        return this.rootView;
    }

    @Override
    public void onClick(View view) {

        // The cancel button is the only view that gets this fragment as its click listener.
        if (view.getId() == R.id.frg_order_detail_btn_cancel) {
            confirmCancel();
        }

    }

    /**
     * Opens a confirmation dialog and leaves the next step to it.
     */
    private void confirmCancel() {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(String result) {

            }

            @Override
            public void onResult(ApiResponse result) {
                // sendEdit runs whenever the dialog calls onResult(ApiResponse); the response
                // itself is not read here.
                sendEdit();
            }
        };
        CancelConfirmDialog dialogFragment = new CancelConfirmDialog();
        dialogFragment.setMessage(getString(R.string.are_you_sure_to_cancel_order));
        dialogFragment.setListener(callback);
        dialogFragment.show(activity.getSupportFragmentManager(), "dialog_cancel_confirm");
    }

    private void sendEdit() {

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(String result) {
            }

            @Override
            public void onResult(ApiResponse result) {
                onCancelResult(result);
            }
        };

        // Removing the listener and changing the label stops a second tap from sending another
        // request while this one is pending; onCancelResult puts both back.
        cancelButton.setOnClickListener(null);
        cancelButton.setText(getString(R.string.in_sending));
        // order is non-null here, since the cancel button only gets a listener in bindOrder after
        // the order has been bound.
        User.requestFactor(order.id, context, callback);

    }


    private void initViews() {
        this.company = Company.loadCompany(context);
        this.swipeRefresh = this.rootView.findViewById(R.id.frg_order_detail_swipe_refresh);
        this.filesRecycler = this.rootView.findViewById(R.id.frg_order_detail_recycle_files);
        this.optionsRecycler = this.rootView.findViewById(R.id.frg_order_detail_recycle_options);
        this.galleriesRecycler = this.rootView.findViewById(R.id.frg_order_detail_recycle_galleries);
        this.countText = this.rootView.findViewById(R.id.frg_order_detail_txt_count);
        this.titleText = this.rootView.findViewById(R.id.frg_order_detail_txt_title);
        this.dateText = this.rootView.findViewById(R.id.frg_order_detail_txt_date);
        this.deliveryDateText = this.rootView.findViewById(R.id.frg_order_detail_txt_deliveryDate);
        this.deliveryDateHolder = this.rootView.findViewById(R.id.deliveryDateHolder);
        this.numberText = this.rootView.findViewById(R.id.frg_order_detail_txt_num);
        this.mobileText = this.rootView.findViewById(R.id.frg_order_detail_txt_mobile);
        this.usernameText = this.rootView.findViewById(R.id.frg_order_detail_txt_username);
        this.productNameText = this.rootView.findViewById(R.id.frg_order_detail_txt_product_name);
        this.dimensionText = this.rootView.findViewById(R.id.frg_order_detail_txt_dimension);
        this.descriptionText = this.rootView.findViewById(R.id.frg_order_detail_txt_description);
        this.priceText = this.rootView.findViewById(R.id.frg_order_detail_txt_price);
        this.totalPriceText = this.rootView.findViewById(R.id.frg_order_detail_txt_total_price);
        this.statusText = this.rootView.findViewById(R.id.frg_order_detail_txt_status);
        this.cancelButton = this.rootView.findViewById(R.id.frg_order_detail_btn_cancel);
        this.editionHolder = this.rootView.findViewById(R.id.orderEditionHolder);
        this.editionText = this.rootView.findViewById(R.id.frg_order_detail_txt_edition);
        this.fromContainer = this.rootView.findViewById(R.id.frg_order_detail_from_container);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The loader is shown again before the refetch, and onOrderDetailLoaded hides it
                // when the reply comes.
                UiHelper.showView(rootView, R.id.component_loader_container);
                OrderDetailFragment.this.loadOrderDetail();
            }
        });
    }

    /**
     * Does nothing before an order is loaded; otherwise passes the order id to
     * Notification2.setSeen and ignores the reply.
     */
    private void loadFiles() {
        if (this.order == null) {
            return;
        }
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(String result) {

            }

            @Override
            public void onResult(ApiResponse result) {

            }
        };
        Notification2.setSeen(this.order.id, context, callback);

    }

    private void loadOrderDetail() {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(String result) {
            }

            @Override
            public void onResult(ApiResponse result) {
                onOrderDetailLoaded(result);
            }
        };
        // The reply is handled by onOrderDetailLoaded, which checks isAdded before touching any
        // view.
        UserOrder.fetchFactorDetail(this.orderId, context, callback);
    }

    private void onOrderDetailLoaded(ApiResponse response) {
        if (!isAdded()) {
            return;
        }
        // The loader, the refresh spinner and the container are updated before success is checked,
        // so a failed reply still clears the loading state.
        UiHelper.hideView(rootView, R.id.component_loader_container);
        this.swipeRefresh.setRefreshing(false);
        this.fromContainer.setVisibility(View.VISIBLE);
        try {
            // On failure the method returns without a message, and any earlier binding stays on
            // screen.
            if (!response.success) return;
            this.order = (UserOrder) response.result;
            bindOrder();
            // Runs only after a successful bind, with order already set.
            loadFiles();

        } catch (Exception e) {
            UiHelper.showToast(this.context, e.getMessage());
        }
    }

    private void onCancelResult(ApiResponse response) {
        if (!isAdded()) {
            return;
        }
        // The button is restored whether or not the cancel succeeded, so the user can try again
        // after a failure.
        this.cancelButton.setOnClickListener(this);
        this.cancelButton.setText(getString(R.string.cancel_order));
        if (response.success) {
            // Clears the static UserOrder.cacheLoaded flag before going back.
            UserOrder.cacheLoaded = false;
            UiHelper.showToast(this.context, getString(R.string.alert_order_canceled_success));
            // The local order gets status 3 and the canceled label together, just before the
            // screen is left.
            this.order.itemStatusId = 3;
            this.order.statusName = getString(R.string.canceled);
            activity.onBackPressed();
        } else {
            // On failure each server message gets its own toast, and the screen stays open.
            if (response.messages != null && response.messages.size() > 0) {
                for (String item : response.messages) {
                    UiHelper.showToast(context, item);
                }
            }
        }
    }

    private void bindOrder() {
        if (this.order == null) {
            return;
        }

        // Only the first item of the order is shown; when there are no items, item stays null and
        // the item-based sections below are skipped or hidden.
        FactorItem item = null;
        if (this.order.items != null && this.order.items.size() > 0) {
            item = this.order.items.get(0);
        }
        // The edition row is shown only for an edition above 1, so 0 and 1 both hide it.
        if (this.order.edition > 1) {
            this.editionHolder.setVisibility(View.VISIBLE);
            this.editionText.setText(UiHelper.formatNumber(this.order.edition));
        } else {
            this.editionHolder.setVisibility(View.GONE);
        }

        this.titleText.setText(this.order.title);
        this.dateText.setText(this.order.orderDatePersian);
        if (this.order.code != null && !this.order.code.equalsIgnoreCase("")) {
            // Example: code "A12" and id 57 give "A12 ( 57 )"; a null or empty code
            // shows just "57".
            String text = String.format("%s ( %s )", this.order.code, this.order.id);
            this.numberText.setText(text);
        } else {
            this.numberText.setText(String.valueOf(this.order.id));
        }

        // A null or empty deliveryTime hides the whole delivery row.
        if (this.order.deliveryTime == null || this.order.deliveryTime.equals("")) {
            this.deliveryDateHolder.setVisibility(View.GONE);
        } else {
            this.deliveryDateHolder.setVisibility(View.VISIBLE);
            this.deliveryDateText.setText(String.valueOf(this.order.deliveryTime));
        }
        this.mobileText.setText(this.order.mobile);
        this.usernameText.setText(this.order.userName);
        this.statusText.setText(this.order.statusName);
        // Both amounts are cast to float before formatting, and each is shown after its label
        // string.
        String price = String.format("%s : %s", getString(R.string.order_price), UiHelper.formatPrice(getContext(), (float) this.order.totalAmount, true));
        this.priceText.setText(price);
        price = String.format("%s : %s", getString(R.string.total_paid), UiHelper.formatPrice(getContext(), (float) this.order.totalPaid, true));
        this.totalPriceText.setText(price);
        if (item != null) {
            this.productNameText.setText(item.productName);
            // Example: count 500 and countUnit "pcs" show "500 pcs".
            price = String.format("%s %s", item.count, item.countUnit);
            this.countText.setText(price);
            // "#.#" keeps at most one decimal: width 21.0 and height 14.56 show "21 * 14.6".
            DecimalFormat df = new DecimalFormat("#.#");
            price = String.format("%s * %s", df.format(item.width), df.format(item.height));
            this.dimensionText.setText(price);
            // company must be non-null here, since its masterDomain is read for the description.
            UiHelper.setHtmlTextWithImages(this.descriptionText, item.description, this.company.masterDomain, this.context);
        }
        // نمایش فایل ها
        if (this.order.files != null && this.order.files.size() > 0) {
            // Clicking a file opens it full screen after a fixed base URL is put in front of the
            // file name.
            this.filesAdapter = new OrderFileAdapter(this.context, this.order.files, new OrderFileAdapter.OnFileClickListener() {
                @Override
                public void onFileClick(String filename) {
                    ImageFullScreenDialog dialogFragment = new ImageFullScreenDialog();
                    filename = "https://client.shop.example/" + filename;
                    dialogFragment.setImageUrl(filename);
                    dialogFragment.show(getChildFragmentManager(), "dialog_image_full_screen");
                }
            });
            this.filesRecycler.setVisibility(View.VISIBLE);
            // The last argument of the layout manager reverses the list, so the first file appears
            // at the starting edge of the reversed order.
            this.filesRecycler.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, true));
            this.filesRecycler.setAdapter(this.filesAdapter);
        } else {
            this.filesRecycler.setVisibility(View.GONE);
        }
        // end of نمایش فایل ها

        // نمایش مقادیر کلون شده به شکل مقدار عادی
        if (item != null && item.options != null && item.options.size() > 0) {
            // Hidden options are dropped first, then type-8 options are expanded into separate
            // entries. The list can end up empty, which is why its size is checked again below.
            List<InvoiceOption> options = this.expandClones(this.filterOptions(item.options));
            if (options.size() > 0) {
                OrderOptionAdapter adapter = new OrderOptionAdapter(this.context, options);
                this.optionsRecycler.setVisibility(View.VISIBLE);
                this.optionsRecycler.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, true));
                this.optionsRecycler.setAdapter(adapter);
                this.optionsRecycler.setVisibility(View.VISIBLE);
            } else {
                this.optionsRecycler.setVisibility(View.GONE);
            }
        } else {
            this.optionsRecycler.setVisibility(View.GONE);
        }
        // end of نمایش مقادیر کلون شده به شکل مقدار عادی

        // نمایش گالری های تصاویر
        if (item != null && item.galleries != null && item.galleries.size() > 0) {
            GalleryAdapter2 adapter = new GalleryAdapter2(this.context, item.galleries);
            this.galleriesRecycler.setVisibility(View.VISIBLE);
            this.galleriesRecycler.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, true));
            this.galleriesRecycler.setAdapter(adapter);
        } else {
            this.galleriesRecycler.setVisibility(View.GONE);
        }
        // end of نمایش گالری های تصاویر

        if (this.order.itemStatusId != 1 && this.order.itemStatusId != 7 && this.order.itemStatusId != 6) {
            this.cancelButton.setVisibility(View.GONE);
        } else {
            this.cancelButton.setVisibility(View.VISIBLE);
            this.cancelButton.setOnClickListener(this);
        }

    }

    /**
     * Keeps the options whose price id is not marked hidden in the order's product options, in
     * their original order. order.product must be non-null here.
     */
    private List<InvoiceOption> filterOptions(List<InvoiceOption> items) {
        List<InvoiceOption> options = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            InvoiceOption item = items.get(i);
            if (!this.isOptionHidden(item.productOptionPriceId, this.order.product.options)) {
                options.add(item);
            }
        }

        return options;
    }

    /**
     * Searches the groups in order and returns the optionGroupHidden flag of the first price whose
     * id matches. A null group list or no match counts as not hidden, and each group's prices list
     * must be non-null.
     */
    private boolean isOptionHidden(int productOptionPriceId, List<ProductOptionGroup> productOptionGroups) {
        if (productOptionGroups == null) return false;
        for (int i = 0; i < productOptionGroups.size(); i++) {
            ProductOptionGroup group = productOptionGroups.get(i);
            for (int j = 0; j < group.prices.size(); j++) {
                ProductOptionPrice price = group.prices.get(j);
                if (productOptionPriceId == price.id) {
                    return price.optionGroupHidden;
                }
            }
        }

        return false;
    }

    /**
     * Copies options in order, but replaces each type-8 option with one clone per key of its JSON
     * object value. Each clone takes that key's value and type 6, and the type-8 original itself
     * is not added.
     */
    private List<InvoiceOption> expandClones(List<InvoiceOption> invoiceOptions) {
        List<InvoiceOption> items = new ArrayList<>();
        for (int i = 0; i < invoiceOptions.size(); i++) {
            InvoiceOption item = invoiceOptions.get(i);
            switch (item.optionGroupType) {
                case 8:
                    try {
                        // Example: a value of {"a":"x","b":"y"} yields two type-6 clones with
                        // values "x" and "y". A value that is not a JSON object throws here, so
                        // that option yields no entries.
                        JSONObject jsonObject = new JSONObject(item.value);
                        Iterator keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            try {
                                InvoiceOption clone = (InvoiceOption) item.clone();
                                String key = (String) keys.next();
                                clone.value = JsonUtils.getString(jsonObject, key);
                                clone.optionGroupType = 6;
                                items.add(clone);
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Options of any other type are passed through unchanged.
                default:
                    items.add(item);
                    break;
            }

        }

        return items;
    }


}

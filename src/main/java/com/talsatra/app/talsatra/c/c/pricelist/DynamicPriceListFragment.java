/*
 * Shows the price entries of one ProductUnit, which newInstance passes in and onCreate restores.
 * onCreateView builds the list and starts loadPrices at once, so item must already be set by then.
 * The result goes to handlePriceResult, which fills the adapter and replays the slide-in
 * animation. Selecting a price opens a banner or an order screen depending on productType. Tapping
 * a link in a row opens either a static page by numeric id or a browser on the company's domain.
 */
package com.talsatra.app.talsatra.c.c.pricelist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.Product3;
import com.talsatra.app.talsatra.model.ProductUnit;
import com.talsatra.app.talsatra.adapter.DynamicPriceAdapter;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.view.activity.MainActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class DynamicPriceListFragment extends BaseFragment {

    /**
     * Its id drives the fetch and its title becomes the title. It is null when no arguments were
     * given.
     */
    private ProductUnit item;

    private RecyclerView recyclerView;
    private DynamicPriceAdapter adapter;

    private void loadPrices() {
        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                handlePriceResult(response);
            }

            @Override
            public void onResult(String message) {

            }
        };
        // The overlay stays up until handlePriceResult hides it.
        UiHelper.showView(rootView, R.id.component_loader_container);
        Product3.fetchProducts(item.id, context, uploadCallback);
    }

    public static DynamicPriceListFragment newInstance(ProductUnit param1) {
        DynamicPriceListFragment fragment = new DynamicPriceListFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs from the fetch callback. The isAdded guard avoids touching views after the fragment is
     * detached.
     */
    private void handlePriceResult(ApiResponse response) {
        if (!isAdded()) return;

        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (response.success) {
            List<Product3> list = (List<Product3>) response.result;
            // A null result hides the overlay but leaves the list as it was and shows no message.
            if (list == null) return;

            // An empty list still reaches the adapter, so old rows are cleared, and a toast is
            // shown as well.
            if (list.size() < 1) {
                UiHelper.showToast(context, "لیست قیمت خالی میباشد");
            }
            adapter.setPrices(list);

            UiHelper.runLayoutAnimation(recyclerView);
        } else {
            if (response.messages != null && response.messages.size() > 0)
                for (String message : response.messages)
                    UiHelper.showToast(context, message);
        }
    }

    private void initViews(View rootView) {
        activity.setToolbarTitle(item.title);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        List<Product3> entityList = new ArrayList<>();
        adapter = new DynamicPriceAdapter(entityList, item, context, new DynamicPriceAdapter.OnPriceListener() {
            @Override
            public void onPriceSelected(Product3 item) {
                // productType 2 goes to the banner screen, and every other value goes to the order
                // screen.
                if (item.productType == 2) {
                    activity.showProductBanner(item.productId);
                } else {
                    activity.showProductOrder(item.productId);
                }
            }

            @Override
            public void onLinkClicked(String link) {
                // The split gives exactly two parts only when the marker occurs once and has text
                // after it. For example, "page?id=XYZ" gives "page?" and "XYZ", while "page?id="
                // gives a single part.
                String[] parts = link.split("id=");
                Intent intent;

                if (parts.length == 2) {
                    try {
                        // The text after the marker is Base64-decoded and read as UTF-8. It is
                        // then stripped of every non-digit character and parsed by parseIntOrZero,
                        // so a decoded "a1b2" becomes 12. The cast on the next step requires the
                        // context to be a MainActivity.
                        byte[] data = Base64.decode(parts[1], Base64.DEFAULT);
                        String text = new String(data, "UTF-8");
                        text = text.replaceAll("[^0-9]", "");
                        int id = JsonUtils.parseIntOrZero(text);
                        ((MainActivity) context).showStaticPageById(id);
                        // Returning here skips the browser fallback below.
                        return;
                    } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
                    }

                    // This is reached only if Base64 or UTF-8 decoding throws. The link then opens
                    // in a browser like any other link.
                    Company company = Company.loadCompany(context);
                    // Without stored company data there is no domain to build a URL from, so the
                    // tap does nothing.
                    if (company == null) return;

                    intent = new Intent(Intent.ACTION_VIEW);
                    // The address is plain http, built by joining the master domain and the link
                    // directly with no separator added.
                    intent.setData(Uri.parse("http://" + company.masterDomain + link));
                    context.startActivity(intent);
                } else {
                    // Links without exactly one usable "id=" part skip decoding and open in the
                    // browser the same way.
                    Company company = Company.loadCompany(context);
                    if (company == null) return;

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://" + company.masterDomain + link));
                    context.startActivity(intent);
                }
            }
        });

        // The slide-from-bottom animation is set once here and replayed after each load by
        // runLayoutAnimation.
        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_slide_from_bottom);
        recyclerView.setLayoutAnimation(animation);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_frg_dynamic_price_list, container, false);
        // This runs before initViews and loadPrices, both of which read item. It sets the activity
        // title, while initViews sets the toolbar title.
        activity.setTitle(item.title);
        initViews(rootView);

        loadPrices();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Restores the ProductUnit that newInstance stored under the same key.
            item = (ProductUnit) getArguments().getSerializable("param1");
        }
    }
}

/*
 * Shows the company price list in one of two forms, chosen in onCreateView from the stored
 * Company. If no company is stored or its dynamicList flag is off, the price file path is fetched.
 * An image extension is then loaded into the image view. Any other extension is downloaded through
 * ImageFileStore and opened as a PDF when the text view is tapped. Otherwise the product units are
 * fetched into a two-column grid, and tapping one opens its dynamic list. Every handler shares the
 * loader overlay and toasts the server messages on failure.
 */
package com.talsatra.app.talsatra.c.c.pricelist;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.network.ImageFileStore;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.ProductUnit;
import com.talsatra.app.talsatra.adapter.DynamicCategoryAdapter;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PriceListFragment extends BaseFragment {

    /**
     * txt and img take turns being visible: img shows an image price list, and txt is the tap
     * target for a downloaded PDF.
     */
    private PersianTextView txt;
    private ImageView img;

    private RecyclerView recyclerView;
    private DynamicCategoryAdapter adapter;

    /**
     * Created in onCreateView before any load starts. It reads the file extension and downloads
     * the PDF.
     */
    private ImageFileStore fileLoader;

    private void loadPriceFile() {
        UploadCallback onPriceListLoadedCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                handleImageResult(response);
            }

            @Override
            public void onResult(String message) {

            }
        };

        // The callback receives the file path as response.result, and handleImageResult inspects
        // it.
        Company.fetchCompanyPath(context, onPriceListLoadedCallback);
    }

    private void loadPriceList() {
        UploadCallback onPriceListLoadedCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                handleListResult(response);
            }

            @Override
            public void onResult(String message) {

            }
        };
        UiHelper.showView(rootView, R.id.component_loader_container);
        ProductUnit.fetchUnits(context, onPriceListLoadedCallback);
    }

    /**
     * Handles the download started by openPdf. The isAdded guard keeps a late result away from
     * detached views.
     */
    private void handleFileResult(ApiResponse response) {
        if (!isAdded()) return;

        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (response.success) {
            // hide image view
            txt.setVisibility(View.VISIBLE);
            img.setVisibility(View.GONE);

            final File file = (File) response.result;
            // Without a file the text view is visible but has no click listener, so tapping it
            // does nothing.
            if (file == null) return;

            txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri;
                    // From Android 7.0 a file Uri cannot be passed to another app, so a content
                    // Uri from the package's ".provider" FileProvider is used with a read grant.
                    // Older versions take the plain file Uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, "application/pdf");
                    // resolveActivity returns null when no installed app handles PDFs. The user
                    // then gets a long toast instead of a failed startActivity.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.noSoftwareInstalledForPdfSupport), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            if (response.messages != null && response.messages.size() > 0)
                for (String message : response.messages)
                    UiHelper.showToast(context, message);
        }
    }

    private void initViews() {
        txt = rootView.findViewById(R.id.frg_price_list_txt);
        img = rootView.findViewById(R.id.frg_price_list_img);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        // The adapter starts empty, and handleListResult fills it through setCategories.
        adapter = new DynamicCategoryAdapter(new ArrayList<ProductUnit>(), context, new DynamicCategoryAdapter.OnCategorySelectedListener() {
            @Override
            public void onCategorySelected(ProductUnit entity) {
                activity.showDynamicList(entity);
            }
        });

        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_slide_from_bottom);
        recyclerView.setLayoutAnimation(animation);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
    }

    /**
     * The extension test ignores case, so "PNG" or "Jpeg" also count as images.
     */
    private void handleImageResult(ApiResponse response) {
        if (!isAdded()) return;

        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (response.success) {
            String path = (String) response.result;
            String ext = fileLoader.getExtension(path);
            // A path with no extension leaves both views as laid out and shows nothing.
            if (ext == null || ext.equalsIgnoreCase("")) return;

            if (ext.equalsIgnoreCase("jpg") ||
                    ext.equalsIgnoreCase("jpeg") ||
                    ext.equalsIgnoreCase("png")) {

                txt.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);

                // Both branches build the full address by appending the returned path to the
                // price-list files base URL.
                String imgUrl = Endpoints.PRICE_LIST_FILES_URL + path;
                Picasso.get().load(imgUrl).into(img);
            } else {
                // Any other extension, such as "pdf", is downloaded first and then handled in
                // handleFileResult.
                openPdf(Endpoints.PRICE_LIST_FILES_URL + path);
            }
        } else {
            if (response.messages != null && response.messages.size() > 0)
                for (String message : response.messages)
                    UiHelper.showToast(context, message);
        }
    }

    /**
     * The grid is made visible before the outcome is known.
     */
    private void handleListResult(ApiResponse response) {
        if (!isAdded()) return;

        recyclerView.setVisibility(View.VISIBLE);
        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (response.success) {
            List<ProductUnit> list = (List<ProductUnit>) response.result;
            if (list == null) return;

            // An empty list is still passed on so the grid is cleared, and a toast is shown too.
            if (list.size() < 1) {
                UiHelper.showToast(getContext(), "لیست ثبت نشده است");
            }
            adapter.setCategories(list);

            UiHelper.runLayoutAnimation(recyclerView);
        } else {
            if (response.messages != null && response.messages.size() > 0)
                for (String message : response.messages)
                    UiHelper.showToast(context, message);
        }
    }

    /**
     * The overlay shown here stays up for the whole download until handleFileResult hides it.
     */
    private void openPdf(String path) {
        UploadCallback onPriceListLoadedCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                handleFileResult(response);
            }

            @Override
            public void onResult(String message) {

            }
        };
        UiHelper.showView(rootView, R.id.component_loader_container);
        fileLoader.downloadAsync(path, onPriceListLoadedCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_price_list, container, false);
        // It must exist before the load below, since handleImageResult and openPdf both use it.
        fileLoader = new ImageFileStore(context);
        activity.setToolbarTitle(getString(R.string.price_list));

        initViews();

        Company company = Company.loadCompany(context);
        // A missing company falls back to the file form, the same as dynamicList being false.
        if (company == null || !company.dynamicList) {
            loadPriceFile();
        } else {
            loadPriceList();
        }

        return rootView;
    }
}

/*
 * Lets the user pick a gallery category from a spinner and browse its images in a grid sized to
 * the view. onCreateView binds the views and calls loadOptions, which fetches categories for
 * selectedCategory. handleOptionsResult fills the spinner, and each spinner selection calls
 * loadGallery. The reply to loadGallery goes to handleGalleryResult, which builds a
 * GalleryAdapter. setSelectedCategory and setFragmentManager are meant to be called before the
 * dialog is shown, and every dismissal notifies resultListener.
 */
package com.talsatra.app.talsatra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Category3;
import com.talsatra.app.talsatra.model.GalleryCategory;
import com.talsatra.app.talsatra.model.GalleryImage;
import com.talsatra.app.talsatra.model.SimpleItem;
import com.talsatra.app.talsatra.adapter.GalleryAdapter;
import com.talsatra.app.talsatra.adapter.SpinnerItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class GalleryOrderDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Taken from getActivity() in onCreate. onCreate runs before onCreateView, so inflation and
     * both fetches can use it.
     */
    private Context context;
    private View rootView;

    private RecyclerView recyclerView;
    private Spinner spinner;
    private PersianButton closeButton;

    /**
     * Supplies the category id for the options fetch. It is replaced whenever a GalleryAdapter
     * reports a new category, so the next adapter built receives that choice.
     */
    private GalleryCategory selectedCategory;
    private androidx.fragment.app.FragmentManager fragmentManager;

    private UploadCallback resultListener;

    /**
     * Drops the reply if the fragment is no longer added, because its views and context may
     * already be gone. On success, each Category3 from Category3.indentNames becomes a SimpleItem
     * with the same id and name for the spinner. On failure, each server message is shown as a
     * toast, and a null or empty message list shows nothing.
     */
    private void handleOptionsResult(ApiResponse result) {
        if (!isAdded()) {
            return;
        }

        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (result.success) {
            List<Category3> categories = Category3.indentNames((List<Category3>) result.result, "-", 0);

            List<SimpleItem> items = new ArrayList<>();
            for (Category3 cat: categories) {
                SimpleItem item = new SimpleItem();
                item.id = cat.id;
                item.name = cat.name;
                items.add(item);
            }

            SpinnerItemAdapter itemAdapter = new SpinnerItemAdapter(context, items);

            spinner.setAdapter(itemAdapter);

            // Each selection starts a new image fetch for the chosen item's id.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    SimpleItem value = (SimpleItem) adapterView.getItemAtPosition(position);

                    loadGallery(value.id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } else {
            if (result.messages != null && result.messages.size() > 0) {
                for (String item : result.messages) {
                    UiHelper.showToast(context, item);
                }
            }
        }
    }

    /**
     * Clears the grid first, so a failed or empty reply leaves no images from the previous
     * category on screen.
     */
    private void handleGalleryResult(ApiResponse result) {
        if (!isAdded()) {
            return;
        }

        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        UiHelper.hideView(rootView, R.id.component_loader_container);

        if (result.success) {
            // A successful reply with no result leaves the grid cleared and stops here.
            if (result.result == null) {
                return;
            }
            List<GalleryImage> items = (List<GalleryImage>) result.result;

            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // The anonymous subclass records the adapter's category changes in selectedCategory.
            GalleryAdapter adapter = new GalleryAdapter(context, items, selectedCategory, fragmentManager) {
                @Override
                public void loadGallery(GalleryCategory value) {
                    GalleryOrderDialog.this.selectedCategory = value;
                }
            };

            float itemWidth = getResources().getDimension(R.dimen.gallery_item_width);
            float itemMargin = getResources().getDimension(R.dimen.menu_item_margin);
            float screenWidth = rootView.getWidth();

            // As many columns as fit the view width, at least one; each gets an equal share after
            // margins
            int rows = Math.max(1, (int) (screenWidth / itemWidth));

            // Example: a 1080 px view with 300 px items and 10 px margins gives 3 columns, each
            // (1080 - 5 × 10) / 3 = 343 px wide. The same value is used for the height, so the
            // cells are square.
            int columnWidth = (int) ((screenWidth - ((rows + 2) * itemMargin)) / rows);

            adapter.setHeight(columnWidth);
            adapter.setWidth(columnWidth);

            recyclerView.setLayoutManager(new GridLayoutManager(context, rows));

            recyclerView.setAdapter(adapter);
        } else {
            if (result.messages != null && result.messages.size() > 0) {
                for (String item : result.messages) {
                    UiHelper.showToast(context, item);
                }
            }
        }
    }

    private void loadOptions() {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
                handleOptionsResult(result);
            }

            @Override
            public void onResult(String state) {

            }
        };
        // setSelectedCategory must be called before the view is created, because its
        // galleryCategoryId is read here.
        Category3.fetchCategories(selectedCategory.galleryCategoryId, context, callback);
    }

    private void bindViews() {
        recyclerView = rootView.findViewById(R.id.frg_order_gallery_recycle);
        spinner = rootView.findViewById(R.id.frg_order_gallery_spinner);
        closeButton = rootView.findViewById(R.id.frg_order_gallery_btn_close);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(1);
        }

        closeButton.setOnClickListener(this);
    }

    private void loadGallery(int categoryId) {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
                handleGalleryResult(result);
            }

            @Override
            public void onResult(String state) {

            }
        };

        GalleryImage.fetchByCategory(categoryId, context, callback);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_order_gallery, container, false);

        bindViews();

        loadOptions();

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().requestFeature(1);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        return rootView;
    }

    public void setFragmentManager(androidx.fragment.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setResultListener(UploadCallback resultListener) {
        this.resultListener = resultListener;
    }

    public void setSelectedCategory(GalleryCategory selectedCategory) {
        this.selectedCategory = selectedCategory;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.frg_order_gallery_btn_close) {
            dismiss();
        }
    }

    /**
     * Every dismissal, whether by the close button or by a touch outside, sends a new ApiResponse
     * to resultListener when one is set.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (resultListener != null) {
            resultListener.onResult(new ApiResponse());
        }
    }
}

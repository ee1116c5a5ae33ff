/*
 * Shows a product's gallery images in a three-column grid, filtered by a category spinner, and
 * passes the image the user picks to the parent fragment. onViewCreated first builds the spinner
 * and grid, then loadGroups either reuses categories the parent has cached or fetches them for
 * productId and caches the result through handleResponse. showGroups fills the spinner with an
 * "all" entry plus one per category and puts every category's images in the grid; choosing a
 * spinner entry narrows the grid through imagesForCategory. Tapping an image opens
 * GalleryDialogFragment as a child, whose choice comes back through onImageSelected and is
 * forwarded to the parent.
 */
package com.talsatra.app.talsatra.banner.options;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.GalleryCategory;
import com.talsatra.app.talsatra.model.GalleryImage;
import com.talsatra.app.talsatra.model.Product2;
import com.talsatra.app.talsatra.model.SimpleItem;
import com.talsatra.app.talsatra.adapter.SpinnerItemAdapter;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.ui.adapter.GalleryImageAdapter;
import com.talsatra.app.talsatra.ui.fragment.banner.gallery.GalleryDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 * Use the {@link BannerGalleryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BannerGalleryFragment extends BaseFragment implements GalleryDialogFragment.OnImageSelectedListener {

    /**
     * Argument key under which newInstance stores the product id.
     */
    private static final String ARG_PARAM1 = "product_id";

    /**
     * Product whose galleries are fetched; it stays 0 when the fragment has no arguments.
     */
    private int productId;

    private BannerGalleryListener listener;

    /**
     * Loaded categories, null until loadGroups or handleResponse fills them; imagesForCategory
     * returns an empty list while this is null.
     */
    private List<GalleryCategory> groups;
    private Spinner categorySpinner;
    private SpinnerItemAdapter spinnerAdapter;
    private GalleryImageAdapter galleryAdapter;
    private RecyclerView recyclerView;


    /**
     * The id -1 marks the "all" entry, and imagesForCategory treats -1 as matching every category.
     */
    private SimpleItem createAllCategory() {
        SimpleItem simpleItem = new SimpleItem();
        simpleItem.id = -1;
        simpleItem.name = "همه گالری ها";

        return simpleItem;
    }

    /**
     * With a parent cache present it calls reset() and shows the cached categories at once, with
     * no request; only when there is no listener or no cache is the fetch made, with the reply
     * arriving in handleResponse.
     */
    private void loadGroups() {

        if (listener != null) {

            groups = listener.getGroups();
            if (groups != null) {
                listener.reset();
                showGroups(groups);
                return;
            }
        }

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                handleResponse(response);
            }

            @Override
            public void onResult(String result) {

            }
        };

        // The String overload of onResult does nothing, so only the ApiResponse reply leads
        // anywhere.
        Product2.fetchGalleries(productId, context, callback);
    }

    private void handleResponse(ApiResponse response) {


        // Returns before touching the listener or any view when isAdded() is false.
        if (!isAdded())
            return;

        // reset() runs for every reply that arrives while the fragment is added, whether it
        // succeeded or not.
        if (listener != null)
            listener.reset();

        if (response.success) {

            // A successful reply without a result shows a toast and leaves groups and the parent's
            // cache unchanged.
            if (response.result == null) {
                UiHelper.showToast(getContext(), "گالری ثبت نشده است.");
                return;
            }

            // Unchecked cast: the reply's result is taken to be a list of categories.
            groups = (List<GalleryCategory>) response.result;

            // Caching in the parent lets a later loadGroups skip the request.
            if (listener != null)
                listener.setGroups(groups);

            showGroups(groups);

        } else {
            // On failure each server message becomes its own toast; a null or empty list shows
            // nothing.
            if (response.messages != null && response.messages.size() > 0) {
                for (String msg : response.messages) {
                    UiHelper.showToast(context, msg);
                }
            }
        }
    }

    /**
     * Must run before loadGroups, since the cached path calls showGroups at once and that uses the
     * spinner, grid adapter and RecyclerView set up here.
     */
    private void setupViews() {
        categorySpinner = (Spinner) rootView.findViewById(R.id.gallerySpinner);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.galleryRecyclerview);

        galleryAdapter = new GalleryImageAdapter(new ArrayList<GalleryImage>(), getContext(), new GalleryImageAdapter.OnImageClickListener() {
            @Override
            public void onImageClick(int position) {
                if (listener != null) {
                    // The dialog gets the same filtered list the grid shows for this category, so
                    // the tapped position points to the same image in both.
                    SimpleItem selectedItem = (SimpleItem) categorySpinner.getSelectedItem();

                    int categoryId = selectedItem.id;
                    // imagesForCategory returns an ArrayList, which newInstance casts before
                    // storing it as parcelables.
                    GalleryDialogFragment dialog = GalleryDialogFragment.newInstance(imagesForCategory(categoryId), position);
                    dialog.show(getChildFragmentManager(), "dialog_added_cart");
                }
            }
        });


        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_slide_from_bottom);
        recyclerView.setLayoutAnimation(animation);

        recyclerView.setAdapter(galleryAdapter);

        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(3,
                StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(manager);

        // Until categories load, the spinner holds only the "all" entry.
        List<SimpleItem> simpleItems = new ArrayList<>();
        simpleItems.add(createAllCategory());

        SpinnerItemAdapter spinnerItemAdapter = new SpinnerItemAdapter(context, simpleItems);

        categorySpinner.setAdapter(spinnerItemAdapter);
        categorySpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                SimpleItem simpleItem = (SimpleItem) parent.getItemAtPosition(position);
                // Rebuilds the grid from groups for the chosen id; -1 shows every category.
                filterByCategory(simpleItem.id);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {

            }
        });
    }

    /**
     * The parameter holds categories. With two categories holding 3 and 2 non-empty galleries, the
     * spinner gets 3 entries and the grid 5 images.
     */
    private void showGroups(List<GalleryCategory> images) {
        List<GalleryImage> galleryImages = new ArrayList<>();
        List<SimpleItem> simpleItems = new ArrayList<>();
        SimpleItem simpleItem = createAllCategory();
        simpleItems.add(simpleItem);

        for (int i = 0; i < images.size(); i++) {
            GalleryCategory pg = images.get(i);
            SimpleItem item = new SimpleItem();
            item.id = pg.getGalleryCategoryId();
            pg.getName();
            item.name = pg.getName();
            simpleItems.add(item);

            // The adapter is rebuilt on each pass and once more after the loop, so the one set
            // below holds the full list.
            spinnerAdapter = new SpinnerItemAdapter(context, simpleItems);
            galleryImages.addAll(pg.getNonEmptyGalleries());
        }

        spinnerAdapter = new SpinnerItemAdapter(context, simpleItems);
        categorySpinner.setAdapter(spinnerAdapter);

        galleryAdapter.setImages(galleryImages);

        UiHelper.runLayoutAnimation(recyclerView);
    }

    private void filterByCategory(int groupId) {

        galleryAdapter.setImages(new ArrayList<GalleryImage>());
        List<GalleryImage> ims = imagesForCategory(groupId);
        galleryAdapter.setImages(ims);
        UiHelper.runLayoutAnimation(recyclerView);
    }

    /**
     * Keeps category order and, within each category, the order of getNonEmptyGalleries; an id
     * that matches no category gives an empty list.
     */
    private List<GalleryImage> imagesForCategory(int groupId) {
        List<GalleryImage> images = new ArrayList<>();
        if (groups == null) return new ArrayList<>();

        for (int i = 0; i < groups.size(); i++) {
            GalleryCategory pg = groups.get(i);
            if (pg.getGalleryCategoryId() == groupId || groupId == -1) {
                images.addAll(pg.getNonEmptyGalleries());
            }
        }
        return images;
    }

    public BannerGalleryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BannerGalleryFragment.
     */
    public static BannerGalleryFragment newInstance(int id) {
        BannerGalleryFragment fragment = new BannerGalleryFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_PARAM1, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_frg_banner_gallery, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getParentFragment() instanceof BannerGalleryListener) {
            listener = (BannerGalleryListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews();

        loadGroups();
    }

    /**
     * Called by the child GalleryDialogFragment when the user confirms an image.
     */
    @Override
    public void onImageSelected(GalleryImage image) {


        if (listener != null)
            listener.onImageSelected(image);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            productId = getArguments().getInt(ARG_PARAM1);
        }
    }

    /**
     * Implemented by the parent fragment, which keeps the category cache across instances and
     * receives the chosen image.
     */
    public interface BannerGalleryListener {

        void reset();

        void onImageSelected(GalleryImage image);

        void setGroups(List<GalleryCategory> groups);

        List<GalleryCategory> getGroups();
    }
}

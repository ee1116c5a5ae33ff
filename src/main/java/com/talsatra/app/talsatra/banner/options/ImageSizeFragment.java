/*
 * Shows the image the parent has selected together with its available sizes, and reports which
 * size the user picks. bindViews sets up a size grid and a custom-size option; picking a grid size
 * or the custom option switches the highlight between them, tells the parent through
 * setSizeSelected whether the size is custom, and passes a GallerySize to onSizeSelected. onResume
 * reloads the image and its sizes from the parent each time and fits the grid's column count to
 * the number of sizes.
 */
package com.talsatra.app.talsatra.banner.options;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.GalleryImage;
import com.talsatra.app.talsatra.model.GallerySize;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.ui.adapter.GallerySizeAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass showing the selected
 * gallery image and its available sizes.
 */
public class ImageSizeFragment extends BaseFragment {

    /**
     * Grid adapter whose list starts empty and is replaced in onResume.
     */
    private GallerySizeAdapter sizeAdapter;
    private ImageSizeListener listener;
    private ImageView selectedImage;
    /**
     * Kept as a field so onResume can change the span count after bindViews created it.
     */
    private GridLayoutManager layoutManager;
    private PersianTextView customSizeText;

    private void bindViews() {
        selectedImage = (ImageView) rootView.findViewById(R.id.selectedImage);
        customSizeText = (PersianTextView) rootView.findViewById(R.id.customSizeTxt);
        RecyclerView sizeRecycler = (RecyclerView) rootView.findViewById(R.id.availableSizeRecyclerview);

        sizeAdapter = new GallerySizeAdapter(new ArrayList<GallerySize>(), getContext(), new GallerySizeAdapter.OnSizeSelectListener() {
            @Override
            public void onSizeSelected(GallerySize size) {
                // Grid picks are dropped once onDetach has cleared the listener.
                if (listener != null) {
                    // Resetting the custom option to the gray border undoes the highlight that a
                    // custom pick sets below.
                    customSizeText.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_border_gray));
                    listener.setSizeSelected(false);
                    // The size is marked visible before it is passed on, so the parent receives it
                    // with visible set.
                    size.setVisible(true);
                    listener.onSizeSelected(size);
                }
            }
        });
        sizeRecycler.setAdapter(sizeAdapter);
        sizeRecycler.setHasFixedSize(false);
        sizeRecycler.setNestedScrollingEnabled(false);
        layoutManager = new GridLayoutManager(getContext(), 3);
        sizeRecycler.setLayoutManager(layoutManager);

        // Choosing a custom size does the reverse: it clears the list selection and reports
        // setSizeSelected(true) with a new GallerySize, empty but for the chosen image's ids.
        customSizeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GalleryImage selected = listener.getSelectedImage();
                // With no selected image or no sizes the click does nothing, since the ids below
                // come from the first size.
                if (selected == null || selected.sizes.isEmpty()) {
                    return;
                }
                sizeAdapter.clearSelection();
                customSizeText.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.direction_type_selected_background));

                listener.setSizeSelected(true);
                GallerySize customSize = new GallerySize();
                customSize.imageId = selected.sizes.get(0).imageId;
                customSize.galleryId = selected.sizes.get(0).galleryId;
                listener.onSizeSelected(customSize);
            }
        });
    }

    public ImageSizeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The image and its sizes are reloaded from listener.getSelectedImage() every time
        // onResume() runs.
        if (listener != null) {
            GalleryImage selected = listener.getSelectedImage();
            if (selected != null) {

                // The image is loaded from selected.path appended to a fixed base URL.
                Picasso.get().load("https://cdn.example/" + selected.path).into(selectedImage);

                // There are 1 to 3 columns, fewer when there are fewer sizes: 2 sizes give 2
                // columns, 5 give 3.
                int columns = Math.max(1, Math.min(3, selected.sizes.size()));
                layoutManager.setSpanCount(columns);
                sizeAdapter.setSizes(selected.sizes);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_frg_banner_image_size, container, false);

        return rootView;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching throws unless getParentFragment() implements ImageSizeListener.
        if (getParentFragment() instanceof ImageSizeListener) {
            listener = (ImageSizeListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String param1 = getArguments().getString("param1");
            String param2 = getArguments().getString("param2");
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);


    }

    /**
     * Implemented by the parent fragment, which owns the selected image and receives the chosen
     * size and whether it is custom.
     */
    public interface ImageSizeListener {

        void onSizeSelected(GallerySize size);

        void setSizeSelected(boolean selected);

        GalleryImage getSelectedImage();
    }
}

/*
 * Full-screen dialog that pages through a list of gallery images, one per page, and lets the user
 * confirm one. newInstance stores the list and the starting index in the arguments, onCreate reads
 * them back, and onCreateView sets up the dialog window and calls initViews to wire the pager,
 * counter and buttons. The confirmed image goes to the parent fragment, which must implement
 * OnImageSelectedListener, and onStart stretches the window to fill the screen.
 */
package com.talsatra.app.talsatra.ui.fragment.banner.gallery;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.GalleryImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Use the {@link GalleryDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GalleryDialogFragment extends DialogFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    /**
     * The parent fragment, set in onAttach and cleared in onDetach.
     */
    private OnImageSelectedListener listener;
    /**
     * Read from the arguments in onCreate; the pager and the select button both index into it.
     */
    private List<GalleryImage> images;
    private int initialPosition;
    private GalleryPagerAdapter adapter;
    private ViewPager viewPager;
    private PersianTextView counterText;

    public GalleryDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static GalleryDialogFragment newInstance(List<GalleryImage> images, int selectedPosition) {
        GalleryDialogFragment fragment = new GalleryDialogFragment();
        Bundle args = new Bundle();
        // The cast needs the caller to pass an ArrayList of Parcelable items;
        // BannerGalleryFragment passes the ArrayList built by imagesForCategory.
        args.putParcelableArrayList(ARG_PARAM1, (ArrayList<? extends Parcelable>) images);
        args.putInt(ARG_PARAM2, selectedPosition);
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(View root) {
        viewPager = (ViewPager) root.findViewById(R.id.viewPager);
        PersianButton pevBtn = (PersianButton) root.findViewById(R.id.pervBtn);
        PersianButton nextBtn = (PersianButton) root.findViewById(R.id.nextBtn);
        PersianButton select = (PersianButton) root.findViewById(R.id.selectBtn);
        counterText = (PersianTextView) root.findViewById(R.id.counterTxt);

        // Behavior 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible page's fragment
        // is resumed.
        adapter = new GalleryPagerAdapter(images, getChildFragmentManager(), 1);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(initialPosition);
        // The counter is 1-based: starting at index 2 of 5 images shows "3/5".
        String counter = String.format(Locale.getDefault(), "%d/%d", initialPosition + 1, adapter.getCount());
        counterText.setText(counter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the counter in step with swipes and button presses alike, since both
                // change the selected page.
                String counter = String.format(Locale.getDefault(), "%d/%d", position + 1, adapter.getCount());
                counterText.setText(counter);
            }
        });


        pevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPager clamps the index to its range, so previous on the first page and next
                // on the last leave the page unchanged.
                int pos = viewPager.getCurrentItem() - 1;
                viewPager.setCurrentItem(pos);
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = viewPager.getCurrentItem() + 1;
                viewPager.setCurrentItem(pos);
            }
        });

        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing once the listener has been cleared; otherwise the dialog closes and
                // the image on the current page goes to the parent.
                if (listener != null) {
                    dismiss();
                    listener.onImageSelected(images.get(viewPager.getCurrentItem()));
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing happens here because the dialog window exists by onStart; it is stretched to the
        // full screen both ways.
        Dialog dialog = getDialog();

        // safety check
        if (dialog != null && dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gallery_dialog, container, false);
        // The window setup runs only when getDialog() and its window are non-null. initViews runs
        // either way.
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Window features must be requested before the dialog's content is set, which for a
            // DialogFragment happens after onCreateView returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            // Open and close animations come from the DialogAnimation style.
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        initViews(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching throws unless getParentFragment() implements OnImageSelectedListener.
        if (getParentFragment() instanceof OnImageSelectedListener) {
            listener = (OnImageSelectedListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the list and start index written by newInstance; onCreate runs before
        // onCreateView, so initViews sees both.
        if (getArguments() != null) {
            images = getArguments().getParcelableArrayList(ARG_PARAM1);
            initialPosition = getArguments().getInt(ARG_PARAM2);
        }
    }

    /**
     * Implemented by the parent fragment; BannerGalleryFragment forwards the image to its own
     * listener.
     */
    public interface OnImageSelectedListener {
        void onImageSelected(GalleryImage image);
    }
}

/*
 * Single pager page that loads one gallery image from a path given when it is created.
 */
package com.talsatra.app.talsatra.ui.fragment.banner.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.talsatra.app.talsatra.R;
import com.squareup.picasso.Picasso;

public class GalleryImageFragment extends Fragment {


    /**
     * Path relative to the base URL, read from "param1" in onCreate, which runs before
     * onCreateView uses it.
     */
    private String imageUrl;

    private void bindImage(View view) {
        ImageView image = (ImageView) view.findViewById(R.id.galleryImg);
        // Picasso loads the image asynchronously, so the view fills in after onCreateView has
        // returned.
        Picasso.get().load("https://cdn.example/" + imageUrl).into(image);
    }

    /**
     * The path is stored under "param1", the same key onCreate() reads back into imageUrl.
     */
    public static GalleryImageFragment newInstance(String imageUrl) {
        GalleryImageFragment fragment = new GalleryImageFragment();
        Bundle args = new Bundle();
        args.putString("param1", imageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_frg_gallery_image, container, false);
        bindImage(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imageUrl = getArguments().getString("param1");
        }
    }
}

/*
 * Shows one banner image as a slide and, depending on the banner's relationType, opens a related
 * screen when it is tapped. The banner and the image URL are set through the setters before the
 * view is built. onCreateView then binds the tap handler and loads the image with Picasso.
 */
package com.talsatra.app.talsatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.model.Banner;
import com.squareup.picasso.Picasso;

public class SlideShowFragment extends BaseFragment {

    private ImageView slideImage;
    private String imageUrl;
    private Banner slide;

    /**
     * Both setters must be called before the view is created, because bindViews and loadImage read
     * these fields only in onCreateView.
     */
    public void setSlide(Banner slide) {
        this.slide = slide;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    private void loadImage() {
        // A null or empty URL leaves the image view as inflated. Otherwise the thumbnail form of
        // the path from UiHelper.toThumbnailUrl is appended to the fixed host, and Picasso loads
        // it asynchronously into the view.
        if (imageUrl != null && !imageUrl.equalsIgnoreCase("")) {
            String url = "https://client.shop.example/" + UiHelper.toThumbnailUrl(imageUrl);
            Picasso.get().load(url).into(slideImage);
        }
    }

    private void bindViews() {
        slideImage = rootView.findViewById(R.id.frg_item_slide_show_img);
        // Without a banner, or with relationType 0, no click listener is set and tapping the slide
        // does nothing.
        if(slide == null)
            return;
        if(slide.relationType == 0)
            return;


        // The whole slide view is the tap target, not just the image.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 1 opens the slide's URL, 2 a static page, 3 a product category titled with the
                // slide name, 4 a product and 5 a price request. Any other value does nothing on
                // tap.
                switch (slide.relationType) {
                    case 1:
                        UiHelper.openUrl(context, slide.url);
                        break;
                    case 2:
                        activity.showStaticPageById(slide.relationId);
                        break;
                    case 3:
                        activity.showProductCategory(slide.relationId, slide.name);
                        break;
                    case 4:
                        activity.showProductOrder(slide.relationId);
                        break;
                    case 5:
                        activity.showAskPriceCreate(slide.relationId, "");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_item_slide_show, container, false);
        bindViews();
        loadImage();
        return rootView;
    }
}

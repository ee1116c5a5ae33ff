/*
 * Shows an HTML description in a WebView inside a bottom-sheet layout, lets the user pick a file
 * or choose the gallery route, and uploads a picked file as a product order for one banner id.
 * onCreate reads the arguments that newInstance stored, onAttach takes the parent fragment as the
 * BannerFileListener, and onViewCreated wires every view through bindViews. A picked file goes
 * through loadFile, where ImageFileStore copies it and Product2.submitProductOrder sends it. The
 * reply then reaches handleUploadResult, which reports back to the parent through showProgress,
 * reset and setFile.
 */
package com.talsatra.app.talsatra.banner.options;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.callback.UploadInfo;
import com.talsatra.app.talsatra.network.ImageFileStore;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.ImageSpec;
import com.talsatra.app.talsatra.model.Product2;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.view.activity.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.UnsupportedEncodingException;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BannerSelectFileFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BannerSelectFileFragment extends BaseFragment {

    /**
     * Set in onAttach from getParentFragment() and cleared in onDetach, so every callback that uses
     * it checks for null first.
     */
    private BannerFileListener listener;
    /**
     * Both flags come from the arguments and decide which of the two buttons is shown and whether
     * the help text is replaced.
     */
    private boolean galleryAllowed;
    private boolean filesAllowed;
    /**
     * Sent with every upload in loadFile; it stays 0 when the fragment was created without
     * arguments.
     */
    private int bannerId;
    private String description;
    /**
     * Kept as a field because the expand holder's click handler reads and sets its state.
     */
    private BottomSheetBehavior bottomSheet;
    private NestedScrollView scrollView;
    private ProgressBar progressBar;
    private ImageView expandArrow;
    private PersianTextView bannerHelpText;

    public BannerSelectFileFragment() {
        // Required empty public constructor
    }

    /**
     * Runs from onViewCreated, after onCreateView has set rootView and onCreate() has read the
     * arguments, since it needs description and both allow flags.
     */
    private void bindViews() {
        PersianButton chooseFromGallery = rootView.findViewById(R.id.chooseFromGalleryBtn);
        PersianButton chooseFileBtn = rootView.findViewById(R.id.chooseFileBtn);
        scrollView = rootView.findViewById(R.id.nestedScroll);
        WebView webView = rootView.findViewById(R.id.webView);
        progressBar = rootView.findViewById(R.id.progressBar);
        expandArrow = rootView.findViewById(R.id.expandArrowImg);
        bannerHelpText = rootView.findViewById(R.id.bannerHelpTxt);

        UiHelper.loadHtml(description, webView, getActivity());

        LinearLayout bottomSheetView = rootView.findViewById(R.id.bottom_sheet);
        bottomSheet = BottomSheetBehavior.from(bottomSheetView);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Maps the slide offset to an arrow angle: offset 0 gives 90 degrees and a fully
                // expanded sheet (offset 1) gives 270, so the arrow turns half a circle as the
                // sheet opens.
                expandArrow.setRotation(90 + slideOffset * 180);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress bar is only hidden here, so it stays up until the first page load
                // in the WebView completes.
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are routed in-app only when the URL holds exactly one "id=" with text
                // after it. For example ".../product-item-link?id=42" splits into the prefix and
                // "42", while two "id=" markers give three parts and fall through to the external
                // viewer below.
                String[] split = url.split("id=");
                if (split.length == 2) {
                    if (split[0].contains("static-pages")) {
                        // static page ids arrive base64-encoded
                        try {
                            // Base64.decode throws IllegalArgumentException on malformed input,
                            // which lands in the catch below. Otherwise every non-digit character
                            // is stripped from the decoded text before it is parsed.
                            byte[] data = Base64.decode(split[1], Base64.DEFAULT);
                            String text = new String(data, "UTF-8").replaceAll("[^0-9]", "");
                            ((MainActivity) context).showStaticPageById(JsonUtils.parseIntOrZero(text));
                            return true;
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            view.getContext().startActivity(browse);
                        }
                    } else if (split[0].contains("product-item-link")) { //if its a product
                        ((MainActivity) context).showProductOrder(JsonUtils.parseIntOrZero(split[1]));
                        return true;
                    } else if (split[0].contains("banner-item-link")) { //if its a banner
                        ((MainActivity) context).showProductBanner(JsonUtils.parseIntOrZero(split[1]));
                        return true;
                    }
                }
                // Any URL not handled above is handed to ACTION_VIEW, and returning true stops the
                // WebView from loading it itself.
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(browse);
                return true;
            }
        });

        FrameLayout expandHolder = rootView.findViewById(R.id.detactive);
        chooseFromGallery.setVisibility(galleryAllowed ? View.VISIBLE : View.GONE);
        chooseFileBtn.setVisibility(filesAllowed ? View.VISIBLE : View.GONE);

        // The help text is replaced only when exactly one route is allowed; when both or neither
        // are allowed, the text from the layout stays.
        if (galleryAllowed && !filesAllowed)
            bannerHelpText.setText("\u0644\u0637\u0641\u0627 \u0637\u0631\u062d \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u062e\u0648\u062f \u0631\u0627 \u0627\u0632 \u06af\u0627\u0644\u0631\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0645\u0627\u06cc\u06cc\u062f.");

        if (filesAllowed && !galleryAllowed)
            bannerHelpText.setText("\u0644\u0637\u0641\u0627 \u0641\u0627\u06cc\u0644 \u0637\u0631\u062d \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u062e\u0648\u062f \u0631\u0627 \u0628\u0627\u0631\u06af\u0632\u0627\u0631\u06cc \u0646\u0645\u0627\u06cc\u06cc\u062f.");

        expandHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any state other than expanded, including dragging or settling, leads to
                // expanding, so a tap mid-animation opens the sheet.
                int state = bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED ?
                        BottomSheetBehavior.STATE_COLLAPSED :
                        BottomSheetBehavior.STATE_EXPANDED;

                bottomSheet.setState(state);
            }
        });

        chooseFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery route uploads nothing from this fragment; it only clears the
                // parent's current file before hideImageChooser is called.
                if (listener != null)
                    listener.clearFile();
                activity.hideImageChooser();
            }
        });

        chooseFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A Uri result is loaded with scaling on. Any other successful result is cast to
                // Intent, and each of its URIs is loaded with scaling off, so a multi-select of
                // three files causes three separate uploads.
                UploadCallback fileResultListener = new UploadCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        if (response.success) {
                            if (response.result instanceof Uri) {
                                Uri uri = (Uri) response.result;
                                loadFile(uri, true);
                            } else {
                                Intent data = (Intent) response.result;
                                // Multiple picks arrive in clip data, so it is checked first;
                                // getData is the single-pick fallback, and an Intent with neither
                                // does nothing.
                                if (data.getClipData() != null) {
                                    int count = data.getClipData().getItemCount();
                                    for (int i = 0; i < count; i++) {
                                        Uri imageUri = data.getClipData().getItemAt(i).getUri();
                                        loadFile(imageUri, false);
                                    }
                                } else if (data.getData() != null) {
                                    loadFile(data.getData(), false);
                                }
                            }
                        }

                    }

                    @Override
                    public void onResult(String message) {

                    }
                };

                activity.showImageChooser(false, fileResultListener, "\u0627\u0646\u062a\u062e\u0627\u0628 \u0641\u0627\u06cc\u0644");
            }
        });
    }

    /**
     * The Bundle keys here must match the ones read back in onCreate().
     */
    public static BannerSelectFileFragment newInstance(String description, boolean galleryAllowed, boolean filesAllowed, int bannerId) {
        BannerSelectFileFragment fragment = new BannerSelectFileFragment();
        Bundle args = new Bundle();
        args.putString("description", description);
        args.putBoolean("gallery", galleryAllowed);
        args.putBoolean("files", filesAllowed);
        args.putInt("id", bannerId);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * If the Uri cannot be turned into an UploadInfo, a toast is shown and nothing is submitted.
     * Otherwise the listener shows its progress before each submit.
     */
    private void loadFile(Uri uri, boolean scale) {
        // copyUriToFile returning null is the only failure signal checked; scale is passed through
        // unchanged from the caller.
        ImageFileStore imageFileStore = new ImageFileStore(getContext());
        UploadInfo uploadInfo = imageFileStore.copyUriToFile(uri, scale);
        if (uploadInfo == null) {
            UiHelper.showToast(getContext(), "\u062e\u0637\u0627 \u062f\u0631 \u062e\u0648\u0627\u0646\u062f\u0646 \u0641\u0627\u06cc\u0644");
            return;
        }
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                handleUploadResult(response);
            }

            @Override
            public void onResult(String message) {

            }
        };

        // Without a listener, no progress is shown, but the order is still submitted.
        if (listener != null)
            listener.showProgress();
        // The reply reaches handleUploadResult through the callback above; the String overload
        // ignores its message.
        Product2.submitProductOrder(bannerId, uploadInfo, context, callback);
    }

    private void handleUploadResult(ApiResponse response) {
        // Results that arrive while isAdded() is false are dropped without touching the views or
        // the listener.
        if (!isAdded())
            return;

        // reset runs before the outcome is inspected, so the parent's progress state is cleared on
        // success and failure alike.
        if (listener != null)
            listener.reset();

        if (response.success) {
            Object result = response.result;
            // A success without a result counts as an upload error, and a non-null result is cast
            // to ImageSpec for the parent.
            if (result == null) {
                UiHelper.showToast(context, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u067e\u0644\u0648\u062f \u0641\u0627\u06cc\u0644");
                return;
            }
            if (listener != null)
                listener.setFile((ImageSpec) result);
        } else if (response.messages != null && response.messages.size() > 0) {
            for (String message : response.messages)
                UiHelper.showToast(context, message);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_frg_banner_select_file, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The object from getParentFragment() must implement BannerFileListener, or attaching
        // throws.
        if (getParentFragment() instanceof BannerFileListener) {
            listener = (BannerFileListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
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
        // Without arguments, both flags stay false, bannerId stays 0 and description stays null,
        // so neither button is shown.
        if (getArguments() != null) {
            description = getArguments().getString("description");
            filesAllowed = getArguments().getBoolean("files");
            galleryAllowed = getArguments().getBoolean("gallery");
            bannerId = getArguments().getInt("id");
        }
    }

    /**
     * Implemented by the parent fragment. showProgress comes before each submit, reset comes when
     * a reply arrives, setFile follows a successful upload, and clearFile is called when the
     * gallery route is chosen.
     */
    public interface BannerFileListener {
        void clearFile();
        void showProgress();
        void reset();
        void setFile(ImageSpec image);
    }
}

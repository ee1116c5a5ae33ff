/*
 * Loads one product by id, builds its order form from the product data, keeps a live price on
 * screen and sends the finished order to the cart. onCreateView calls bindViews and then
 * loadProduct. handleProductResult stores the product, and bindProduct then runs the setup steps
 * that add size, count, edition, option, file and gallery controls. Views made in code get small
 * fixed ids (1 size spinner, 2 and 3 width and length, 6 count text, 8 count spinner, 12 size
 * summary, 22 unit label) or the id of a file, gallery or option, and getDimensions, updatePrice,
 * validateOrder and submit read the values back by those ids. The activity delivers image picks
 * through a pending callback, and pendingFileId or pendingOptionId says which tile the picked
 * image belongs to. submit validates the form, asks for login when needed, then sends the order,
 * and the reply opens CartAddDialog.
 */
package com.talsatra.app.talsatra.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.callback.UploadInfo;
import com.talsatra.app.talsatra.network.ImageFileStore;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.option.FileOptionHandler;
import com.talsatra.app.talsatra.option.Option;
import com.talsatra.app.talsatra.option.OptionGroup;
import com.talsatra.app.talsatra.option.OptionGroupFactory;
import com.talsatra.app.talsatra.option.OptionGroupListener;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianCheckbox;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Attachment;
import com.talsatra.app.talsatra.model.Category2;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.GalleryCategory;
import com.talsatra.app.talsatra.model.Product;
import com.talsatra.app.talsatra.model.ProductCountItem;
import com.talsatra.app.talsatra.model.ProductFileRequirement;
import com.talsatra.app.talsatra.model.ProductItem;
import com.talsatra.app.talsatra.model.ProductOptionGroup;
import com.talsatra.app.talsatra.model.ProductPrice;
import com.talsatra.app.talsatra.model.SimpleItem;
import com.talsatra.app.talsatra.model.UploadedFile;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.model.UserOrder;
import com.talsatra.app.talsatra.adapter.CategoryBreadCrumbAdapter;
import com.talsatra.app.talsatra.adapter.FileGroupImageAdapter;
import com.talsatra.app.talsatra.adapter.SpinnerItemAdapter;
import com.talsatra.app.talsatra.dialog.CartAddDialog;
import com.talsatra.app.talsatra.dialog.GalleryOrderDialog;
import com.talsatra.app.talsatra.dialog.ImageFullScreenDialog;
import com.talsatra.app.talsatra.dialog.LoginRegisterDialog;
import com.talsatra.app.talsatra.view.activity.MainActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own click listener, but onClick only acts on the submit button. As a
 * CartAddDialog listener, onCancel and onAccept decide whether the form is reopened after an item
 * is added. As Readiness, isReady closes the image chooser if it is open. As OptionGroupListener,
 * the option controls report edits back to the fragment, which forwards them to the product and
 * the server.
 */
public class ProductOrderFragment extends BaseFragment implements View.OnClickListener , CartAddDialog.OnCartAddListener, Readiness,OptionGroupListener {
    private View buttonContainer;
    /**
     * Id of the file requirement whose tile was tapped and is waiting for an image. 0 means no
     * file is waiting. The tile click in setupFiles sets it, and uploadPendingImage reads it and
     * sets it back to 0.
     */
    int pendingFileId = 0;
    /**
     * Option id waiting for an image, with 0 meaning none. uploadPendingImage checks it only when
     * no file is pending and sets it back to 0 after the option upload starts. pickMultipleImages
     * passes it on as the file group id.
     */
    int pendingOptionId = 0;
    /**
     * Set by onCancel. onAccept reopens the product form only while this is still false.
     */
    private boolean pendingNavigation;
    /**
     * Loaded once in bindViews. setupSize reads milliSize from it to decide whether the size
     * fields accept decimals.
     */
    private Company company;
    private RecyclerView breadCrumbRecycler;
    /**
     * Layout sizes in dp. bindViews first restores these defaults through resetDefaultSizes and
     * then converts margin, cardElevation, cardRadius, cardPadding, labelBottomMargin,
     * labelTopMargin, spacing and borderWidth to pixels. textSize, labelTextSize, padding and
     * labelPadding keep the numbers given here.
     */
    private int textSize = 13;
    private int labelTextSize = 15;
    private int margin = 5;
    private int labelTopMargin = 6;
    private int labelBottomMargin = 8;
    private int spacing = 1;
    private int cardRadius = 5;
    private int cardElevation = 3;
    private int cardPadding = 10;
    private int borderWidth = 2;
    private boolean useCompatPadding = true;
    private int padding = 7;
    private int labelPadding = 3;
    private LinearLayout optionsContainer;
    private LinearLayout filesContainer;
    private LinearLayout contentContainer;
    private RelativeLayout countContainer;
    private LinearLayout galleriesContainer;
    private LinearLayout editionHolder;
    private PersianText editionText;
    Product product;
    /**
     * One control group per product option entry, filled by buildOptions. It stays null when the
     * product has no options. findGroupById and findGroupByOptionId search it when server replies
     * or image picks come back.
     */
    private ArrayList<OptionGroup> optionGroups;
    /**
     * The option last reported by onOptionSelected. uploadSelectedImage uses it to find the group
     * and option id for each picked image.
     */
    private Option selectedOption;
    private PersianTextView sizeLabelText;
    private PersianTextView nameText;
    private PersianTextView priceText;
    private PersianText titleText;
    private PersianText userDescriptionText;
    private PersianTextView depositText;
    private PersianTextView descriptionText;
    private PersianButton extraDescriptionButton;
    private LinearLayout webViewHolder;
    private PersianButton submitButton;
    private WebView descriptionWebView;
    private LinearLayout sizeContainer;
    /**
     * Product to load, set through setProductId before the view is created. The fetch, every
     * upload request and the reopen in onAccept all use it.
     */
    private int productId;
    private PersianButton templateButton;
    private CardView sizeCard;
    private LinearLayout imageChooser;
    private LinearLayout bottomItems;
    private LinearLayout chooseFromGalleryButton;
    private LinearLayout chooseFromCameraButton;
    private ImageView closeChooserButton;
    private PersianTextView imageChooserTitle;
    /**
     * Starts true, so the order can go through when no rules are shown. setupRules sets it to
     * false once the rules box is visible, and from then on only the checkbox sets it.
     */
    private boolean termsAccepted = true;
    private RelativeLayout ruleHolder;
    private PersianCheckbox ruleCheckBox;
    private PersianTextView ruleText;
    /**
     * Nothing shown here sets this, so it stays false. The gallery button opens pickSingleImage
     * while it is false and pickMultipleImages when it is true.
     */
    private boolean allowMultipleImages;
    /**
     * Maps a file requirement id to the image last picked for it. setupFiles creates it only when
     * the product has files, and a new pick for the same id replaces the old one.
     */
    private Map<Integer, Uri> selectedUris;
    /**
     * Id of the gallery tile last tapped, set in setupGalleries just before the gallery dialog
     * opens.
     */
    private int currentGalleryId;
    /**
     * Image adapters keyed by file group id. addSelectedImages looks an adapter up here by the
     * group id it is given.
     */
    private SparseArray<FileGroupImageAdapter> imageAdapters = new SparseArray<>();

    /**
     * An empty public constructor is required because Android recreates fragments by reflection.
     * The product id is therefore supplied later through setProductId and not through the
     * constructor.
     */
    public ProductOrderFragment() {

    }

    /**
     * Runs after the login dialog reports a signed-in user. It reads the count the same way submit
     * does and asks the server for the order price for that count and size. handleOrderResult then
     * compares the server price with updatePrice and calls submit only when the two match.
     */
    private void submitOrderAfterLogin() {
        UploadCallback addCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                handleOrderResult(response);
            }

            @Override
            public void onResult(String message) {
            }
        };

        // Width is element 0 and length is element 1. Both are 0 when nothing usable is entered.
        double[] dimensions = getDimensions();


        // With no count entry nothing is sent and the loader is not shown.
        if (product.counts == null || product.counts.size() == 0) {
            return;
        }


        int count = 0;

        // Count types 0 and 1 both read text view 6. An empty field counts as 0 here, while
        // updatePrice treats it as 1. Text that does not fit an int makes parseInt throw, and
        // nothing in this method catches it.
        if (product.counts.get(0).countType == 0) {
            PersianText countText = (PersianText) rootView.findViewById(6);

            String countString = countText.getText().toString();

            if (countString.equalsIgnoreCase("")) {
                count = 0;
            } else {
                count = Integer.parseInt(countString);
            }
        } else if (product.counts.get(0).countType == 1) {
            PersianText countText = (PersianText) rootView.findViewById(6);

            String countString = countText.getText().toString();

            if (countString.equalsIgnoreCase("")) {
                count = 0;
            } else {
                count = Integer.parseInt(countString);
            }
        } else {
            // Spinner 8 holds one entry per count price, and each entry's id is the price row id
            // copied in setupCountInput. The number sent is that id, not the count shown in the
            // spinner.
            Spinner sp = (Spinner) rootView.findViewById(8);
            SimpleItem item = (SimpleItem) sp.getSelectedItem();
            count = item.id;
        }


        // The loader is shown after the request starts. handleOrderResult hides it when the reply
        // arrives.
        UserOrder.calculateOrderPrice(product, count, dimensions[0], dimensions[1], context, addCallback);
        UiHelper.showView(rootView, R.id.component_loader_container);
    }

    /**
     * View 12 exists only when setupSize built the standard-size panel, which happens when both
     * base sizes are positive. In every other case this does nothing.
     */
    private void refreshSizeSummary() {
        PersianTextView summaryText = rootView.findViewById(12);
        if (summaryText != null) {
            summaryText.setText(buildSizeSummary());
        }
    }

    /**
     * Linear search by group id that returns the first match, or null when no group matches.
     */
    private OptionGroup findGroupById(
            List<OptionGroup> groups, int groupId) {

        for (OptionGroup group : groups) {
            if (group.getGroupId() == groupId) {
                return group;
            }
        }
        return null;
    }

    /**
     * Before images are taken for a file group, checks that a width and a length are entered. A 0
     * in either one shows a toast and clears pendingFileId. If anything throws, the exception is
     * recorded and its message is shown.
     */
    private void addSelectedImages(
            int fileGroupId,
            List<Uri> uris) {

        FileGroupImageAdapter adapter =
                imageAdapters.get(fileGroupId);



        try {

            double[] dimensions = getDimensions();
            if (dimensions[0] == 0 || dimensions[1] == 0) {
                UiHelper.showToast(context,
                        getString(R.string.error_no_size_entered));
                pendingFileId = 0;
                return;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            UiHelper.showToast(
                    context, e.getMessage()
            );
        }
    }

    /**
     * Copies the picked image into a local file and stops with a toast if that fails. It then
     * finds the group of selectedOption and, if that group handles files, gives it a new
     * Attachment for the picked image. Last, it sends the file with the attachment's uuid, and
     * handleFileUploadResult handles the reply. selectedOption must already be set by
     * onOptionSelected.
     */
    private void uploadSelectedImage(Uri uri) {
        UploadInfo uploadInfo = new ImageFileStore(getContext()).copyUriToFile(uri, false);
        if (uploadInfo == null) {
            UiHelper.showToast(getContext(), "خطا در خواندن فایل");
            return;
        }

        // This returns before any request is sent when the option's group is not among the groups
        // built for this product.
        OptionGroup group =
                findGroupById(optionGroups, selectedOption.getGroupId());

        if (group == null) return;

        // The uuid made here goes both to the group and to the request, so the reply can be
        // matched to this attachment. The group gets the attachment before the upload request is
        // made.
        Attachment _newAttachment = new Attachment(uri);
        if (group instanceof FileOptionHandler) {
            ((FileOptionHandler) group)
                    .sendResult(selectedOption.getId(), _newAttachment);
        }

        // One callback is created per image, so each image in a multi-pick gets its own reply.
        UploadCallback newCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                handleFileUploadResult(response);
            }

            @Override
            public void onResult(String message) {
            }
        };
        ProductFileRequirement.submitOptionValue(
                productId,
                selectedOption.getId(),
                _newAttachment.getUuid(),
                uploadInfo,
                context,
                newCallback
        );
    }


    /**
     * Opens GalleryOrderDialog for one gallery category. When the dialog reports back, the
     * matching entry in product.galleries is found, any earlier state strip under its tile is
     * removed, and a new selected strip is added if the gallery now holds images. Tapping that
     * strip opens the first image of the category full screen. The callback does not read the
     * response, only the gallery data.
     */
    private void showGalleryDialog(final GalleryCategory category) {


        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {

                for (GalleryCategory gallery : product.galleries) {

                    if (gallery.id != category.id) {
                        continue;
                    }

                    // State strips are found by the tag "<id>_state_container_gallery", for
                    // example "14_state_container_gallery". Removing the old strip first keeps
                    // repeated picks from stacking strips.
                    RelativeLayout stateContainer = (RelativeLayout) rootView.findViewWithTag(String.valueOf(gallery.id) + "_state_container_gallery");
                    if (stateContainer != null)
                        ((ViewManager) stateContainer.getParent()).removeView(stateContainer);


                    // With no images chosen the old strip stays removed and the tile is left as it
                    // was.
                    if (gallery.galleries == null || gallery.galleries.size() <= 0) {
                        continue;
                    }

                    // The tile got the gallery id as its view id in setupGalleries. Its parent is
                    // the card's inner vertical container, so the strip appears under the tile.
                    View parentView = rootView.findViewById(gallery.id);

                    if (parentView != null) {
                        LinearLayout innerParent = (LinearLayout) parentView.getParent();

                        RelativeLayout stateContainer2 = new RelativeLayout(context);
                        stateContainer2.setTag(String.valueOf(gallery.id) + "_state_container_gallery");
                        stateContainer2.setPadding(padding, padding, padding, padding);
                        stateContainer2.setBackgroundResource(R.drawable.background_gray_dark);
                        PersianTextView stateText = new PersianTextView(context);
                        stateText.setTextSize(textSize);
                        stateText.setTextColor(
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? context.getResources().getColor(R.color.white) : context.getColor(R.color.white));
                        stateText.setPadding(padding, padding, padding, padding);
                        stateText.setText(getString(R.string.selected_uploaded));
                        stateContainer2.addView(stateText);
                        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) stateText.getLayoutParams();
                        textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        stateText.setLayoutParams(textParams);
                        innerParent.addView(stateContainer2);

                        LinearLayout.LayoutParams rootContainerParams = (LinearLayout.LayoutParams) stateContainer2.getLayoutParams();
                        rootContainerParams.leftMargin = margin;
                        rootContainerParams.bottomMargin = margin;
                        rootContainerParams.topMargin = margin;
                        rootContainerParams.rightMargin = margin;
                        stateContainer2.setLayoutParams(rootContainerParams);

                        ImageView iconView = new ImageView(context);
                        iconView.setImageResource(R.drawable.ic_check_white);
                        iconView.setPadding(padding, padding, padding, padding);
                        stateContainer2.addView(iconView);
                        RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
                        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        iconView.setLayoutParams(iconParams);


                        // The click listener is added only when the category has at least one
                        // image, because it opens the image at index 0.
                        if (category.galleries != null && category.galleries.size() > 0) {
                            stateContainer2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String imageUrl1 = "https://shop.example/" + category.galleries.get(0).path;

                                    //open dialog imageFullScreen
                                    ImageFullScreenDialog imageFullScreenDialog = new ImageFullScreenDialog();
                                    imageFullScreenDialog.setImageUrl(imageUrl1);
                                    imageFullScreenDialog.show(activity.getSupportFragmentManager(),
                                            "dialog_image_full_screen");
                                }
                            });
                        }

                    }

                    // Only the first gallery with this id is handled.
                    break;
                }

            }

            @Override
            public void onResult(String message) {

            }
        };

        // The dialog gets the category to show and a fragment manager for any dialogs it opens
        // itself.
        GalleryOrderDialog dialog = new GalleryOrderDialog();
        dialog.setResultListener(callback);
        dialog.setFragmentManager(getFragmentManager());
        dialog.setSelectedCategory(category);
        dialog.show(getFragmentManager(), "dialog_gallery_order");
    }

    /**
     * Handles the server price check that submitOrderAfterLogin started. The isAdded guard drops
     * replies that arrive after the fragment has left its activity. On failure each server message
     * is shown as a toast.
     */
    private void handleOrderResult(ApiResponse response) {
        if (!isAdded()) return;
        UiHelper.hideView(rootView, R.id.component_loader_container);
        if (!response.success) {
            List<String> messages = response.messages;
            if (messages != null && messages.size() > 0) {
                for (String message : response.messages)
                    UiHelper.showToast(context, message);
            }
        } else {


            // response data holds the price calculated by the server
            double priceApi = (double) response.result;

            // response.result must hold a Double. updatePrice also refreshes the shown price from
            // the current inputs.
            double priceSubmit = this.updatePrice();
            // Exact double comparison. A server price of 1200.0 against 1200.0 from updatePrice
            // calls submit. A server price of 1250.0 against 1200.0 only hides the loader, with no
            // message.
            if (priceApi != priceSubmit) {
                // the price has changed, so the order is not submitted

            } else
                submit();
        }
    }

    /**
     * The callback is registered before the camera opens so the activity can hand the result back.
     * response.result is expected to be the captured image's Uri.
     */
    private void captureImage() {
        // The chooser panel is hidden before the camera opens, so it is not still showing when the
        // user returns.
        imageChooser.setVisibility(View.GONE);
        activity.setPendingImageCallback(new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (response.success) {
                    // Handle captured image URI
                    Uri imageUri = (Uri) response.result;
                    // The image goes to whichever slot pendingFileId or pendingOptionId names.
                    uploadPendingImage(imageUri);
                }
            }

            @Override
            public void onResult(String message) {
            }
        });
        activity.openCamera();
    }

    /**
     * Searches the options of each group for the option id and returns the first group that holds
     * it. Groups with a null option list are skipped, and null is returned when no option matches.
     */
    private OptionGroup findGroupByOptionId(
            List<OptionGroup> groups, int optionId) {

        for (OptionGroup group : groups) {
            if (group.getOption() == null) continue;

            for (Option option : group.getOption()) {
                if (option.getId() == optionId) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Sends a picked image to the slot that is waiting for it. A pending file comes before a
     * pending option. The file branch needs a size, because width and length go with the upload.
     * In both branches the tile's click listener is removed, any earlier state strip is replaced
     * by a "sending" strip, and the pending id is set back to 0. Any exception is recorded and
     * shown as an upload error toast.
     */
    private void uploadPendingImage(Uri uri) {

        try {
            // File branch: width 0 or length 0 stops here with a toast and clears the pending
            // file.
            if (pendingFileId > 0) {
                //file
                double[] dimensions = getDimensions();
                if (dimensions[0] == 0 || dimensions[1] == 0) {
                    UiHelper.showToast(context, getString(R.string.error_no_size_entered));
                    pendingFileId = 0;
                    return;
                }

                // The pick is stored against the file id first, then read back for the copy.
                selectedUris.put(pendingFileId, uri);

                UploadInfo uploadInfo = new ImageFileStore(context).copyUriToFile(
                        selectedUris.get(pendingFileId), false
                );

                // A copy of the id is kept because pendingFileId is set back to 0 at the end. The
                // callback and the strip tag use the copy. For file 42 the strip is tagged
                // "42_state_container" and its text "42_state_text".
                int localRef = pendingFileId;

                FileUploadCallback callback = new FileUploadCallback(this, localRef);
                ProductFileRequirement.uploadFile(
                        productId,
                        pendingFileId,
                        dimensions[0],
                        dimensions[1],
                        uploadInfo, context,
                        callback
                );

                // With no click listener the tile cannot open the chooser again while this upload
                // is sending.
                rootView.findViewById(pendingFileId).setOnClickListener(null);

                // Removes the strip from an earlier upload of the same file, so only one strip is
                // shown.
                RelativeLayout stateContainer1 = (RelativeLayout) rootView.findViewWithTag(String.valueOf(localRef) + "_state_container");
                if (stateContainer1 != null)
                    ((ViewManager) stateContainer1.getParent()).removeView(stateContainer1);

                View parentView = rootView.findViewById(pendingFileId);

                if (parentView != null) {
                    // The tile's parent is the card's inner container from setupFiles, so the
                    // strip is added under the tile.
                    LinearLayout innerParent = (LinearLayout) parentView.getParent();
                    RelativeLayout stateContainer = new RelativeLayout(context);
                    stateContainer.setTag(String.valueOf(pendingFileId) + "_state_container");
                    stateContainer.setPadding(padding, padding, padding, padding);
                    stateContainer.setBackgroundResource(R.drawable.background_gray_dark);
                    // "در حال ارسال..."
                    PersianTextView stateText = new PersianTextView(context);
                    stateText.setTextSize(textSize);
                    stateText.setTextColor(
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? context.getResources().getColor(R.color.white) : context.getColor(R.color.white));
                    stateText.setPadding(padding, padding, padding, padding);
                    stateText.setText(getString(R.string.in_sending));
                    stateText.setTag(String.valueOf(pendingFileId) + "_state_text");
                    stateContainer.addView(stateText);
                    RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) stateText.getLayoutParams();
                    textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    stateText.setLayoutParams(textParams);
                    innerParent.addView(stateContainer);

                    LinearLayout.LayoutParams rootContainerParams = (LinearLayout.LayoutParams) stateContainer.getLayoutParams();
                    rootContainerParams.leftMargin = margin;
                    rootContainerParams.bottomMargin = margin;
                    rootContainerParams.topMargin = margin;
                    rootContainerParams.rightMargin = margin;
                    stateContainer.setLayoutParams(rootContainerParams);

                    ImageView iconView = new ImageView(context);
                    iconView.setImageResource(R.drawable.ic_check_white);
                    iconView.setPadding(padding, padding, padding, padding);
                    stateContainer.addView(iconView);
                    RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
                    iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    iconView.setLayoutParams(iconParams);


                }

                // Cleared so the next picker result is not sent to this file again.
                pendingFileId = 0;
            } else if (pendingOptionId > 0) {
                //options
                UploadInfo uploadInfo = new ImageFileStore(context).copyUriToFile(
                        uri, false
                );

                // Option branch: there is no size check, and uploadOptionFile sends only the
                // product, the option and the file.
                int localRef = pendingOptionId;

                OptionUploadCallback callback = new OptionUploadCallback(this, localRef);

                ProductFileRequirement.uploadOptionFile(
                        productId,
                        pendingOptionId,
                        uploadInfo,
                        context,
                        callback
                );

                rootView.findViewById(pendingOptionId).setOnClickListener(null);

                // Option strips and texts end in "_option", so a file and an option with the same
                // id keep separate tags.
                RelativeLayout stateContainer1 = rootView.findViewWithTag(String.valueOf(localRef) + "_state_container_option");
                if (stateContainer1 != null)
                    ((ViewManager) stateContainer1.getParent()).removeView(stateContainer1);

                View parentView = rootView.findViewById(pendingOptionId);
                if (parentView != null) {
                    LinearLayout innerParent = (LinearLayout) parentView.getParent();
                    RelativeLayout stateContainer = new RelativeLayout(context);
                    stateContainer.setTag(String.valueOf(pendingOptionId) + "_state_container_option");
                    stateContainer.setPadding(padding, padding, padding, padding);
                    stateContainer.setBackgroundResource(R.drawable.background_gray_dark);
                    // "در حال ارسال..."
                    PersianTextView stateText = new PersianTextView(context);
                    stateText.setTextSize(textSize);
                    stateText.setTextColor(
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? context.getResources().getColor(R.color.white) : context.getColor(R.color.white));
                    stateText.setPadding(padding, padding, padding, padding);
                    stateText.setText(getString(R.string.in_sending));
                    stateText.setTag(String.valueOf(pendingOptionId) + "_state_text_option");
                    stateContainer.addView(stateText);
                    RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) stateText.getLayoutParams();
                    textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    stateText.setLayoutParams(textParams);
                    innerParent.addView(stateContainer);

                    LinearLayout.LayoutParams rootContainerParams = (LinearLayout.LayoutParams) stateContainer.getLayoutParams();
                    rootContainerParams.leftMargin = margin;
                    rootContainerParams.bottomMargin = margin;
                    rootContainerParams.topMargin = margin;
                    rootContainerParams.rightMargin = margin;
                    stateContainer.setLayoutParams(rootContainerParams);

                    ImageView iconView = new ImageView(context);
                    iconView.setImageResource(R.drawable.ic_check_white);
                    iconView.setPadding(padding, padding, padding, padding);
                    stateContainer.addView(iconView);
                    RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
                    iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    iconView.setLayoutParams(iconParams);


                }

                pendingOptionId = 0;
            }
        } catch (Exception e) {
            // If the exception comes before the reset at the end of a branch, the pending id stays
            // set.
            FirebaseCrashlytics.getInstance().recordException(e);
            UiHelper.showToast(context, getResources().getString(R.string.error_file_upload));
        }
    }

    /**
     * Handles the reply to an option file upload. response.status carries the option id and
     * response.note carries text for the group. On success a null result sends only the text to
     * the group. An UploadedFile result sends the text, the constant 2 and the file path. On
     * failure the group gets the text and each server message is shown as a toast.
     */
    private void handleFileUploadResult(ApiResponse response) {
        if (!isAdded()) return;
        if (response.success) {
            UploadedFile result = (UploadedFile) response.result;
            // A successful reply can come without an UploadedFile. The group then gets only the
            // note.
            if (result == null) {
                OptionGroup group
                        = findGroupByOptionId(optionGroups, response.status);
                if (group != null) {
                    ((FileOptionHandler) group).sendText(response.status, response.note);
                }
                return;
            }
            // The constant 2 and the path of the stored file go to the group together with the
            // note.
            OptionGroup group
                    = findGroupByOptionId(optionGroups, response.status);
            if (group != null) {
                ((FileOptionHandler) group).sendFile(response.status, response.note, 2, result.path);
            }
        } else {
            // The group gets the note on failure too, before the messages are shown.
            OptionGroup group
                    = findGroupByOptionId(optionGroups, response.status);
            if (group != null) {
                ((FileOptionHandler) group).sendText(response.status, response.note);
            }

            List<String> messages = response.messages;
            if (messages != null && messages.size() > 0) {
                for (String message : response.messages)
                    UiHelper.showToast(context, message);
            }
        }
    }

    /**
     * response.result is expected to be the picker's Intent, and its getData() is the chosen image.
     */
    private void pickSingleImage() {
        // The chooser is hidden, the callback is registered and the single-image picker opens. The
        // callback reads the chosen image from the Intent's getData.
        imageChooser.setVisibility(View.GONE);
        activity.setPendingImageCallback(new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (response.success) {
                    Intent data = (Intent) response.result;
                    Uri imageUri = data.getData();
                    uploadPendingImage(imageUri);
                }
            }

            @Override
            public void onResult(String message) {
            }
        });
        activity.openGalleryPicker();
    }

    /**
     * Handles the reply to a text option. The group gets the note only when the request succeeded
     * and the result is Boolean true. response.status is the option id used to find the group.
     */
    private void handleOptionTextResult(ApiResponse response) {
        if (!isAdded()) return;
        if (response.success) {
            Boolean result = (Boolean) response.result;
            if (result) {
                OptionGroup group
                        = findGroupByOptionId(optionGroups, response.status);
                if (group != null) {
                    ((FileOptionHandler) group).sendText(response.status, response.note);
                }
            }
        }
    }

    /**
     * The picker result is read only through ClipData. When the result has no ClipData nothing is
     * done.
     */
    private void pickMultipleImages() {
        imageChooser.setVisibility(View.GONE);
        activity.setPendingImageCallback(new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (response.success) {

                    Intent data = (Intent) response.result;

                    // Each ClipData item gives one Uri, and the whole list goes to
                    // addSelectedImages at once.
                    if (data.getClipData() != null) {
                        // Multiple images selected
                        int count = data.getClipData().getItemCount();
                        List<Uri> uris = new ArrayList<>();
                        for (int i = 0; i < count; i++) {
                            Uri imageUri = data.getClipData().getItemAt(i).getUri();
                            uris.add(imageUri);
                        }
                        // pendingOptionId serves as the file group id here.
                        addSelectedImages(pendingOptionId, uris);
                    }
                }
            }

            @Override
            public void onResult(String message) {
            }
        });
        activity.openMultiImagePicker();
    }

    /**
     * Fills the category breadcrumb from the server list. The layout manager is horizontal with
     * reverseLayout set, so item 0 is placed at the end edge opposite its usual spot. The
     * following scroll to the last index brings the last category into view.
     */
    private void handleCategoriesResult(ApiResponse response) {
        if (!isAdded()) return;
        if (response.success) {

            List<Category2> results = (List<Category2>) response.result;
            CategoryBreadCrumbAdapter adapter = new CategoryBreadCrumbAdapter(context, results);
            // The third argument is reverseLayout, which puts the first item at the far edge of
            // the row.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true);
            breadCrumbRecycler.setLayoutManager(linearLayoutManager);
            breadCrumbRecycler.setAdapter(adapter);
            // Scroll to the last item

            breadCrumbRecycler.scrollToPosition(results.size() - 1);

        }
    }


    /**
     * Build dynamic option controls based on the option definitions
     */
    private void buildOptions(List<ProductOptionGroup> options) {


        // An empty list returns before the container is cleared, so controls already shown stay in
        // place.
        if (options.size() == 0) return;

        // The container and the group list are both rebuilt, so calling this again does not add
        // controls twice.
        optionsContainer.removeAllViews();

        optionGroups = new ArrayList<>();


        for (ProductOptionGroup option : options) {
            // The factory picks the group class from the option type. A null result, as for a type
            // it does not handle, leaves that option out of the form.
            OptionGroup group =
                    OptionGroupFactory.create(option.type, this);

            if (group != null) {
                // Each price row becomes one choice in the group, and row 0 also sets the group's
                // own details. A group whose price list is empty is still added, with no choices.
                for (int i = 0; i < option.prices.size(); i++) {
                    group.addOption(option.prices.get(i));
                    if (i == 0) {
                        group.setGroupInfo(option.prices.get(i));
                    }
                }

                optionGroups.add(group);
            }

        }

        // Views are added only after every group is built, in the order of the product's options.
        for (OptionGroup group : optionGroups) {
            optionsContainer.addView(group.getView());
        }
    }

    /**
     * Fills the form once the product has arrived. It sets the name, the submit state, the
     * template link, link handling in the description and the chooser buttons, then runs the setup
     * steps in order. updatePrice reads views 1, 2, 3, 6 and 8, so it must stay after setupSize
     * and setupCountInput. setupRules runs last and can turn termsAccepted off.
     */
    private void bindProduct() {
        if (product == null) return;


        boolean hasFileMatching = hasFileMatching(product.files);
        if (product.name != null) nameText.setText(product.name);
        else nameText.setVisibility(View.GONE);

        // Status 3 leaves the button disabled with a notice and no click listener, so the order
        // cannot be sent.
        if (product.status == 3) {
            submitButton.setText(getString(R.string.order_disabled_for_product_now));
            submitButton.setEnabled(false);
        } else {
            submitButton.setOnClickListener(this);
        }

        // A non-empty template path shows a button that opens, in an external app, an http address
        // built from the company's master domain and this path. Without a loaded company a tap
        // does nothing.
        if (!product.templatePath.equals("")) {
            templateButton.setVisibility(View.VISIBLE);
            templateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Company company = Company.loadCompany(context);
                    if (company == null) return;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://" + company.masterDomain + product.templatePath));
                    v.getContext().startActivity(intent);
                }
            });
        } else {
            templateButton.setVisibility(View.GONE);
        }

        // Every link tapped in the description lands here and returns true, so the WebView itself
        // never navigates. A link is handled in the app only when splitting on "id=" gives exactly
        // two parts. For example "…/product-item-link?id=57" splits into "…/product-item-link?"
        // and "57", which opens product order 57. Any other link opens in an external app.
        descriptionWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link with no "id=" gives one part, and a link with two "id=" gives three. Both
                // end at the external intent below.
                String[] parts = url.split("id=");
                if (parts.length == 2) {

                    // Static page links carry a Base64 id. The decoded text is stripped to digits
                    // before it is parsed. If decoding fails, the link is handed to an external
                    // app.
                    if (parts[0].contains("static-pages")) {
                        // page detail
                        try {
                            byte[] decodedBytes = Base64.decode(parts[1], Base64.DEFAULT);
                            String pageIdString = new String(decodedBytes, "UTF-8");
                            pageIdString = pageIdString.replaceAll("[^0-9]", "");
                            ((MainActivity) context).showStaticPageById(JsonUtils.parseIntOrZero(pageIdString));
                            return true;
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            view.getContext().startActivity(browserIntent);
                        }
                    } else if (parts[0].contains("product-item-link")) {
                        //product detail
                        ((MainActivity) context).showProductOrder(JsonUtils.parseIntOrZero(parts[1]));
                        // Banner links, handled next, work the same way as product links, with the
                        // number after "id=" used as is.
                        return true;
                    } else if (parts[0].contains("banner-item-link")) {
                        //go to link banner
                        ((MainActivity) context).showProductBanner(JsonUtils.parseIntOrZero(parts[1]));
                        return true;
                    }
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(browserIntent);
                return true;
            }
        });

        // extra description
        extraDescriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Integer.MAX_VALUE means no text is longer than the limit, so the full
                // description loads and the extra button stays hidden.
                loadDescription(Integer.MAX_VALUE);
            }
        });

        chooseFromCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureImage();
            }
        });
        chooseFromGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // allowMultipleImages picks between the multi-image picker and the single-image
                // picker.
                if (allowMultipleImages) {
                    pickMultipleImages();
                } else {
                    pickSingleImage();
                }
            }
        });

        closeChooserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageChooser.setVisibility(View.GONE);
            }
        });

        // The form stays hidden until a product is bound.
        contentContainer.setVisibility(View.VISIBLE);

        // The first view of the description is cut to 800 characters, and the extra button loads
        // the rest.
        loadDescription(800);

        loadCategoryBreadCrumb();

        setupSize();

        setupCountInput();

        setupEdition();

        setupOptions();

        setupFiles();

        setupGalleries();

        // First price shown after every input exists. Later updates come from the input listeners.
        updatePrice();

        // Runs last, so termsAccepted is cleared only when the rules box is actually shown.
        setupRules();

    }

    /**
     * Stores the fetched product and binds it. The isAdded guard drops replies for a fragment that
     * is gone. A failed response only hides the loader. Any exception thrown while binding is
     * recorded and its message shown, which can leave the form half built.
     */
    private void handleProductResult(ApiResponse response) {
        if (!isAdded()) return;
        UiHelper.hideView(rootView, R.id.component_loader_container);
        try {
            if (response.success) {
                product = (Product) response.result;

                bindProduct();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            UiHelper.showToast(context, e.getMessage());
        }
    }

    /**
     * Returns true as soon as one requirement has fileMatching set. A null list gives false.
     */
    private boolean hasFileMatching(List<ProductFileRequirement> product) {

        if (product == null) return false;
        for (ProductFileRequirement file : product) {
            if (file.fileMatching) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests the product by productId, and handleProductResult handles the reply. productId must
     * be set before the view is created.
     */
    private void loadProduct() {

        UploadCallback newCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {

                handleProductResult(response);
            }

            @Override
            public void onResult(String message) {
            }
        };

        Product.fetchProduct(productId, context, newCallback);
    }

    /**
     * Handles the reply to submitOrder. The button text and listener that submit removed are
     * restored whatever the outcome. On failure each server message is shown. On success the
     * loader stays over the form while CartAddDialog is open, and the activity is told an item was
     * added.
     */
    private void handleAddToCartResult(ApiResponse response) {
        if (!isAdded()) return;
        UiHelper.hideView(rootView, R.id.component_loader_container);

        // Restoring the listener here lets the user send again after a failure.
        submitButton.setText(getString(R.string.order_submit));
        submitButton.setOnClickListener(this);

        if (!response.success) {

            List<String> messages = response.messages;
            if (messages != null && messages.size() > 0) {
                for (String message : response.messages)
                    UiHelper.showToast(context, message);
            }
        } else {
            // The loader is hidden again in onCancel, when the dialog is closed.
            UiHelper.showView(rootView, R.id.component_loader_container);
            CartAddDialog dialog = new CartAddDialog();
            dialog.show(getChildFragmentManager(), "dialog_added_cart");
            activity.addToCart();
        }
    }

    /**
     * Counts how many sheets of the base size cover the entered size. It tries both orientations
     * and keeps the smaller count. Example: width 100, length 70, base 50 by 30. Normal layout
     * gives ceil(100/50)=2 times ceil(70/30)=3, which is 6. Swapped gives ceil(70/50)=2 times
     * ceil(100/30)=4, which is 8. The summary shows 6. It is called only when both base sizes are
     * positive.
     */
    private String buildSizeSummary() {

        double[] dimensions = getDimensions();
        double length = dimensions[1];
        double width = dimensions[0];

        // The float casts round the inputs to single precision before ceil.
        double normalOrder = Math.ceil((float) width / product.baseWidth) * Math.ceil((float) length / product.baseHeight);
        double orderBySwap = Math.ceil((float) length / product.baseWidth) * Math.ceil((float) width / product.baseHeight);
        double fiberCount = Math.min(normalOrder, orderBySwap);
        return String.format("%s : %s %s", getString(R.string.lat_count), UiHelper.formatNumber(fiberCount), getString(R.string.number));
    }

    /**
     * A zero-indexed array. where
     * elm0 = width;
     * elm1 = length;
     * elm2 = unit price;
     *
     * @return a double item array
     */
    private double[] getDimensions() {

        double width = 0, length = 0;
        // A size entered by hand, or a fixed size, keeps a price factor of 1. Only a chosen preset
        // supplies its own priceCoefficient.
        double unitPrice = 1;
        SimpleItem item;
        double[] res = new double[3];

        // Fixed-size products ignore the form and use the product's own width and length.
        if (product.sizeType == 2) {
            width = product.fixedWidth;
            length = product.fixedLength;
        } else {
            // View 1 exists only for size type 1 with preset sizes. Any type other than 1 and 2
            // has no views 1, 2 or 3, so it returns 0 and 0.
            if (rootView.findViewById(1) != null) {
                Spinner spinner = (Spinner) rootView.findViewById(1);
                item = (SimpleItem) spinner.getSelectedItem();
                // Id -1 is the custom-size entry added in setupSize, so the typed fields are read
                // instead. For a preset the matching size supplies width, height as length, and
                // the price factor. An id with no matching size leaves 0, 0 and 1.
                if (item.id != -1) {
                    if (product.sizes != null && product.sizes.size() > 0) {
                        //get by index id
                        for (ProductItem _sizeItem1 : product.sizes) {
                            if (_sizeItem1.id == item.id) {
                                width = _sizeItem1.width;
                                length = _sizeItem1.height;
                                unitPrice = _sizeItem1.priceCoefficient;
                                break;
                            }
                        }
                    }
                } else {
                    if (rootView.findViewById(2) != null && rootView.findViewById(3) != null) {
                        PersianText widthTxt = (PersianText) rootView.findViewById(2);
                        PersianText lengthTxt = (PersianText) rootView.findViewById(3);
                        try {
                            // The fields are parsed one after the other, so a valid width with an
                            // empty length keeps the width and leaves length 0. Each failure is
                            // recorded and is not shown to the user.
                            width = Double.parseDouble(widthTxt.getText().toString());
                            length = Double.parseDouble(lengthTxt.getText().toString());
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            } else {
                // With no spinner the typed fields are the only source, but only when setupSize
                // created them, which it does not when notShowSize is set.
                if (rootView.findViewById(2) != null && rootView.findViewById(3) != null) {
                    PersianText widthTxt = (PersianText) rootView.findViewById(2);
                    PersianText lengthTxt = (PersianText) rootView.findViewById(3);
                    try {
                        width = Double.parseDouble(widthTxt.getText().toString());
                        length = Double.parseDouble(lengthTxt.getText().toString());
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }
        // Layout of the result: [0] width, [1] length, [2] price factor. For example, a preset of
        // 50 by 70 with factor 1.2 gives {50, 70, 1.2}.
        res[0] = width;
        res[1] = length;
        res[2] = unitPrice;

        return res;
    }

    /**
     * Category 0 means no category, so no breadcrumb is requested.
     */
    private void loadCategoryBreadCrumb() {
        if (product == null || product.categoryId == 0) return;


        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                handleCategoriesResult(response);
            }

            @Override
            public void onResult(String message) {
            }
        };
        Category2.fetchChildCategories(product.categoryId, context, callback);
    }

    /**
     * Shows the chooser panel, titled with a fixed prefix followed by the given name. The camera
     * and gallery buttons in that panel then send the pick to whichever slot is pending.
     */
    void showFileChooser(String valueTitle) {
        imageChooser.setVisibility(View.VISIBLE);
        String s = String.format("%s : %s", "انتخاب فایل برای", valueTitle);
        imageChooserTitle.setText(s);
    }

    /**
     * Restores the dp values before bindViews converts them. Without this, a second bindViews
     * would convert values that are already in pixels. For example, margin 5 dp at density 2
     * becomes 10 px, and converting again would give 20.
     */
    private void resetDefaultSizes() {
        this.textSize = 13;
        this.labelTextSize = 15;
        this.margin = 5;
        this.labelTopMargin = 6;
        this.labelBottomMargin = 8;
        this.spacing = 1;
        this.cardRadius = 5;
        this.cardElevation = 3;
        this.cardPadding = 10;
        this.borderWidth = 2;
        this.useCompatPadding = true;
        this.padding = 7;
        this.labelPadding = 3;
    }

    /**
     * Recomputes the total, shows it and returns it. Returns 0 without touching the views when
     * there is no product, no count entry or a typed count beyond int range. Reads view 6 or 8 and
     * the size views, so it must not run before setupCountInput.
     */
    final double updatePrice() {

        // Returns 0 before any view is touched when there is no product or no count entry.
        if (product == null) return 0;
        if (product.counts == null || product.counts.size() == 0) return 0;
        int count = 0;
        int lp = 1;
        double fee;
        // The edition value is stored on the product as lp, which the order requests send. An
        // empty field keeps lp at 1, and text outside int range throws.
        if (product.edition && editionText.getText() != null) {
            if (!editionText.getText().toString().equals("")) {
                lp = Integer.parseInt(editionText.getText().toString());
            }
        }
        // lp is written even when edition is off, in which case it is 1.
        product.lp = lp;
        if (product.counts.get(0).countType == 0) {
            //count edit
            PersianText countText = (PersianText) rootView.findViewById(6);

            String countString = countText.getText().toString();

            // An empty count field prices one unit. Example: type 0, empty field, gives count 1.
            // "12" gives 12. "99999999999" is out of int range, so the method returns 0 and the
            // shown price stays as it was.
            if (countString.equalsIgnoreCase("")) {
                count = 1;
            } else {
                try {
                    count = Integer.parseInt(countString);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }

        } else if (product.counts.get(0).countType == 1) {
            //only enter number use count
            PersianText countText = (PersianText) rootView.findViewById(6);

            String countString = countText.getText().toString();

            if (countString.equalsIgnoreCase("")) {
                count = 1;
            } else {
                try {
                    count = Integer.parseInt(countString);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        } else {

            // Spinner 8 exists only for count type 2. The count passed on is the selected price
            // row id.
            Spinner _countSpinner = (Spinner) rootView.findViewById(8);
            SimpleItem _countItem = (SimpleItem) _countSpinner.getSelectedItem();
            count = _countItem.id;

        }


        double[] dimensions = getDimensions();

        // With checkOrderSize, each side is raised to its minimum. Example: minWidth 20 and a
        // typed width of 15 price as 20, while 25 stays 25.
        double width = product.checkOrderSize ? Math.max(product.minWidth, dimensions[0]) : dimensions[0];
        double length = product.checkOrderSize ? Math.max(product.minLength, dimensions[1]) : dimensions[1];

        // Price factor from the chosen preset, or 1.
        double p = dimensions[2];
        fee = product.calculateTotalPrice(width, length, count, lp, p, getContext());
        // The fee is cut to an int for display, but the returned fee is not cut. handleOrderResult
        // compares the returned fee with the server price.
        priceText.setText(String.format("%s : %s", getString(R.string.order_price), UiHelper.formatPrice(getContext(), (int) fee, true)));
        // The deposit line is shown only when depositPercent is above 0. It is worked out from the
        // fee cut to an int.
        if (product.depositPercent > 0) {
            depositText.setVisibility(View.VISIBLE);
            depositText.setText(String.format("%s : %s", getString(R.string.deposit_price), UiHelper.formatPrice(getContext(), (product.depositPercent / 100) * (int) fee, true)));
        }

        return fee;
    }

    /**
     * Shows the rules box only when a company is loaded and its noCopyRight flag is set. From then
     * on the order needs the checkbox ticked. Tapping the rules text opens, in an external app, an
     * http address built from the master domain and settingSiteLaw, and only when settingSiteLaw
     * is not null. The listener uses the company loaded here.
     */
    private void setupRules() {
        Company company = Company.loadCompany(context);
        if (company == null) return;
        if (!company.noCopyRight) return;

        ruleHolder.setVisibility(View.VISIBLE);

        // Set to false only after the box is shown, so the checkbox decides from here on.
        termsAccepted = false;

        ruleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                termsAccepted = isChecked;
            }
        });

        ruleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (company.settingSiteLaw != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://" + company.masterDomain + company.settingSiteLaw));
                    v.getContext().startActivity(intent);
                }

            }
        });

    }

    /**
     * Count : text, select var, spinner with prices
     */
    private void setupCountInput() {
        // Inputs are built from the first count entry, as every reader uses get(0). Without any
        // count entry no count view is built.
        if (product.counts == null || product.counts.size() == 0) return;
        // Despite its name this is the first count entry, not the edition setting. Its countType
        // picks which control is built.
        ProductPrice edition = product.counts.get(0);
        // -1 is MATCH_PARENT. It is used as the control width when the product has no unit label.
        int unitWidth = -1;

        // The unit label has id 22 and sits at the left, half the container's measured width minus
        // two margins wide. The count control is laid out relative to id 22. Its hint shows the
        // unit.
        if (product.unit != null && !product.unit.equalsIgnoreCase("")) {
            unitWidth = (countContainer.getMeasuredWidth() / 2 - (margin * 2));
            TextView unitText = new PersianTextView(context);
            unitText.setHint(product.unit);
            unitText.setId(22);
            unitText.setTextSize(textSize - 4);
            unitText.setPadding(padding, padding, padding, padding);
            unitText.setGravity(Gravity.CENTER);
            countContainer.addView(unitText, unitWidth, -1);
            RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) unitText.getLayoutParams();
            textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            textParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            textParams.rightMargin = margin;
            textParams.topMargin = margin;
            textParams.leftMargin = margin;
            textParams.bottomMargin = margin;
            unitText.setLayoutParams(textParams);

        }

        // Type 0 builds text view 6 at full width, right-aligned and placed after label 22.
        if (edition.countType == 0) {
            //edit text
            PersianText countText = new PersianText(context);

            unitWidth = (countContainer.getMeasuredWidth() / 2 - (margin * 2));
            countText.setId(6);
            countText.setHint(getString(R.string.count));
            countText.setInputType(InputType.TYPE_CLASS_NUMBER);
            countText.setTextSize(textSize);
            countText.setGravity(Gravity.RIGHT);
            countText.setPadding(padding, padding, padding, padding);
            countText.setBackgroundResource(R.drawable.background_border_gray);
            countContainer.addView(countText, -1, -2);
            RelativeLayout.LayoutParams linePar = (RelativeLayout.LayoutParams) countText.getLayoutParams();
            linePar.rightMargin = margin;
            linePar.topMargin = margin;
            linePar.leftMargin = margin;
            linePar.bottomMargin = margin;
            linePar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            linePar.addRule(RelativeLayout.RIGHT_OF, 22);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                linePar.addRule(RelativeLayout.END_OF, 22);
            }
            countText.setLayoutParams(linePar);

            // Each keystroke reprices through updatePrice.
            countText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    updatePrice();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        }
        // Type 1 builds text view 6 too, but as wide as the unit label, or MATCH_PARENT when there
        // is none.
        if (edition.countType == 1) {


            PersianText countText = new PersianText(context);

            countText.setId(6);
            countText.setHint(getString(R.string.count));
            countText.setInputType(InputType.TYPE_CLASS_NUMBER);
            countText.setTextSize(textSize);
            countText.setPadding(padding, padding, padding, padding);
            countText.setBackgroundResource(R.drawable.background_border_gray);
            countContainer.addView(countText, unitWidth, -2);
            RelativeLayout.LayoutParams linePar = (RelativeLayout.LayoutParams) countText.getLayoutParams();
            linePar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            linePar.addRule(RelativeLayout.RIGHT_OF, 6);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                linePar.addRule(RelativeLayout.END_OF, 22);
            }
            linePar.rightMargin = margin;
            linePar.topMargin = margin;
            linePar.leftMargin = margin;
            linePar.bottomMargin = margin;
            countText.setLayoutParams(linePar);


            countText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    updatePrice();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        // Type 2 builds spinner 8 with one entry per count price. Each entry shows the count, and
        // its id is the price row id. Choosing an entry reprices.
        if (edition.countType == 2) {


            List<SimpleItem> items = new ArrayList<>();
            // Items are added in the order of the price list, so the spinner's first entry is the
            // first price row.
            for (ProductCountItem item : edition.prices) {
                SimpleItem _item = new SimpleItem();
                _item.id = item.id;
                _item.name = String.valueOf(item.count);
                items.add(_item);
            }


            SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, items);

            Spinner countSpinner = new Spinner(context);
            countSpinner.setId(8);
            countSpinner.setAdapter(adapter);
            countSpinner.setPadding(padding, padding, padding, padding);
            countContainer.addView(countSpinner, unitWidth, -2);
            countSpinner.setBackgroundResource(R.drawable.btn_border_round_gray);

            RelativeLayout.LayoutParams linePar = (RelativeLayout.LayoutParams) countSpinner.getLayoutParams();
            linePar.rightMargin = margin;
            linePar.topMargin = margin;
            linePar.leftMargin = margin;
            linePar.bottomMargin = margin;
            linePar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            linePar.addRule(RelativeLayout.RIGHT_OF, 22);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                linePar.addRule(RelativeLayout.END_OF, 22);
            }
            countSpinner.setLayoutParams(linePar);

            countSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    updatePrice();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


        }


    }

    /**
     * Shows the edition field only for products with edition on. Each finished edit reprices, and
     * updatePrice reads the field into lp.
     */
    private void setupEdition() {
        if (product.edition) {
            editionHolder.setVisibility(View.VISIBLE);
            editionText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    updatePrice();
                }
            });
        } else
            editionHolder.setVisibility(View.GONE);
    }

    /**
     * Builds one card per file requirement. Each card has a label, with the required suffix when
     * the file is required, and a tile whose view id is the requirement id and which shows the
     * accepted formats. Tapping a tile makes it the pending file and opens the image chooser.
     * uploadPendingImage later finds the tile by that id and puts a sending strip under it.
     */
    private void setupFiles() {
        if (product.files == null || product.files.size() == 0) {

            filesContainer.setVisibility(View.GONE);
            return;
        }
        // Created here, so selectedUris exists only for products that have files.
        selectedUris = new HashMap<>();
        filesContainer.setVisibility(View.VISIBLE);
        for (ProductFileRequirement file : product.files) {

            PersianTextView fileLabel = new PersianTextView(context);
            // The label goes through setHtmlText, so the requirement name may hold HTML.
            String fileTitle = "";
            if (file.isRequired)
                fileTitle = String.format("%s %s", file.name, getString(R.string.require));
            else fileTitle = String.format("%s", file.name);


            UiHelper.setHtmlText(fileLabel, fileTitle, getContext());
            fileLabel.setTextColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? context.getResources().getColor(R.color.gray_text) : context.getColor(R.color.gray_text));
            fileLabel.setTextSize(labelTextSize);
            fileLabel.setPadding(labelPadding, labelPadding, labelPadding, labelPadding);

            filesContainer.addView(fileLabel);

            CardView settingCv = new CardView(context);
            settingCv.setContentPadding(cardPadding, cardPadding, cardPadding, cardPadding);
            settingCv.setRadius(cardRadius);
            settingCv.setUseCompatPadding(useCompatPadding);
            settingCv.setCardElevation(cardElevation);
            filesContainer.addView(settingCv, -1, -2);


            LinearLayout.LayoutParams filesContainerLayoutParams = (LinearLayout.LayoutParams) settingCv.getLayoutParams();
            filesContainerLayoutParams.topMargin = labelTopMargin;
            filesContainerLayoutParams.bottomMargin = labelBottomMargin;
            settingCv.setLayoutParams(filesContainerLayoutParams);

            LinearLayout innerContainer = new LinearLayout(context);
            innerContainer.setOrientation(LinearLayout.VERTICAL);
            settingCv.addView(innerContainer, -1, -2);


            RelativeLayout stateContainer = new RelativeLayout(context);
            // The tile's id is the requirement id. uploadPendingImage looks the tile up by this
            // id.
            stateContainer.setId(file.id);
            stateContainer.setPadding(padding, padding, padding, padding);
            stateContainer.setBackgroundResource(R.drawable.file_option_background);
            PersianTextView stateText = new PersianTextView(context);
            stateText.setTextSize(textSize);
            stateText.setTextColor(
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? context.getResources().getColor(R.color.white) : context.getColor(R.color.white));
            stateText.setPadding(padding, padding, padding, padding);
            stateText.setText(file.getValidFormatsText(context));
            stateContainer.addView(stateText);
            RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) stateText.getLayoutParams();
            textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            stateText.setLayoutParams(textParams);
            innerContainer.addView(stateContainer);

            LinearLayout.LayoutParams rootContainerParams = (LinearLayout.LayoutParams) stateContainer.getLayoutParams();
            rootContainerParams.leftMargin = margin;
            rootContainerParams.bottomMargin = margin;
            rootContainerParams.topMargin = margin;
            rootContainerParams.rightMargin = margin;
            stateContainer.setLayoutParams(rootContainerParams);

            ImageView iconView = new ImageView(context);
            iconView.setImageResource(R.drawable.ic_upload_white);
            iconView.setPadding(padding, padding, padding, padding);
            stateContainer.addView(iconView);
            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            iconView.setLayoutParams(iconParams);

            // The tile is clickable until an upload starts, when uploadPendingImage removes this
            // listener.
            stateContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pendingFileId = file.id;
                    showFileChooser(file.name);
                }
            });


        }
    }

    /**
     * Builds one card per gallery category, laid out like the file cards. The tile's view id is
     * the category id, and its text repeats the name with the required suffix. Tapping it records
     * currentGalleryId and opens the gallery dialog, whose result adds a strip under the tile.
     */
    private void setupGalleries() {
        if (product.galleries == null || product.galleries.size() == 0) {

            galleriesContainer.setVisibility(View.GONE);
            return;
        }

        galleriesContainer.setVisibility(View.VISIBLE);
        UiHelper.dpToPx(context, 150.0F);

        for (GalleryCategory category : product.galleries) {

            PersianTextView fileLabel = new PersianTextView(context);
            String fileTitle = "";
            if (category.required)
                fileTitle = String.format("%s %s", category.name, getString(R.string.require));
            else fileTitle = String.format("%s", category.name);

            fileLabel.setText(fileTitle);
            fileLabel.setTextColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? context.getResources().getColor(R.color.gray_text) : context.getColor(R.color.gray_text));
            fileLabel.setTextSize(labelTextSize);
            fileLabel.setPadding(labelPadding, labelPadding, labelPadding, labelPadding);
            galleriesContainer.addView(fileLabel);

            CardView settingCv = new CardView(context);
            settingCv.setContentPadding(cardPadding, cardPadding, cardPadding, cardPadding);
            settingCv.setRadius(cardRadius);
            settingCv.setUseCompatPadding(useCompatPadding);
            settingCv.setCardElevation(cardElevation);
            galleriesContainer.addView(settingCv, -1, -2);


            LinearLayout.LayoutParams filesContainerLayoutParams = (LinearLayout.LayoutParams) settingCv.getLayoutParams();
            filesContainerLayoutParams.topMargin = labelTopMargin;
            filesContainerLayoutParams.bottomMargin = labelBottomMargin;
            settingCv.setLayoutParams(filesContainerLayoutParams);

            LinearLayout innerContainer = new LinearLayout(context);
            innerContainer.setOrientation(LinearLayout.VERTICAL);
            settingCv.addView(innerContainer, -1, -2);


            RelativeLayout stateContainer = new RelativeLayout(context);
            // showGalleryDialog finds this tile by the category id to place its strip.
            stateContainer.setId(category.id);
            stateContainer.setPadding(padding, padding, padding, padding);
            stateContainer.setBackgroundResource(R.drawable.file_option_background);
            PersianTextView stateText = new PersianTextView(context);
            stateText.setTextSize(textSize);
            stateText.setTextColor(
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? context.getResources().getColor(R.color.white) : context.getColor(R.color.white));
            stateText.setPadding(padding, padding, padding, padding);
            stateText.setText(category.required ? String.format("%s %s", category.name, getString(R.string.require)) : String.format("%s", category.name));
            stateContainer.addView(stateText);
            RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) stateText.getLayoutParams();
            textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            stateText.setLayoutParams(textParams);
            innerContainer.addView(stateContainer);

            LinearLayout.LayoutParams rootContainerParams = (LinearLayout.LayoutParams) stateContainer.getLayoutParams();
            rootContainerParams.leftMargin = margin;
            rootContainerParams.bottomMargin = margin;
            rootContainerParams.topMargin = margin;
            rootContainerParams.rightMargin = margin;
            stateContainer.setLayoutParams(rootContainerParams);

            ImageView iconView = new ImageView(context);
            iconView.setImageResource(R.drawable.ic_upload_white);
            iconView.setPadding(padding, padding, padding, padding);
            stateContainer.addView(iconView);
            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            iconView.setLayoutParams(iconParams);

            stateContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentGalleryId = category.id;
                    showGalleryDialog(category);
                }
            });


        }
    }

    /**
     * Loads the product description into the WebView, cut to maxLength. appDescription is
     * preferred over description, and with neither one the holder is hidden. When the text is
     * longer than the limit the extra button appears after a short delay. Example: 1500 characters
     * with limit 800 are cut and the button shows. The button then calls this method with
     * Integer.MAX_VALUE, which loads the full text and keeps the button hidden.
     */
    private void loadDescription(int maxLength) {

        // The button is hidden first, so a call with a larger limit leaves it hidden.
        extraDescriptionButton.setVisibility(View.GONE);

        if (this.product.appDescription != null && !this.product.appDescription.equals("")) {
            //webView

            if (this.product.appDescription.length() > maxLength) {
                // big size extra button visible
                showExtraButtonDelayed();
            }
            webViewHolder.setVisibility(View.VISIBLE);
            String description = UiHelper.truncateHtml(this.product.appDescription, maxLength);
            UiHelper.loadHtml(description, descriptionWebView, getActivity());
        } else if (this.product.description == null || this.product.description.equals("")) {
            webViewHolder.setVisibility(View.GONE);
            return;
        } else {

            if (this.product.description.length() > maxLength) {
                // big size extra button visible
                showExtraButtonDelayed();
            }
            webViewHolder.setVisibility(View.VISIBLE);
            String description = UiHelper.truncateHtml(this.product.description, maxLength);
            UiHelper.loadHtml(description, descriptionWebView, getActivity());

        }

    }

    /**
     * Checks the order before it is sent. Terms, title, width, length and count are all checked,
     * and each failure shows its own toast. Only when all pass are the product's files, the
     * product's options and each option group checked, stopping at the first failure. Example: an
     * empty title and width 0 show two toasts and return false.
     */
    private boolean validateOrder() {

        // res collects the simple checks, so every missing field gets its toast before the method
        // returns.
        boolean res = true;
        if (!termsAccepted) {
            UiHelper.showToast(context, "تایید قوانین و مقررات الزامی است");
            res = false;
        }
        String title = titleText.getText().toString();
        double[] dimensions = getDimensions();

        int count = 0;


        // With no count entry the method fails with no count message. Only the terms toast may
        // already have shown.
        if (product.counts == null || product.counts.size() == 0) {
            return false;
        }

        if (product.counts.get(0).countType == 0) {
            PersianText countText = (PersianText) rootView.findViewById(6);

            String countString = countText.getText().toString();

            if (countString.equalsIgnoreCase("")) {
                count = 0;
            } else {
                // Typed counts go through JsonUtils.parseIntOrZero here, not Integer.parseInt.
                count = JsonUtils.parseIntOrZero(countString);
            }
        } else if (product.counts.get(0).countType == 1) {
            PersianText countText = (PersianText) rootView.findViewById(6);

            String countString = countText.getText().toString();

            if (countString.equalsIgnoreCase("")) {
                count = 0;
            } else {
                count = JsonUtils.parseIntOrZero(countString);
            }
        } else {
            Spinner sp = (Spinner) rootView.findViewById(8);
            SimpleItem item = (SimpleItem) sp.getSelectedItem();
            count = item.id;
        }


        // title is never null here, because toString on the field text returns a string.
        if (title == null || title.equalsIgnoreCase("")) {
            UiHelper.showToast(context, getString(R.string.error_no_title));
            res = false;
        }
        if (dimensions[0] == 0) {
            UiHelper.showToast(context, getString(R.string.error_no_width));

            res = false;
        }
        if (dimensions[1] == 0) {
            UiHelper.showToast(context, getString(R.string.error_no_height));
            res = false;
        }
        if (count == 0) {
            UiHelper.showToast(context, getString(R.string.error_no_count));
            res = false;
        }

        // The product and group checks run only when the simple fields are all filled.
        if (!res) return res;

        // validateFiles and validateOptions receive the context, and each returns false to stop
        // the order.
        res = product.validateFiles(context);
        if (!res) return res;


        res = product.validateOptions(context);
        if (!res) return res;

        // optionGroups is null when the product has no options, and the loop is skipped.
        if (optionGroups != null) {
            for (int i = 0; i < optionGroups.size(); i++) {
                if (!optionGroups.get(i).validate())
                    return false;
            }
        }

        return res;
    }

    /**
     * Hides the options area when there are none. Otherwise buildOptions fills it.
     */
    private void setupOptions() {
        if (product.options == null || product.options.size() == 0) {

            optionsContainer.setVisibility(View.GONE);
            return;
        }
        optionsContainer.setVisibility(View.VISIBLE);
        buildOptions(product.options);
    }

    /**
     * Returns the file requirement with the given id, or null. product.files must not be null.
     */
    final ProductFileRequirement findFileRequirement(int id) {

        for (ProductFileRequirement item : product.files) {
            if (item.id == id)
                return item;
        }
        return null;
    }

    /**
     * Builds the size inputs. Type 1 can have spinner 1 with the presets, plus a custom entry with
     * id -1 unless notShowSize is set. Unless notShowSize is set it also has width field 2 and
     * length field 3, hidden while presets exist, and a standard-size panel when both base sizes
     * are positive. Type 2 shows the fixed size as text, or hides the size section entirely when
     * showSize is true. Every input reprices and refreshes the summary.
     */
    private void setupSize() {
        if (product.sizeType == 1) {
            //spinner
            boolean hasSizeItems = product.sizes != null && product.sizes.size() > 0;
            if (hasSizeItems) {
                List<SimpleItem> items = new ArrayList<>();
                for (ProductItem item : product.sizes) {
                    SimpleItem _item = new SimpleItem();
                    _item.id = item.id;
                    // A preset with no name is shown as width * height, for example "50 * 70".
                    _item.name = item.name == null || item.name.equals("") ? String.format("%s * %s", UiHelper.formatNumber(item.width), UiHelper.formatNumber(item.height)) : item.name;

                    items.add(_item);
                }

                // The custom-size entry is appended last, so the first preset is selected at start
                // and fields 2 and 3 start hidden.
                if (!product.notShowSize) {
                    SimpleItem optionalItem = new SimpleItem();
                    optionalItem.id = -1;
                    optionalItem.name = String.valueOf(-1);
                    optionalItem.name = getString(R.string.optional_dimension);
                    items.add(optionalItem);
                }


                SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, items);

                Spinner sizeSpinner = new Spinner(context);
                sizeSpinner.setId(1);
                sizeSpinner.setAdapter(adapter);
                sizeContainer.addView(sizeSpinner);

                sizeSpinner.setPadding(padding, padding, padding, padding);
                sizeSpinner.setBackgroundResource(R.drawable.btn_border_round_gray);

                LinearLayout.LayoutParams linePar = (LinearLayout.LayoutParams) sizeSpinner.getLayoutParams();
                linePar.rightMargin = margin;
                linePar.topMargin = margin;
                linePar.leftMargin = margin;
                linePar.bottomMargin = margin;
                sizeSpinner.setLayoutParams(linePar);

                sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // With notShowSize set, fields 2 and 3 were never created, so they are not
                        // toggled.
                        if (product.notShowSize) {
                        } else {
                            SimpleItem item = (SimpleItem) parent.getItemAtPosition(position);
                            if (item.id == -1) {
                                //unselected
                                rootView.findViewById(2).setVisibility(View.VISIBLE);
                                rootView.findViewById(3).setVisibility(View.VISIBLE);
                            } else {
                                rootView.findViewById(2).setVisibility(View.GONE);
                                rootView.findViewById(3).setVisibility(View.GONE);
                            }
                        }


                        // Repricing and the summary run for every selection, custom entry
                        // included.
                        updatePrice();
                        refreshSizeSummary();

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            // Field 2 holds the width and field 3 the length. Their hints show the allowed range
            // from the product's minimum and maximum.
            if (!product.notShowSize) {
                PersianText widthSizeText = new PersianText(context);
                widthSizeText.setId(2);
                widthSizeText.setHint(String.format("%s : %s %s %s %s %s",
                        getString(R.string.width), getString(R.string.from), UiHelper.formatNumber(product.minWidth), getString(R.string.to), UiHelper.formatNumber(product.maxWidth), getString(R.string.cm)));

                // milliSize on the company loaded in bindViews allows decimal input.
                widthSizeText.setInputType(company.milliSize ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER);
                widthSizeText.setTextSize(textSize);
                widthSizeText.setPadding(padding, padding, padding, padding);
                widthSizeText.setBackgroundResource(R.drawable.background_border_gray);
                sizeContainer.addView(widthSizeText, -1, -2);

                LinearLayout.LayoutParams linePar = (LinearLayout.LayoutParams) widthSizeText.getLayoutParams();
                linePar.rightMargin = margin;
                linePar.topMargin = margin;
                linePar.leftMargin = margin;
                linePar.bottomMargin = margin;
                widthSizeText.setLayoutParams(linePar);

                // While presets exist the fields start hidden. They appear only when the custom
                // entry is chosen.
                if (hasSizeItems) {
                    widthSizeText.setVisibility(View.GONE);
                } else {
                    widthSizeText.setVisibility(View.VISIBLE);
                }

                widthSizeText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        updatePrice();
                        refreshSizeSummary();
                    }
                });

                PersianText lengthSizeText = new PersianText(context);
                lengthSizeText.setId(3);
                lengthSizeText.setInputType(company.milliSize ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER);
                lengthSizeText.setHint(String.format("%s : %s %s %s %s %s", getString(R.string.height), getString(R.string.from), UiHelper.formatNumber(product.minLength), getString(R.string.to), UiHelper.formatNumber(product.maxLength), getString(R.string.cm)));
                widthSizeText.setInputType(company.milliSize ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER);
                lengthSizeText.setTextSize(textSize);
                lengthSizeText.setPadding(padding, padding, padding, padding);
                lengthSizeText.setBackgroundResource(R.drawable.background_border_gray);
                sizeContainer.addView(lengthSizeText, -1, -2);

                lengthSizeText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        updatePrice();
                        refreshSizeSummary();

                    }
                });
                LinearLayout.LayoutParams linePar1 = (LinearLayout.LayoutParams) lengthSizeText.getLayoutParams();
                linePar1.rightMargin = margin;
                linePar1.topMargin = margin;
                linePar1.leftMargin = margin;
                linePar1.bottomMargin = margin;
                lengthSizeText.setLayoutParams(linePar1);
                if (hasSizeItems) {
                    lengthSizeText.setVisibility(View.GONE);
                } else {
                    lengthSizeText.setVisibility(View.VISIBLE);
                }

                // The panel, and view 12 with it, exists only when both base sizes are above 0.
                // That keeps buildSizeSummary from dividing by zero.
                if (product.baseHeight > 0 && product.baseWidth > 0) {

                    LinearLayout resultsPanel = new LinearLayout(getContext());
                    resultsPanel.setOrientation(LinearLayout.VERTICAL);
                    resultsPanel.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.size_description_background));
                    resultsPanel.setLayoutParams(linePar1);
                    sizeContainer.addView(resultsPanel, -1, -2);

                    //show standard panel

                    TextView standardSizeTextRegion = new PersianTextView(context);
                    standardSizeTextRegion.setText(String.format("%s : %s * %s %s", getString(R.string.standard_size), UiHelper.formatNumber(product.baseWidth), UiHelper.formatNumber(product.baseHeight), getString(R.string.cm)));
                    widthSizeText.setInputType(company.milliSize ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER);
                    standardSizeTextRegion.setTextSize(textSize);
                    standardSizeTextRegion.setPadding(padding, padding, padding, padding);
                    resultsPanel.addView(standardSizeTextRegion, -1, -2);
                    standardSizeTextRegion.setLayoutParams(linePar);

                    TextView standardSizeText = new PersianTextView(context);
                    // Id 12 is how refreshSizeSummary finds this text after each size change.
                    standardSizeText.setId(12);
                    standardSizeText.setText(buildSizeSummary());
                    standardSizeText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    standardSizeText.setTextSize(textSize);
                    standardSizeText.setPadding(padding, padding, padding, padding);
                    resultsPanel.addView(standardSizeText, -1, -2);
                    standardSizeText.setLayoutParams(linePar);
                }

            }

            //end of selection size Type
        } else if (product.sizeType == 2) {
            //using size on product
            if (product.showSize) {
                // When showSize is true the whole size section is hidden, including its label and
                // card.
                sizeContainer.setVisibility(View.GONE);
                sizeCard.setVisibility(View.GONE);
                sizeLabelText.setVisibility(View.GONE);
            } else {
                // Fixed sizes are shown as plain text and are not editable. getDimensions reads
                // them from the product and not from these views.
                PersianTextView widthSizeText = new PersianTextView(context, null, R.style.form_item_text);
                widthSizeText.setText(String.format("%s : %s %s", getString(R.string.width), UiHelper.formatNumber(product.fixedWidth), getString(R.string.cm)));
                widthSizeText.setTextSize(textSize);
                widthSizeText.setPadding(padding, padding, padding, padding);
                widthSizeText.setBackgroundResource(R.drawable.background_border_gray);
                sizeContainer.addView(widthSizeText, -1, -2);

                LinearLayout.LayoutParams linePar = (LinearLayout.LayoutParams) widthSizeText.getLayoutParams();
                linePar.rightMargin = margin;
                linePar.topMargin = margin;
                linePar.leftMargin = margin;
                linePar.bottomMargin = margin;
                widthSizeText.setLayoutParams(linePar);

                PersianTextView lengthSizeText = new PersianTextView(context, null, R.style.form_item_text);
                lengthSizeText.setId(3);
                lengthSizeText.setText(String.format("%s : %s %s", getString(R.string.height), UiHelper.formatNumber(product.fixedLength), getString(R.string.cm)));
                lengthSizeText.setTextSize(textSize);
                lengthSizeText.setPadding(padding, padding, padding, padding);
                lengthSizeText.setBackgroundResource(R.drawable.background_border_gray);
                sizeContainer.addView(lengthSizeText, -1, -2);

                LinearLayout.LayoutParams linePar1 = (LinearLayout.LayoutParams) lengthSizeText.getLayoutParams();
                linePar1.rightMargin = margin;
                linePar1.topMargin = margin;
                linePar1.leftMargin = margin;
                linePar1.bottomMargin = margin;
                lengthSizeText.setLayoutParams(linePar1);
            }


        }
    }

    /**
     * Loads the company and finds the views from the inflated layout, then restores and converts
     * the layout sizes. It must run before loadProduct, because bindProduct and the setup steps
     * use every field filled here.
     */
    private void bindViews() {
        company = Company.loadCompany(getContext());
        sizeLabelText = (PersianTextView) rootView.findViewById(R.id.frg_product_order_txt_size_label);
        contentContainer = (LinearLayout) rootView.findViewById(R.id.frg_product_order_ll_container);
        sizeContainer = (LinearLayout) rootView.findViewById(R.id.frg_product_order_ll_container_size);
        countContainer = (RelativeLayout) rootView.findViewById(R.id.frg_product_order_rl_container_count);
        optionsContainer = (LinearLayout) rootView.findViewById(R.id.frg_product_order_ll_container_options);
        filesContainer = (LinearLayout) rootView.findViewById(R.id.frg_product_order_ll_container_files);
        galleriesContainer = (LinearLayout) rootView.findViewById(R.id.frg_product_order_ll_container_galleries);
        editionHolder = (LinearLayout) rootView.findViewById(R.id.editionHolder);
        editionText = (PersianText) rootView.findViewById(R.id.editionExt);
        descriptionText = (PersianTextView) rootView.findViewById(R.id.frg_product_order_txt_description);
        nameText = (PersianTextView) rootView.findViewById(R.id.frg_product_order_txt_name);
        titleText = (PersianText) rootView.findViewById(R.id.frg_product_order_txt_title);
        userDescriptionText = (PersianText) rootView.findViewById(R.id.frg_product_order_txt_user_description);
        priceText = (PersianTextView) rootView.findViewById(R.id.frg_product_order_txt_price);
        depositText = (PersianTextView) rootView.findViewById(R.id.frg_product_deposit_txt_price);
        submitButton = (PersianButton) rootView.findViewById(R.id.frg_product_order_btn_submit);
        descriptionWebView = (WebView) rootView.findViewById(R.id.webView);
        buttonContainer = rootView.findViewById(R.id.frg_product_order_ll_btn_container);
        sizeCard = (CardView) rootView.findViewById(R.id.frg_product_order_cv_container_size);
        extraDescriptionButton = rootView.findViewById(R.id.extraDescriptionBtn);
        templateButton = rootView.findViewById(R.id.templateFile);
        breadCrumbRecycler = rootView.findViewById(R.id.frg_product_order_recycle_category_bread_crumb);
        webViewHolder = rootView.findViewById(R.id.webViewHolder);
        imageChooser = rootView.findViewById(R.id.imageChooser);
        bottomItems = rootView.findViewById(R.id.bottomItems);
        chooseFromGalleryButton = rootView.findViewById(R.id.chooseFromGallery);
        chooseFromCameraButton = rootView.findViewById(R.id.chooseFromCamera);
        closeChooserButton = rootView.findViewById(R.id.closeChooser);
        imageChooserTitle = rootView.findViewById(R.id.imageChooserTitle);
        ruleHolder = rootView.findViewById(R.id.ruleHolder);
        ruleCheckBox = rootView.findViewById(R.id.ruleCheckBox);
        ruleText = rootView.findViewById(R.id.ruleTv);

        // The reset must come before the conversion below, or a second call would convert pixels
        // again.
        resetDefaultSizes();

        // Only these eight sizes become pixels. Text sizes and the padding values stay as set.
        this.margin = (int) UiHelper.dpToPx(context, this.margin);
        this.cardElevation = (int) UiHelper.dpToPx(context, this.cardElevation);
        this.cardRadius = (int) UiHelper.dpToPx(context, this.cardRadius);
        this.cardPadding = (int) UiHelper.dpToPx(context, this.cardPadding);
        this.labelBottomMargin = (int) UiHelper.dpToPx(context, this.labelBottomMargin);
        this.labelTopMargin = (int) UiHelper.dpToPx(context, this.labelTopMargin);
        this.spacing = (int) UiHelper.dpToPx(context, this.spacing);
        this.borderWidth = (int) UiHelper.dpToPx(context, this.borderWidth);


    }

    /**
     * Validates the form, then either asks for login or sends the order. A guest gets
     * LoginRegisterDialog, and once signed in submitOrderAfterLogin checks the price with the
     * server and calls this method again. A signed-in user's order goes out with title, note,
     * count, width and length, and the button is locked until handleAddToCartResult restores it.
     */
    private void submit() {

        if (!validateOrder()) return;

        // Nothing is sent for a guest, and the result of the dialog decides what happens next.
        if (!User.isLoggedIn(context)) {
            UploadCallback callback = new UploadCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    // Closing the dialog without signing in does nothing.
                    if (User.isLoggedIn(context)) {
                        submitOrderAfterLogin();
                    }
                }

                @Override
                public void onResult(String message) {

                }
            };
            LoginRegisterDialog dlg = new LoginRegisterDialog();
            dlg.setResultListener(callback);
            dlg.show(getFragmentManager(), "dialog_login");
            return;
        }


        UploadCallback addCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                handleAddToCartResult(response);
            }

            @Override
            public void onResult(String message) {
            }
        };

        // The loader stays up until handleAddToCartResult hides it or replaces it with the cart
        // dialog.
        UiHelper.showView(rootView, R.id.component_loader_container);
        String title = titleText.getText().toString();

        String userDescription = userDescriptionText.getText().toString();

        double[] dimensions = getDimensions();


        // validateOrder already fails for a product with no count entry, so this return is not
        // reached after validation passes.
        if (product.counts == null || product.counts.size() == 0) {
            return;
        }

        int count = 0;
        if (product.counts.get(0).countType == 0) {
            PersianText countText = (PersianText) rootView.findViewById(6);

            String countString = countText.getText().toString();

            if (countString.equalsIgnoreCase("")) {
                count = 0;
            } else {
                count = Integer.parseInt(countString);
            }

        } else if (product.counts.get(0).countType == 1) {
            PersianText countText = (PersianText) rootView.findViewById(6);

            String countString = countText.getText().toString();

            if (countString.equalsIgnoreCase("")) {
                count = 0;
            } else {
                count = Integer.parseInt(countString);
            }
        } else {
            Spinner sp = (Spinner) rootView.findViewById(8);
            SimpleItem item = (SimpleItem) sp.getSelectedItem();
            count = item.id;
        }


        UserOrder.submitOrder(product, title, userDescription, count, dimensions[0], dimensions[1], context, addCallback);
        // Clearing the listener blocks a second send while this one is in flight.
        submitButton.setText(getString(R.string.in_sending));
        submitButton.setOnClickListener(null);
    }

    /**
     * Shows the extra button after 400 ms, but only if the button is still set and isAdded() is
     * true.
     */
    private void showExtraButtonDelayed() {
        // Handler with no argument uses the looper of the calling thread. This is called from view
        // setup, so the runnable runs on that same thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (extraDescriptionButton != null && isAdded()) {
                    extraDescriptionButton.setVisibility(View.VISIBLE);
                }
            }
        }, 400);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it, and the fragment system adds the returned
        // view itself.
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_product_order, container, false);

        activity.setToolbarTitle(getString(R.string.page_title_product_order));
        // Views are bound before the fetch starts, so the reply finds every field set.
        bindViews();
        loadProduct();
        return rootView;
    }

    /**
     * Sends a text option's label and value to the server for this product. handleOptionTextResult
     * passes the server note back to the group.
     */
    @Override
    public void onTextOptionChanged(int groupId, String optionTxt, String optionVal) {
        UploadCallback newCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {

                handleOptionTextResult(response);
            }

            @Override
            public void onResult(String message) {
            }
        };

        ProductFileRequirement.submitTarget(
                productId,
                groupId,
                optionTxt,
                optionVal,
                context,
                newCallback
        );
    }

    /**
     * Records the checked state on the product first, so updatePrice sees the new selection.
     */
    @Override
    public void onCheckedChanged2(int idMenuRef, boolean checked, Object ref) {
        product.selectOption(idMenuRef, checked, ref);
        updatePrice();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Remembers the option and asks the activity to show its image chooser, titled with the option
     * label. More than one image is allowed only when the option's maxChoices is exactly 8. A Uri
     * result, as from the camera, is uploaded directly. An Intent result uploads each ClipData
     * item, or its single getData Uri.
     */
    @Override
    public void onOptionSelected(Option option) {
        selectedOption = option;
        UploadCallback newCallback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (response.success) {
                    Object obj = response.result;
                    // A Uri result is handled and the callback returns at once.
                    if (obj instanceof Uri) {
                        Uri imageUri = (Uri) obj;
                        uploadSelectedImage(imageUri);
                        return;
                    } else {
                        // Each picked image gets its own uploadSelectedImage call, and with it its
                        // own request and reply.
                        Intent data = (Intent) obj;
                        if (data.getClipData() != null) {
                            // Multiple images selected
                            int count = data.getClipData().getItemCount();
                            for (int i = 0; i < count; i++) {
                                Uri imageUri = data.getClipData().getItemAt(i).getUri();
                                uploadSelectedImage(imageUri);
                            }
                        } else if (data.getData() != null) {
                            Uri uri = data.getData();
                            uploadSelectedImage(uri);
                        }
                    }
                }
            }

            @Override
            public void onResult(String message) {
            }
        };
        // maxChoices of 8 turns on multiple picks, and any other value allows one image.
        activity.showImageChooser(option.getMaxChoices() == 8, newCallback, option.getLabel());
    }

    /**
     * Records the new amount for the option group on the product, then reprices.
     */
    @Override
    public void onValueChanged(int groupId, int newValue) {
        product.updateOptionCount(groupId, newValue);
        updatePrice();
    }

    /**
     * Records that the cart dialog was cancelled, takes the loader off the form and asks the
     * activity to refresh the cart.
     */
    @Override
    public void onCancel() {
        pendingNavigation = true;
        UiHelper.hideView(rootView, R.id.component_loader_container);
        activity.initCart();
    }

    /**
     * Must be called before the fragment's view is created, because loadProduct reads it.
     */
    public void setProductId(int productId) {
        this.productId = productId;
    }

    @Override
    public void onClick(View v) {

        // Only the submit button has this fragment as its listener. Any other view id is ignored.
        if (v.getId() == R.id.frg_product_order_btn_submit)
            submit();

    }

    /**
     * When the image chooser is open, it is closed and true is returned. Otherwise false is
     * returned and nothing changes.
     */
    @Override
    public boolean isReady() {
        if (imageChooser.getVisibility() == View.VISIBLE) {
            imageChooser.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Unless the cart dialog was cancelled, the current page is popped and a new order page for
     * the same product is opened, which gives an empty form.
     */
    @Override
    public void onAccept() {
        if (!pendingNavigation) {
            activity.popFragments(1);
            activity.showProductOrder(productId);
        }
    }
}

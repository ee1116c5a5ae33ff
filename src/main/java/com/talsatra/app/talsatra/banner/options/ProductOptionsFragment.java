/*
 * Builds one view per product option group and sends each choice to the server. The groups and the
 * product id come from newInstance arguments, and onViewCreated turns them into OptionGroup views
 * through OptionGroupFactory. Picking a file option opens the activity's image chooser; each
 * chosen Uri is copied to a local file, shown in its group and submitted, and the server reply is
 * routed back to the group that owns the option id. Text changes are submitted in the same way. As
 * a PageStep the fragment validates all groups and, on save, hands the selected options to the
 * parent fragment's listener.
 */
package com.talsatra.app.talsatra.banner.options;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.callback.UploadInfo;
import com.talsatra.app.talsatra.network.ImageFileStore;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.option.FileOptionHandler;
import com.talsatra.app.talsatra.option.Option;
import com.talsatra.app.talsatra.option.OptionGroup;
import com.talsatra.app.talsatra.option.OptionGroupFactory;
import com.talsatra.app.talsatra.option.OptionGroupListener;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Attachment;
import com.talsatra.app.talsatra.model.ProductFileRequirement;
import com.talsatra.app.talsatra.model.ProductOptionGroup;
import com.talsatra.app.talsatra.model.UploadedFile;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.banner.PageStep;

import java.util.ArrayList;
import java.util.List;

public class ProductOptionsFragment extends BaseFragment implements OptionGroupListener, PageStep {

    private int productId;
    /**
     * Empty by default, so with no arguments buildOptionViews returns at once.
     */
    private List<ProductOptionGroup> optionGroups = new ArrayList<>();
    /**
     * Null until buildOptionViews runs with a non-empty list; validate then reports true and save
     * sends nothing.
     */
    private ArrayList<OptionGroup> groupViews;
    private LinearLayout optionContainer;
    private OptionsSelectionListener listener;
    /**
     * The option whose chooser was last opened; uploadSelectedFile reads it, so every upload goes
     * to the most recently selected option.
     */
    private Option currentOption;


    public ProductOptionsFragment() {
    }

    private void initViews() {
        optionContainer = (LinearLayout) rootView.findViewById(R.id.optionContainer);
        buildOptionViews(optionGroups);
    }

    /**
     * Linear scan by group id, returning the first match or null.
     */
    private OptionGroup findGroupById(List<OptionGroup> groups, int id) {
        for (OptionGroup g : groups) {
            if (g.getGroupId() == id)
                return g;

        }
        return null;
    }

    /**
     * param1 holds the groups and param2 the product id, and onCreate reads them back under the
     * same keys. The cast needs optionGroups to be an ArrayList at run time.
     */
    public static ProductOptionsFragment newInstance(int productId, List<ProductOptionGroup> optionGroups) {
        ProductOptionsFragment fragment = new ProductOptionsFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("param1", (ArrayList) optionGroups);
        args.putInt("param2", productId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the Uri into a local file first; if the copy returns null, an error toast is shown
     * and nothing is sent.
     */
    private void uploadSelectedFile(Uri uri) {
        ImageFileStore store = new ImageFileStore(getContext());
        UploadInfo uploadInfo = store.copyUriToFile(uri, false);
        if (uploadInfo == null) {
            UiHelper.showToast(getContext(), "خطا در خواندن فایل");
            return;
        }
        // The lookup uses currentOption, so this must follow onOptionSelected; if no group has
        // that id, nothing is shown or submitted.
        OptionGroup targetGroup = findGroupById(groupViews, currentOption.getGroupId());
        if (targetGroup == null)
            return;
        // A new Attachment for this Uri; its uuid is sent with the upload below.
        Attachment attachment = new Attachment(uri);

        // Only groups that implement FileOptionHandler show the attachment locally, but the upload
        // runs in either case.
        if (targetGroup instanceof FileOptionHandler)
            ((FileOptionHandler) targetGroup).sendResult(currentOption.getId(), attachment);
        // start uploading
        ProductFileRequirement.submitOptionValue(productId, currentOption.getId(), attachment.getUuid(), uploadInfo,
                context, new UploadCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        // The reply goes to onUploadResult, and the String callback is ignored.
                        onUploadResult(response);
                    }

                    @Override
                    public void onResult(String message) {
                    }
                });

    }

    /**
     * response.status carries the option id used to find the group. Nothing changes unless
     * isAdded() holds. Success with a null result shows only the note; a file result shows its path
     * plus a toast. On failure the note is shown and each server message is toasted. The casts are
     * unchecked, so any group found here must implement FileOptionHandler or a ClassCastException
     * follows.
     */
    private void onUploadResult(ApiResponse response) {
        if (!isAdded())
            return;
        if (response.success) {
            UploadedFile file = (UploadedFile) response.result;
            if (file == null) {
                OptionGroup optionGroup = findGroupByOptionId(groupViews, response.status);
                if (optionGroup != null) {
                    ((FileOptionHandler) optionGroup).sendText(response.status, response.note);
                }
            } else {
                OptionGroup optionGroup = findGroupByOptionId(groupViews, response.status);
                if (optionGroup != null) {
                    ((FileOptionHandler) optionGroup).sendFile(response.status, response.note,
                            2, file.path);
                    UiHelper.showToast(getContext(), "با موفقیت اپلود شد");

                }
            }
        } else {
            OptionGroup optionGroup = findGroupByOptionId(groupViews, response.status);
            if (optionGroup != null) {
                ((FileOptionHandler) optionGroup).sendText(response.status, response.note);
            }

            if (response.messages != null && response.messages.size() > 0) {
                for (String msg : response.messages) {
                    UiHelper.showToast(context, msg);
                }
            }
        }
    }

    /**
     * Finds the group whose option list holds optionId and skips groups with a null list; the
     * first match wins, or null if there is none.
     */
    private OptionGroup findGroupByOptionId(List<OptionGroup> list, int optionId) {
        for (OptionGroup item : list) {
            if (item.getOption() != null) {
                for (Option op : item.getOption()) {
                    if (op.getId() == optionId)
                        return item;
                }
            }
        }
        return null;
    }

    /**
     * Handles the reply to a text submission. Only a success whose result is Boolean true updates
     * the group's text and shows a toast. The result must be a non-null Boolean whenever success
     * is true, or the unboxing throws.
     */
    private void onDeleteResult(ApiResponse response) {
        if (!isAdded())
            return;
        if (response.success && (Boolean) response.result) {
            OptionGroup optionGroup = findGroupByOptionId(groupViews, response.status);
            if (optionGroup != null) {
                ((FileOptionHandler) optionGroup).sendText(response.status, response.note);
                UiHelper.showToast(getContext(), "با موفقیت حذف شد");
            }
        }
    }

    /**
     * An empty list leaves the container untouched and groupViews as it was; otherwise the
     * container is cleared and groupViews rebuilt from scratch.
     */
    private void buildOptionViews(List<ProductOptionGroup> optionGroups) {
        if (optionGroups.size() == 0)
            return;
        optionContainer.removeAllViews();
        groupViews = new ArrayList<>();
        for (ProductOptionGroup group : optionGroups) {
            // Types the factory returns null for are skipped.
            OptionGroup info = OptionGroupFactory.create(group.type, this);
            if (info == null)
                continue;
            // Each price row becomes an option, and the first row also sets the group's header
            // info. A group with no prices is still added, with no header info.
            for (int i = 0; i < group.prices.size(); i++) {
                info.addOption(group.prices.get(i));
                if (i == 0)
                    info.setGroupInfo(group.prices.get(i));
            }
            groupViews.add(info);
        }
        // Views are added only after every group is built, in list order.
        for (OptionGroup group : groupViews) {
            optionContainer.addView(group.getView());
        }

    }

    /**
     * Implemented by the parent fragment to receive the options chosen across all groups.
     */
    public interface OptionsSelectionListener {
        void onOptionsSelected(List<Option> options);

    }

    /**
     * Collects each group's selected options in group order and passes them to the listener;
     * nothing is sent if the views were never built or the fragment is detached.
     */
    @Override
    public void save() {
        List<Option> selectedOptions = new ArrayList<>();
        if (groupViews == null)
            return;
        for (int i = 0; i < groupViews.size(); i++) {
            selectedOptions.addAll(groupViews.get(i).getSelectedOption());
        }
        if (listener != null) {
            listener.onOptionsSelected(selectedOptions);
        }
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
        rootView = inflater.inflate(R.layout.fragment_frg_banner_options, container, false);

        return rootView;
    }

    @Override
    public void onTextOptionChanged(int optionId, String text, String rawText) {
        // Sends the text for one option; the reply goes to onDeleteResult, which counts only a
        // Boolean true result as success.
        ProductFileRequirement.submitTarget(productId, optionId, text, rawText, context, new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                onDeleteResult(response);
            }

            @Override
            public void onResult(String message) {
            }
        });
    }

    @Override
    public void onCheckedChanged2(int optionId, boolean value, Object relatedObject) {

    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // The host from getParentFragment() must implement OptionsSelectionListener, or attaching
        // throws.
        if (getParentFragment() instanceof OptionsSelectionListener) {
            listener = (OptionsSelectionListener) getParentFragment();
        } else {
            throw new RuntimeException(c.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void onOptionSelected(Option option) {
        // Stored before the chooser opens, because uploadSelectedFile reads it when the result
        // arrives.
        currentOption = option;
        // The first showImageChooser argument is true only when getMaxChoices() equals 8.
        activity.showImageChooser(option.getMaxChoices() == 8, new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // A reply without success does nothing.
                if (!response.success)
                    return;
                // a single picked file
                if (response.result instanceof Uri) {
                    Uri uri = (Uri) response.result;
                    uploadSelectedFile(uri);
                } else // one or more files returned in an Intent
                {
                    // Any result that is not a Uri is cast to Intent.
                    Intent intent = (Intent) response.result;
                    // Multiple picks come as ClipData, and each Uri is uploaded in turn; otherwise
                    // the single Uri in getData is used, and an Intent with neither is ignored.
                    if (intent.getClipData() != null) {
                        int length = intent.getClipData().getItemCount();
                        for (int i = 0; i < length; i++) {
                            Uri uri = intent.getClipData().getItemAt(i).getUri();
                            uploadSelectedFile(uri);

                        }
                    } else if (intent.getData() != null) {
                        uploadSelectedFile(intent.getData());
                    }
                }
            }

            @Override
            public void onResult(String message) {
            }
        }, option.getLabel());
    }

    @Override
    public void onValueChanged(int optionId, int amount) {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // These are the same keys that newInstance writes.
            optionGroups = getArguments().getParcelableArrayList("param1");
            productId = getArguments().getInt("param2");
        }
    }

    /**
     * Runs validate on every group without stopping at the first failure, so each group gets its
     * own check. It returns true when none fail or when the views were never built.
     */
    @Override
    public boolean validate() {
        if (groupViews == null)
            return true;
        boolean isOk = true;
        for (int i = 0; i < groupViews.size(); i++) {
            if (!groupViews.get(i).validate())
                isOk = false;
        }
        return isOk;
    }
}

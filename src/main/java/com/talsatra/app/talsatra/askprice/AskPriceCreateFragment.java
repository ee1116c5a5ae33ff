/*
 * Builds a price-request form for one category, collects the files picked for its options, and
 * posts a title, content and files to the server. onCreate reads the category from the arguments,
 * and onCreateView binds the views. It then either fetches the category's form or, when the
 * category id is -1, builds one local option. renderGroups turns ProductOption items into
 * OptionGroup views kept in optionGroups, which validate, addFile and submit all walk. When a
 * group reports a selected option, the chooser opens, and the camera or gallery result returns
 * through the activity's pending image callback to addFile, which hands the copied file to the
 * group that owns that option.
 */
package com.talsatra.app.talsatra.askprice;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.callback.UploadInfo;
import com.talsatra.app.talsatra.dialog.LoginRegisterDialog;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.AskPrice;
import com.talsatra.app.talsatra.model.Attachment;
import com.talsatra.app.talsatra.model.ProductOption;
import com.talsatra.app.talsatra.model.Question;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.network.ImageFileStore;
import com.talsatra.app.talsatra.option.FileOptionHandler;
import com.talsatra.app.talsatra.option.Option;
import com.talsatra.app.talsatra.option.OptionGroup;
import com.talsatra.app.talsatra.option.OptionGroupFactory;
import com.talsatra.app.talsatra.option.OptionGroupListener;
import com.talsatra.app.talsatra.util.UiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AskPriceCreateFragment extends BaseFragment implements View.OnClickListener, OptionGroupListener
{
    private PersianText titleInput;
    private PersianText contentInput;
    private PersianButton submitButton;
    private LinearLayout optionsContainer;
    private LinearLayout imageChooser;
    private PersianTextView imageChooserTitle;
    /**
     * Set by onOptionSelected. pickFromGallery and addFile read it to choose the picker and the
     * target group, so they rely on a selection having been made first.
     */
    private Option selectedOption;
    private LinearLayout formContainer;
    private CardView formTitleContainer;
    /**
     * The value -1 selects the local attachment-only form; any other value, including 0 when no
     * arguments were given, is fetched with Question.fetchByCategory.
     */
    private int categoryId;
    private String categoryTitle;
    /**
     * Rebuilt on every submit from each file group's getFiles map. Because putAll is used, a key
     * that appears in several groups keeps the value from the later group.
     */
    private HashMap<String, File> attachedFiles = new HashMap<>();
    /**
     * Replaced wholesale by renderGroups. Lookups, validation and content building all walk it in
     * insertion order.
     */
    private List<OptionGroup> optionGroups = new ArrayList<>();
    /**
     * Starts as an empty Question, so validate can read titleDisabled and contentRequired before
     * any load has finished. It is later replaced by the fetched form or adjusted by
     * showAttachmentForm.
     */
    private Question form = new Question();


    /**
     * Hides the chooser and registers the result callback with the activity before opening the
     * camera, so the callback is in place when the result arrives. A successful result carries one
     * Uri, which goes to addFile; failures are dropped.
     */
    private void pickFromCamera()
    {
        imageChooser.setVisibility(View.GONE);
        activity.setPendingImageCallback(new UploadCallback()
        {
            @Override
            public void onResult(ApiResponse response)
            {
                if (response.success)
                {
                    Uri result = (Uri) response.result;

                    addFile(result);
                }
            }

            @Override
            public void onResult(String response)
            {

            }
        });

        activity.openCamera();
    }

    /**
     * Same flow as pickFromCamera, but the result is an Intent. When it has clip data, every
     * item's Uri is added in order; otherwise its single data Uri is added. This covers both
     * multi-select and single-select results.
     */
    private void pickFromGallery()
    {
        imageChooser.setVisibility(View.GONE);
        activity.setPendingImageCallback(new UploadCallback()
        {
            @Override
            public void onResult(ApiResponse response)
            {
                if (response.success)
                {
                    Intent data = (Intent) response.result;
                    if (data.getClipData() != null)
                    {
                        int count = data.getClipData().getItemCount();
                        int currentItem = 0;
                        while (currentItem < count)
                        {
                            Uri imageUri = data.getClipData().getItemAt(currentItem).getUri();

                            addFile(imageUri);

                            currentItem = currentItem + 1;
                        }

                    }
                    else if (data.getData() != null)
                    {
                        addFile(data.getData());
                    }
                }
            }

            @Override
            public void onResult(String response)
            {

            }
        });
        // The picker depends on the selected option's max choices: 6 opens the multi-image picker
        // and 8 opens the gallery picker. With any other value, the chooser is still hidden and no
        // picker opens.
        if (selectedOption.getMaxChoices() == 6)
        {
            activity.openMultiImagePicker();
        }
        else if (selectedOption.getMaxChoices() == 8)
        {
            activity.openGalleryPicker();
        }

    }

    /**
     * Copies the picked content into a local file through ImageFileStore, wraps the Uri, file and
     * name in an Attachment, and passes it to the group owning selectedOption, keyed by the option
     * id. A null copy result shows an error toast. A missing group, or one that is not a
     * FileOptionHandler, drops the file without notice.
     */
    private void addFile(final Uri fileUri)
    {
        UploadInfo upload = new ImageFileStore(getContext())
                .copyUriToFile(fileUri, false);

        if (upload == null) {
            UiHelper.showToast(getContext(), "خطا در خواندن فایل");
            return;
        }

        OptionGroup group = findGroup(optionGroups, selectedOption.getGroupId());
        if (group == null)
        {
            return;
        }

        Attachment item = new Attachment(fileUri, upload.file, upload.name);

        if (group instanceof FileOptionHandler)
        {
            ((FileOptionHandler) group).sendResult(selectedOption.getId(), item);
        }

    }

    /**
     * Linear search by group id that returns the first match or null. addFile treats null as
     * having nowhere to attach.
     */
    private OptionGroup findGroup(List<OptionGroup> optionGroups, int groupId)
    {
        for (OptionGroup item : optionGroups)
        {
            if (item.getGroupId() == groupId)
            {
                return item;
            }
        }

        return null;
    }

    /**
     * Scans each group's option list for the id, skipping groups whose list is null, and returns
     * the first owning group or null.
     */
    private OptionGroup findGroupByOption(List<OptionGroup> optionGroups, int optionId)
    {
        for (OptionGroup item : optionGroups)
        {
            if (item.getOption() == null)
            {
                continue;
            }

            for (Option option : item.getOption())
            {
                if (option.getId() == optionId)
                {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Completion handler for createAskPrice; the isAdded guard skips UI work once the fragment is
     * detached. On both outcomes it undoes the sending state that submit set (label, click
     * listener, loader), so a failed request can be retried. Success closes the screen through
     * onBackPressed; failure shows only the first server message.
     */
    private void onSubmitted(ApiResponse response)
    {
        if (!isAdded())
        {
            return;
        }

        UiHelper.hideView(rootView, R.id.component_loader_container);
        submitButton.setText(getString(R.string.ask_price_request));
        submitButton.setOnClickListener(this);

        if (response.success)
        {
            UiHelper.showToast(context, getString(R.string.alert_ask_price_submit_success));

            activity.onBackPressed();
        }
        else
        {
            if (response.messages != null && response.messages.size() > 0)
            {
                String error = response.messages.get(0);
                UiHelper.showToast(context, error);
            }
        }
    }

    /**
     * Appends the option to the existing group with the same id. Otherwise it creates a group from
     * the option's max choices through OptionGroupFactory, and that first option also supplies the
     * group info. If the factory returns null, the option is dropped. Example: options with group
     * ids 3, 3 and 5 give two groups, the first holding two options.
     */
    private void addGroup(List<OptionGroup> groups, int groupId, ProductOption item)
    {
        for (OptionGroup group : groups)
        {
            if (group.getGroupId() == groupId)
            {
                group.addOption(item);
                return;
            }
        }

        OptionGroup group = OptionGroupFactory.create(item.getMaxChoices(), this);
        if (group != null)
        {
            group.addOption(item);
            group.setGroupInfo(item);
            groups.add(group);
        }
    }

    /**
     * Shows the loader and fetches this category's form; onFormLoaded hides the loader again.
     */
    private void loadAskPrice()
    {
        UploadCallback callback = new UploadCallback()
        {
            @Override
            public void onResult(ApiResponse response)
            {
                onFormLoaded(response);
            }

            @Override
            public void onResult(String response)
            {

            }
        };

        UiHelper.showView(rootView, R.id.component_loader_container);
        Question.fetchByCategory(categoryId, getContext(), callback);
    }

    /**
     * On success, the fetched Question replaces form, the form becomes visible, the title card is
     * hidden when titles are disabled, and the options are rendered. A null result leaves the form
     * hidden. On failure, every server message is shown as a toast.
     */
    private void onFormLoaded(ApiResponse response)
    {
        if (!isAdded())
        {
            return;
        }
        UiHelper.hideView(rootView, R.id.component_loader_container);
        if (response.success)
        {
            form = (Question) response.result;
            if (form == null)
            {
                return;
            }

            formContainer.setVisibility(View.VISIBLE);

            if (form.titleDisabled)
            {
                formTitleContainer.setVisibility(View.GONE);
            }

            renderGroups(form.options);
        }
        else
        {
            if (response.messages != null && response.messages.size() > 0)
            {
                for (String error : response.messages)
                {
                    UiHelper.showToast(context, error);
                }
            }
        }
    }

    /**
     * Must run right after inflation and before loading or rendering, because every later method
     * uses these fields. The camera and gallery rows start the matching picker; the close icon
     * only hides the chooser.
     */
    private void bindViews()
    {
        submitButton = (PersianButton) rootView.findViewById(R.id.frg_ask_price_create_btn_submit);
        titleInput = (PersianText) rootView.findViewById(R.id.frg_ask_price_create_txt_tile);
        contentInput = (PersianText) rootView.findViewById(R.id.frg_ask_price_create_txt_content);
        optionsContainer = (LinearLayout) rootView.findViewById(R.id.frg_special_ll_container_options);
        imageChooser = (LinearLayout) rootView.findViewById(R.id.imageChooser);
        LinearLayout chooseFromGallery   = rootView.findViewById(R.id.chooseFromGallery);
        LinearLayout choseFromCamera   = rootView.findViewById(R.id.chooseFromCamera);
        ImageView closeChooser = rootView.findViewById(R.id.closeChooser);
        imageChooserTitle = rootView.findViewById(R.id.imageChooserTitle);
        formContainer = rootView.findViewById(R.id.formContainer);
        formTitleContainer = rootView.findViewById(R.id.formTitleContainer);
        submitButton.setOnClickListener(this);

        choseFromCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pickFromCamera();
            }
        });

        chooseFromGallery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                pickFromGallery();
            }
        });

        closeChooser.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                imageChooser.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Used when there is no category form. It forces a visible form with a title field and
     * required content. It then renders one locally built option (group id -1, group type 8)
     * through the same renderGroups path that fetched options use.
     */
    private void showAttachmentForm()
    {
        formContainer.setVisibility(View.VISIBLE);
        form.titleDisabled = false;
        form.contentRequired = true;

        List<ProductOption> productOptions = new ArrayList<>();
        ProductOption fileOptionGroup = new ProductOption();
        fileOptionGroup.setGroupId(-1);
        fileOptionGroup.setGroupType(8);
        fileOptionGroup.setGroupName("ارسال فایل (ها)");
        fileOptionGroup.setOptionName("فایل ها");
        productOptions.add(fileOptionGroup);

        renderGroups(productOptions);


    }

    /**
     * Arguments are read back in onCreate() under the same keys.
     */
    public static AskPriceCreateFragment newInstance(int categoryId,String categoryTitle)
    {
        // Passing -1 as categoryId gives the attachment-only form instead of a server-fetched one.
        AskPriceCreateFragment fragment = new AskPriceCreateFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("categoryId", categoryId);
        bundle.putString("categoryTitle", categoryTitle);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = LayoutInflater.from(context)
                .inflate(R.layout.frg_ask_price_create, container, false);

        // String.format prints a null category title as the text "null".
        activity.setToolbarTitle(String.format("%s %s", getString(R.string.ask_price),categoryTitle));

        bindViews();

        if (this.categoryId != -1)
            this.loadAskPrice();
        else
            this.showAttachmentForm();

        return rootView;

    }

    /**
     * An empty list returns early and keeps the previous groups. Otherwise optionGroups is
     * rebuilt, grouping items by group id, and each group's view is appended to optionsContainer
     * in group order.
     */
    private void renderGroups(List<ProductOption> productOptions)
    {
        if (productOptions.size() == 0)
            return;

        optionGroups = new ArrayList<>();

        for (ProductOption item : productOptions)
        {
            addGroup(optionGroups, item.getGroupId(), item);
        }

        for(OptionGroup group : optionGroups)
        {
            optionsContainer.addView(group.getView());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Without arguments, categoryId stays 0 and categoryTitle stays null.
        super.onCreate(savedInstanceState);
        // Get arguments
        if (getArguments() != null)
        {
            categoryId = getArguments().getInt("categoryId");
            categoryTitle = getArguments().getString("categoryTitle");
        }
    }

    /**
     * Validation runs before the login check. If the user is not logged in, a login dialog opens,
     * and submit is re-entered from its callback only when the user is then logged in, which
     * repeats validation.
     */
    private void submit()
    {
        if (!validate())
            return;

        if (!User.isLoggedIn(context))
        {
            UploadCallback loginCallback = new UploadCallback()
            {
                @Override
                public void onResult(ApiResponse response)
                {
                    if (User.isLoggedIn(context))
                        submit();
                }

                @Override
                public void onResult(String response)
                {

                }
            };

            LoginRegisterDialog loginDialog = new LoginRegisterDialog();
            loginDialog.setResultListener(loginCallback);
            loginDialog.show(getFragmentManager(), "dialog_login");

            return;
        }

        // Cleared first so that files gathered on an earlier attempt are not sent again alongside
        // the current ones.
        attachedFiles.clear();
        for (OptionGroup group : optionGroups)
        {
            if (group instanceof FileOptionHandler)
            {
                FileOptionHandler handler = (FileOptionHandler) group;
                attachedFiles.putAll(handler.getFiles());
            }
        }

        // An empty title falls back to the form's name, so a form with its title field hidden
        // still sends a title.
        String title = !titleInput.getText().toString().equals("") ? titleInput.getText().toString() : form.name;

        String content = contentInput.getText().toString();

        // Each group's content is concatenated in group order, followed by a separator and the
        // free text. For example, groups giving "A" and "B" with the text "hi" produce
        // "AB<br><hr>hi".
        StringBuilder contentBuilder = new StringBuilder();
        for (OptionGroup group : optionGroups)
        {
            contentBuilder.append(group.getContent());
        }

        content = contentBuilder.append("<br><hr>").append(content).toString();

        UploadCallback submitCallback = new UploadCallback()
        {
            @Override
            public void onResult(ApiResponse response)
            {
                onSubmitted(response);
            }

            @Override
            public void onResult(String response)
            {

            }
        };

        AskPrice.createAskPrice(title, content, attachedFiles, context, submitCallback);

        // The sending label and the removed listener block a second tap until onSubmitted restores
        // them.
        submitButton.setText(getString(R.string.in_sending));
        submitButton.setOnClickListener(null);
        UiHelper.showView(rootView, R.id.component_loader_container);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.frg_ask_price_create_btn_submit:
            {
                submit();

                break;
            }
        }
    }

    /**
     * Checks the title (unless disabled), then each group's own validate, then the content when it
     * is required, stopping at the first failure. A failing group returns false without a toast
     * from this method.
     */
    private boolean validate()
    {
        String title = titleInput.getText().toString();
        String content = contentInput.getText().toString();

        if (title.equalsIgnoreCase("") && !form.titleDisabled)
        {
            UiHelper.showToast(context, getString(R.string.error_no_title));

            return false;
        }

        for (OptionGroup group : optionGroups)
        {
            if (!group.validate())
            {
                return false;
            }
        }

        if (content.equalsIgnoreCase("") && form.contentRequired)
        {
            UiHelper.showToast(context, getString(R.string.error_no_content));

            return false;
        }

        return true;
    }

    /**
     * These two listener callbacks have no effect on this screen.
     */
    @Override
    public void onValueChanged(int groupId, int value)
    {

    }

    @Override
    public void onCheckedChanged2(int groupId, boolean checked, Object tag)
    {

    }

    /**
     * Remembers the option for the pickers and addFile, opens the chooser and titles it with the
     * option's label. A null option gives an empty label, and selectedOption becomes null.
     */
    @Override
    public void onOptionSelected(Option option)
    {
        selectedOption = option;
        imageChooser.setVisibility(View.VISIBLE);
        String title = String.format("%s : %s","انتخاب فایل برای", option != null ? option.getLabel() : "");
        imageChooserTitle.setText(title);
    }

    @Override
    public void onTextOptionChanged(int groupId, String text, String title)
    {
        // Finds the group owning this id and forwards the text to it; an unknown id is ignored.
        OptionGroup group = findGroupByOption(optionGroups, groupId);
        if (group != null)
        {
            FileOptionHandler optionsGroup =  (FileOptionHandler) group;
            optionsGroup.sendText(groupId, text);
        }
    }
}

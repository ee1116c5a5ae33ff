/*
 * Builds one upload section per option, like the grid variant, but each option holds at most one
 * attachment, because sendResult clears the adapter before adding. Adapters are kept by option id.
 * sendResult, sendText and sendFile reach them without a null check, so getView (which runs
 * buildOptionViews) must come first. The listener is told about the first item only, and
 * getSelectedOption stores only the first path. getContent writes one titled HTML line per
 * attached file, linking under the loaded company's id.
 */
package com.talsatra.app.talsatra.form.option;

import android.content.Context;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.adapter.FileGroupImageAdapter;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.Attachment;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.option.FileOptionHandler;
import com.talsatra.app.talsatra.option.Option;
import com.talsatra.app.talsatra.option.OptionGroup;
import com.talsatra.app.talsatra.option.OptionGroupListener;
import com.talsatra.app.talsatra.option.OptionGroupView;
import com.talsatra.app.talsatra.util.UiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileUploadGroupView extends OptionGroupView implements OptionGroup, FileOptionHandler {

    /**
     * Option id to grid adapter, filled only in buildOptionViews. A duplicate option id keeps only
     * the last adapter.
     */
    private SparseArray<FileGroupImageAdapter> uploadAdapters = new SparseArray<>();

    /**
     * Loaded once. Its id becomes a path segment in every link getContent writes.
     */
    private Company session;

    /**
     * Cleared in onDetachedFromWindow. Only the upload button's click handler checks it for null.
     */
    private OptionGroupListener callback;

    public FileUploadGroupView(Context context, OptionGroupListener callback) {
        super(context);
        session = Company.loadCompany(getContext());
        this.callback = callback;
    }

    /**
     * Returns true once any non-null adapter reports a selected image. validate then rejects the
     * group, even when it is optional.
     */
    private boolean hasActiveUploads() {
        if (uploadAdapters.size() == 0)
            return false;

        for (int i = 0; i < uploadAdapters.size(); i++) {
            if (uploadAdapters.valueAt(i) != null)
                if (uploadAdapters.valueAt(i).hasSelectedImage())
                    return true;
        }
        return false;
    }


    @Override
    protected void onValueChanged(int opId, int qty) {
        // Passes quantity changes from the base view to the listener unchanged.
        callback.onValueChanged(opId, qty);

    }


    @Override
    public void sendResult(int opId, Attachment photo) {
        // Clearing first keeps each option at a single attachment. A second pick replaces the
        // first.
        uploadAdapters.get(opId).clearItems();
        uploadAdapters.get(opId).addImage(photo);
    }

    @Override
    public void sendText(int opId, String text) {
        // The text is the id of the item to remove. The listener is always told the option is
        // unchecked, whether or not items remain. The text input is hidden only when the list ends
        // up empty.
        uploadAdapters.get(opId).removeItemById(text);
        callback.onCheckedChanged2(opId,false,false);
        if (uploadAdapters.get(opId).getItems().size() == 0)
            hideTextInput(opId);
    }

    @Override
    public void sendFile(int opId,String filename,int qty, String data) {
        // Updates the named item with qty and data. If any item remains, only the first is
        // reported to the listener, which matches the one-item rule sendResult keeps.
        uploadAdapters.get(opId).updateItem(filename,qty,data);

        if (uploadAdapters.get(opId).getItems().size() > 0) {
            onOptionChanged(opId);
            callback.onCheckedChanged2(opId,true, uploadAdapters.get(opId).getItems().get(0));
        } else
            hideTextInput(opId);
    }

    @Override
    public void addOption(Option op) {
        // Must happen before getView. Later options have no adapter for the send methods to find.
        options.add(op);
    }


    @Override
    public boolean validate() {
        // Order of checks: an empty group passes, a pending selection fails, an optional group
        // passes, and a required group needs any option with at least one item.
        if (options.size() < 1)
            return true;

        if (hasActiveUploads()) {
            UiHelper.showToast(getContext(), "در حال اپلود فایل");
            return false;
        }

        if (!required) {
            return true;
        }

        for (Option op : options) {
            if (uploadAdapters.get(op.getId()) != null) {
                if (uploadAdapters.get(op.getId()).getItems().size() > 0)
                    return true;
            }
        }

        // The phrase is added only when there is more than one option.
        String name = options.size() > 1 ? "یکی از موارد" : "";

        UiHelper.showToast(getContext(), String.format("پر کردن %s %s الزامی است.", name, groupName));
        return false;
    }


    /**
     * Runs on each getView. Running it again replaces the adapters in the map, so the grids built
     * earlier stop getting updates.
     */
    public void buildOptionViews() {
        for (final Option option : options) {
            TextView headerLabel = new PersianTextView(getContext());
            String headerContent = String.format("%s",
                    option.getLabel());
            UiHelper.setHtmlText(headerLabel, headerContent, getContext());
            // Context.getColor needs API 23 or later. Below that the Resources variant is used.
            headerLabel.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getContext().getColor(R.color.gray_text) : getContext().getResources().getColor(R.color.gray_text));
            headerLabel.setTextSize(15);
            headerLabel.setPadding(3, 3, 3, 3);

            addOptionView(headerLabel);

            LinearLayout optionLayout = new LinearLayout(getContext());
            optionLayout.setOrientation(LinearLayout.VERTICAL);

            addOptionView(optionLayout);

            RelativeLayout selectFileBtn = new RelativeLayout(getContext());
            // The button carries the option id, so it can be found by that id.
            selectFileBtn.setId(option.getId());
            selectFileBtn.setPadding(7, 7, 7, 7);
            selectFileBtn.setBackgroundResource(R.drawable.file_option_background);

            final TextView label = new PersianTextView(getContext());
            label.setTextSize(13);
            label.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getContext().getColor(R.color.white) : getContext().getResources().getColor(R.color.white));
            label.setPadding(7, 7, 7, 7);
            label.setText(headerContent);
            selectFileBtn.addView(label);

            // The cast depends on addView having run first. Before that the label has no params.
            RelativeLayout.LayoutParams labelParam = (RelativeLayout.LayoutParams) label.getLayoutParams();
            labelParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            label.setLayoutParams(labelParam);

            optionLayout.addView(selectFileBtn);

            // Likewise, the button must already be in the LinearLayout for these to be
            // LinearLayout params.
            LinearLayout.LayoutParams selectFileBtnParam = (LinearLayout.LayoutParams) selectFileBtn.getLayoutParams();
            selectFileBtnParam.leftMargin = margin;
            selectFileBtnParam.bottomMargin = margin;
            selectFileBtnParam.topMargin = margin;
            selectFileBtnParam.rightMargin = margin;
            selectFileBtn.setLayoutParams(selectFileBtnParam);

            ImageView selectFileBtnIcon = new ImageView(getContext());
            selectFileBtnIcon.setImageResource(R.drawable.ic_upload_white);
            selectFileBtnIcon.setPadding(7, 7, 7, 7);
            selectFileBtn.addView(selectFileBtnIcon);

            RelativeLayout.LayoutParams linkIconParam = (RelativeLayout.LayoutParams) selectFileBtnIcon.getLayoutParams();
            linkIconParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            linkIconParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            selectFileBtnIcon.setLayoutParams(linkIconParam);


            // Passes the tapped option to the listener, if one is still attached.
            selectFileBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null)
                        callback.onOptionSelected(option);
                }
            });

            final RecyclerView imageListLayout = new RecyclerView(getContext());
            imageListLayout.setHasFixedSize(false);
            imageListLayout.setNestedScrollingEnabled(false);
            // Two columns, centred by the padding set below.
            imageListLayout.setLayoutManager(new GridLayoutManager(getContext(), 2));

            // An empty adapter bound to this option's id. Image changes are passed to the listener
            // as text-option changes.
            FileGroupImageAdapter adapter = new FileGroupImageAdapter(option.getId(), getContext(), new ArrayList<Attachment>(), new FileGroupImageAdapter.OnImageActionListener() {
                @Override
                public void onImageChanged(int groupId, String key, String path) {
                    callback.onTextOptionChanged(groupId, key, path);
                }
            });

            // The later id lookups depend on this entry.
            uploadAdapters.put(option.getId(), adapter);
            imageListLayout.setAdapter(adapter);

            // Runs UiHelper's layout animation on the grid once the adapter is set.
            UiHelper.runLayoutAnimation(imageListLayout);

            // Posted because the list is not yet added or measured at this point, so its width
            // would read 0. The left padding is width/2 minus width/6 in integer steps. For a
            // width of 900 that gives 450 - 150 = 300.
            imageListLayout.post(new Runnable() {
                @Override
                public void run() {

                    imageListLayout.setPadding(imageListLayout.getWidth() / 2 - imageListLayout.getWidth() / 2 / 3,
                            7, 7, 7);
                }
            });

            // Full width, so the posted padding is worked out from the parent's width.
            optionLayout.addView(imageListLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The text input goes below the grid. The send methods hide it by option id.
            if (option.hasTextInput())
                addTextInput(optionLayout, option.getId());
        }
    }


    @Override
    public String getContent() {
        // Writes one "title - label : link<br>" line per attached file, always with the title.
        // With company id 12 and file a.jpg, the link points to /upload/12/product_special/a.jpg.
        StringBuilder result = new StringBuilder();

        for (Option option : options) {
            if (uploadAdapters.get(option.getId()) != null) {
                List<Attachment> photos = uploadAdapters.get(option.getId()).getItems();
                if (photos != null) {
                    if (photos.size() > 0) {
                        for (Attachment photo : photos) {
                            String link = String.format("<a href=\"/upload/%s/product_special/%s\" target=\"_blank\">کلیک کنید</a>", String.valueOf(session.id), photo.getFileLabel());
                            result.append(option.getTitle());
                            result.append(" - ");
                            result.append(option.getLabel());
                            result.append(" : ");
                            result.append(link);
                            result.append("<br>");
                        }
                    }
                }

            }

        }

        return result.toString();
    }

    @Override
    public HashMap<String, File> getFiles() {
        // Keyed by file label, so equal labels in different options keep only the last file.
        HashMap<String, File> files = new HashMap<>();
        for (Option option : options) {
            if (uploadAdapters.get(option.getId()) != null) {
                List<Attachment> photos = uploadAdapters.get(option.getId()).getItems();
                if (photos != null) {
                    if (photos.size() > 0) {
                        for (Attachment photo : photos) {
                            files.put(photo.getFileLabel(), photo.getFile());
                        }
                    }
                }

            }

        }
        return files;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    @Override
    public List<Option> getOption() {
        return options;
    }

    @Override
    public List<Option> getSelectedOption() {
        // Keeps options with at least one path and sets each one's value to the first path only,
        // on the shared Option object.
        List<Option> items = new ArrayList<>();
        for (Option op : options) {
            if (uploadAdapters.get(op.getId()) != null) {
                List<String> paths = uploadAdapters.get(op.getId()).getPaths();

                if (paths.size() > 0) {
                    op.setValue(paths.get(0));
                    items.add(op);
                }
            }
        }
        return items;
    }

    @Override
    public View getView() {
        // Views are built fresh on every call.
        buildOptionViews();
        return view;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the listener when the view leaves the window.
        callback = null;
    }

    @Override
    public void setGroupInfo(Option group) {
        super.setGroupInfo(group);
    }


}

/*
 * Collects an order's title, count, width, height and description for one step of the banner flow
 * and hands each value to the parent fragment through BannerDetailsListener. onAttach takes the
 * parent as listener, onCreate reads the heading text and the sizeEditable flag from the
 * arguments, and onViewCreated binds the fields. Title, count and description are pushed on each
 * edit, while width and height reach the parent only through save(). onResume pulls the parent's
 * current GallerySize to prefill, enable or lock the size fields, and validate() stops the step
 * with a toast for the first missing value.
 */
package com.talsatra.app.talsatra.banner.options;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.GallerySize;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.banner.PageStep;

public class BannerDetailsFragment extends BaseFragment implements PageStep {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Heading text from the "param1" argument, shown in countTitleTxt by bindViews.
     */
    private String title;
    /**
     * Read from the "param2" argument; it stays false when the fragment has no arguments.
     */
    private boolean sizeEditable;

    /**
     * The parent fragment, set in onAttach and cleared in onDetach; every use checks it for null,
     * so edits that arrive after detach are dropped.
     */
    private BannerDetailsListener listener;

    private PersianText titleText;
    private PersianText countText;
    private PersianText widthText;
    private PersianText heightText;
    private PersianText descriptionText;

    /**
     * Needs rootView from onCreateView, so it runs from onViewCreated; title has already been read
     * by onCreate by then.
     */
    private void bindViews() {
        titleText = (PersianText) rootView.findViewById(R.id.orderTitleExt);
        countText = (PersianText) rootView.findViewById(R.id.orderCountExt);
        widthText = (PersianText) rootView.findViewById(R.id.orderWidthExt);
        heightText = (PersianText) rootView.findViewById(R.id.orderHeightExt);
        descriptionText = (PersianText) rootView.findViewById(R.id.orderDescriptionExt);

        PersianTextView titleTxt = (PersianTextView) rootView.findViewById(R.id.countTitleTxt);
        titleTxt.setText(title);

        addTextWatchers();
    }

    /**
     * Only title, count and description get watchers; width and height have none, so the parent
     * sees those two only when save() runs.
     */
    private void addTextWatchers() {
        titleText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null)
                    listener.setTitle(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        countText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    // Each keystroke re-parses the whole field, so typing 1 and then 2 sends the
                    // count 1 and then 12.
                    listener.setCount(JsonUtils.parseIntOrZero(s.toString()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null)
                    listener.setDescription(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public BannerDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BannerDetailsFragment.
     */
    public static BannerDetailsFragment newInstance(String param1, boolean param2) {
        BannerDetailsFragment fragment = new BannerDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putBoolean(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rereads every field and sends all values in one pass, rather than relying on what the
     * watchers already sent; nothing happens without a listener.
     */
    @Override
    public void save() {
        if (listener != null) {
            listener.setTitle(titleText.getText().toString());
            listener.setCount(JsonUtils.parseIntOrZero(countText.getText().toString()));
            listener.setWidth(JsonUtils.parseDoubleOrZero(widthText.getText().toString()));
            listener.setHeight(JsonUtils.parseDoubleOrZero(heightText.getText().toString()));

            // An empty description is not sent here, although the description watcher still
            // reports each edit, including one that clears the field.
            if (descriptionText.getText() != null && !descriptionText.getText().toString().equals("")) {
                listener.setDescription(descriptionText.getText().toString());
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * Runs on each resume, so the size fields follow whatever size the parent holds at that
     * moment; with no listener or no size nothing changes.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (listener != null) {
            GallerySize size = listener.getSize();

            if (size != null) {
                // For an original size the stored width and height are written as doubles, so a
                // width of 120 shows as "120.0".
                if (size.original) {

                    double width = size.width;
                    double height = size.height;

                    widthText.setText(String.valueOf(width));
                    heightText.setText(String.valueOf(height));


                } else {
                    heightText.setEnabled(true);
                    widthText.setEnabled(true);
                }

                if (!sizeEditable) {
                    heightText.setEnabled(true);
                    widthText.setEnabled(true);
                }

                // This check runs last, so a visible size leaves both fields disabled whatever the
                // earlier branches enabled.
                if (size.visible) {
                    heightText.setEnabled(false);
                    widthText.setEnabled(false);
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_frg_banner_details, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching throws unless getParentFragment() implements BannerDetailsListener.
        if (getParentFragment() instanceof BannerDetailsListener) {
            listener = (BannerDetailsListener) getParentFragment();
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
        // Arguments are the ones newInstance wrote; onCreate runs before onViewCreated, so title
        // is ready when bindViews shows it.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_PARAM1);
            sizeEditable = getArguments().getBoolean(ARG_PARAM2);
        }
    }

    /**
     * Returns false on the first failing check, in the order title, count, height, width; a null
     * text returns false with no toast, and every other failure shows a toast.
     */
    @Override
    public boolean validate() {

        if (titleText.getText() == null || countText.getText() == null) return false;
        if (heightText.getText() == null || widthText.getText() == null) return false;


        if (titleText.getText() != null) {
            if (titleText.getText().toString().equals("")) {
                UiHelper.showToast(getContext(), "عنوان سفارش الزامیست");
                return false;
            }
        }


        // Counts below 1 fail, so 0 and negative numbers are rejected.
        if (JsonUtils.parseIntOrZero(countText.getText().toString()) < 1) {
            UiHelper.showToast(getContext(), "تعداد سفارش الزامیست");
            return false;
        }


        // Math.ceil lets any positive size pass: a height parsed as 0.4 rounds up to 1 and passes,
        // while 0 or -0.5 rounds to 0 or -0 and fails.
        if (Math.ceil(JsonUtils.parseDoubleOrZero(heightText.getText().toString())) < 1) {
            UiHelper.showToast(getContext(), "ابعاد سفارش اجباریست");
            return false;
        }


        if (Math.ceil(JsonUtils.parseDoubleOrZero(widthText.getText().toString())) < 1) {
            UiHelper.showToast(getContext(), "ابعاد سفارش اجباریست");
            return false;
        }


        return true;
    }

    /**
     * Implemented by the parent fragment; getSize supplies the size used by onResume, and the
     * setters receive the edited values.
     */
    public interface BannerDetailsListener {

        void setWidth(double width);

        void setHeight(double height);

        void setTitle(String title);

        void setDescription(String description);

        void setCount(int count);

        GallerySize getSize();
    }
}

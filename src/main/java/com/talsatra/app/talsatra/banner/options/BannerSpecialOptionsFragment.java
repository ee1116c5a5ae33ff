/*
 * Provides a PageStep page of the banner order form where the user picks a direction and edits the
 * option groups stored under "key_banner_punch", "key_banner_white" and "key_banner_lifa". The
 * parent fragment, reached as SpecialOptionsListener, owns all the state: this fragment reads
 * option items and selections from it and writes each change straight back. initViews, run from
 * onViewCreated, finds the views, builds the three grid adapters and then binds the click
 * handlers. onResume shows the cards for the groups the parent has and fills their adapters. The
 * white and lifa groups cannot both be on, and turning a group off writes a cleared value for each
 * of its options.
 */
package com.talsatra.app.talsatra.banner.options;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianCheckbox;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ProductOption2;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.banner.PageStep;
import com.talsatra.app.talsatra.ui.adapter.CheckBoxAdapter;
import com.talsatra.app.talsatra.ui.adapter.TextFieldAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class BannerSpecialOptionsFragment extends BaseFragment implements PageStep {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set in onAttach from getParentFragment() and set to null in onDetach.
     */
    private SpecialOptionsListener listener;

    /**
     * lifa options are shown as checkboxes, while white and punch options are shown as text
     * fields. All three lists are refilled in onResume.
     */
    private CheckBoxAdapter lifaAdapter;
    private TextFieldAdapter whiteAdapter;
    private TextFieldAdapter punchAdapter;

    /**
     * The two texts act as a two-way toggle; the chosen one gets the selected background and the
     * other gets the gray border.
     */
    private PersianTextView horizontalText;
    private PersianTextView verticalText;
    private PersianCheckbox punchCheckbox;

    private LinearLayout punchHolder;
    private RadioButton morePunchRadio;
    private LinearLayout morePunchHolder;
    private RadioButton punchFourRadio;
    private LinearLayout punchFourHolder;
    private CheckBox whiteCheckbox;
    private LinearLayout whiteHolder;
    private CheckBox lifaCheckbox;
    private LinearLayout lifaHolder;
    private LinearLayout punchOptionHolder;
    private LinearLayout punchBoxHolder;
    private LinearLayout lifaBoxHolder;
    private LinearLayout whiteBoxHolder;

    /**
     * These cards are made visible only in onResume, and only for groups the parent reports
     * through hasOption.
     */
    private View lifaCard;
    private View whiteCard;
    private View punchCard;

    public BannerSpecialOptionsFragment() {
        // Required empty public constructor
    }

    private void bindListeners() {
        horizontalText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Horizontal sends direction 1 and vertical sends 2; tapping the already-selected
                // side sends the same value again.
                if (listener != null)
                    listener.setDirection(1);
                horizontalText.setBackground(ContextCompat.getDrawable(context, R.drawable.direction_type_selected_background));
                verticalText.setBackground(ContextCompat.getDrawable(context, R.drawable.background_border_gray));
            }
        });

        verticalText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.setDirection(2);
                horizontalText.setBackground(ContextCompat.getDrawable(context, R.drawable.background_border_gray));
                verticalText.setBackground(ContextCompat.getDrawable(context, R.drawable.direction_type_selected_background));
            }
        });

        punchHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping anywhere on the row flips the checkbox, and the new checked state drives
                // whether the punch choices are shown.
                punchCheckbox.setChecked(!punchCheckbox.isChecked());
                punchOptionHolder.setVisibility(punchCheckbox.isChecked() ? View.VISIBLE : View.GONE);

                // Turning punch off clears both radios and writes "0" for every punch option.
                // Unchecking punchFourRadio here also fires its change listener, so the parent is
                // told four-punch is disabled.
                if (!punchCheckbox.isChecked()) {
                    morePunchRadio.setChecked(false);
                    punchFourRadio.setChecked(false);
                    punchBoxHolder.setVisibility(View.GONE);

                    List<ProductOption2> items = listener.getOptionItems("key_banner_punch");
                    for (int i = 0; i < items.size(); i++) {
                        listener.setPunchValue(items.get(i).optionId, "0");
                    }
                    punchAdapter.notifyDataSetChanged();
                }
            }
        });

        // This fires on every change, including the setChecked calls made by the other handlers,
        // so the parent always learns the radio's latest state.
        punchFourRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                listener.setPunchFourEnabled(isChecked);
            }
        });

        morePunchHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing per-option punches shows the text fields but writes no values, so
                // values set earlier, such as "1" from the four-punch choice, are left in the
                // parent.
                morePunchRadio.setChecked(true);
                punchFourRadio.setChecked(false);
                punchAdapter.notifyDataSetChanged();
                punchBoxHolder.setVisibility(View.VISIBLE);
            }
        });

        punchFourHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The four-punch choice writes "1" for every punch option; with four options, each
                // gets "1". The per-option fields are then hidden.
                if (listener != null) {
                    List<ProductOption2> items = listener.getOptionItems("key_banner_punch");
                    for (int i = 0; i < items.size(); i++) {
                        listener.setPunchValue(items.get(i).optionId, "1");
                    }
                    punchAdapter.notifyDataSetChanged();
                }
                punchFourRadio.setChecked(true);
                morePunchRadio.setChecked(false);
                punchBoxHolder.setVisibility(View.GONE);
            }
        });

        whiteHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // White cannot be turned on while lifa is checked; the tap only shows a toast and
                // changes nothing.
                if (lifaCheckbox.isChecked()) {
                    UiHelper.showToast(context, "\u0627\u0645\u06a9\u0627\u0646 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0647\u0645\u0632\u0645\u0627\u0646 \u0633\u0641\u06cc\u062f\u06cc \u0648 \u0644\u06cc\u0641\u0647 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f.");
                } else {
                    whiteCheckbox.setChecked(!whiteCheckbox.isChecked());
                    whiteBoxHolder.setVisibility(whiteCheckbox.isChecked() ? View.VISIBLE : View.GONE);
                    if (!whiteCheckbox.isChecked()) {

                        // Turning white off resets each white option to "0" in the parent before
                        // the list is redrawn.
                        List<ProductOption2> items = listener.getOptionItems("key_banner_white");
                        for (int i = 0; i < items.size(); i++) {
                            listener.setWhiteValue(items.get(i).optionId, "0");
                        }
                        whiteAdapter.notifyDataSetChanged();
                    }
                }
            }
        });


        lifaHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This mirrors the white rule, so lifa is blocked while white is checked.
                if (whiteCheckbox.isChecked()) {
                    UiHelper.showToast(context, "\u0627\u0645\u06a9\u0627\u0646 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0647\u0645\u0632\u0645\u0627\u0646 \u0633\u0641\u06cc\u062f\u06cc \u0648 \u0644\u06cc\u0641\u0647 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f.");
                } else {
                    lifaCheckbox.setChecked(!lifaCheckbox.isChecked());
                    lifaBoxHolder.setVisibility(lifaCheckbox.isChecked() ? View.VISIBLE : View.GONE);
                    if (!lifaCheckbox.isChecked()) {
                        List<ProductOption2> items = listener.getOptionItems("key_banner_lifa");
                        for (int i = 0; i < items.size(); i++) {
                            // Turning lifa off marks each lifa option false in the parent.
                            listener.setLifaValue(items.get(i).optionId, false);
                        }
                        lifaAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void initViews() {
        ViewGroup mainHolder = rootView.findViewById(R.id.mainLayout);
        // mainLayout must carry a LayoutTransition, as getLayoutTransition returns null otherwise.
        // Enabling CHANGING animates sibling moves over 200 ms when holders appear or disappear.
        LayoutTransition transition = mainHolder.getLayoutTransition();
        transition.setDuration(200);
        transition.enableTransitionType(LayoutTransition.CHANGING);

        horizontalText = rootView.findViewById(R.id.directionHorizontalTxt);
        verticalText = rootView.findViewById(R.id.directionVerticalTxt);
        punchCheckbox = rootView.findViewById(R.id.punchChx);
        punchHolder = rootView.findViewById(R.id.punchHolder);
        morePunchRadio = rootView.findViewById(R.id.morePunchRadio);
        morePunchHolder = rootView.findViewById(R.id.morePunchHolder);
        punchFourRadio = rootView.findViewById(R.id.punchFourRadio);
        punchFourHolder = rootView.findViewById(R.id.punchFourHolder);
        whiteCheckbox = rootView.findViewById(R.id.whiteChx);
        whiteHolder = rootView.findViewById(R.id.whiteHolder);
        lifaCheckbox = rootView.findViewById(R.id.lifaChx);
        lifaHolder = rootView.findViewById(R.id.lifaHolder);

        punchOptionHolder = rootView.findViewById(R.id.punchOptionHolder);
        punchBoxHolder = rootView.findViewById(R.id.punchBoxHolder);
        lifaBoxHolder = rootView.findViewById(R.id.lifaBoxHolder);
        whiteBoxHolder = rootView.findViewById(R.id.whiteBoxHolder);

        lifaCard = rootView.findViewById(R.id.lifaCard);
        whiteCard = rootView.findViewById(R.id.whiteCard);
        punchCard = rootView.findViewById(R.id.punchCard);

        // The four-punch row appears only when the parent has at least four punch options; with
        // three it stays hidden. The listener is set in onAttach, which runs before this.
        if (listener.getOptionItems("key_banner_punch").size() < 4)
            punchFourHolder.setVisibility(View.GONE);
        else
            punchFourHolder.setVisibility(View.VISIBLE);

        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.punchRecyclerview);
        // All three adapters start empty and are filled in onResume. Every edit is written straight
        // to the listener under its option id.
        punchAdapter = new TextFieldAdapter(getContext(), new ArrayList<>(), new TextFieldAdapter.OnTextChangeListener() {
            @Override
            public void onTextChanged2(int optionId, String value) {
                if (listener != null)
                    listener.setPunchValue(optionId, value);
            }
        });
        rv.setAdapter(punchAdapter);
        // Each list is a two-column grid with nested scrolling off, so it scrolls with the page
        // rather than on its own.
        rv.setLayoutManager(new GridLayoutManager(getContext(), 2));
        rv.setNestedScrollingEnabled(false);
        rv.setHasFixedSize(false);

        rv = (RecyclerView) rootView.findViewById(R.id.whiteRecyclerview);
        whiteAdapter = new TextFieldAdapter(getContext(), new ArrayList<>(), new TextFieldAdapter.OnTextChangeListener() {
            @Override
            public void onTextChanged2(int optionId, String value) {
                if (listener != null)
                    listener.setWhiteValue(optionId, value);
            }
        });
        rv.setAdapter(whiteAdapter);
        rv.setNestedScrollingEnabled(false);
        rv.setHasFixedSize(false);
        rv.setLayoutManager(new GridLayoutManager(getContext(), 2));

        rv = (RecyclerView) rootView.findViewById(R.id.lifaRecyclerview);
        lifaAdapter = new CheckBoxAdapter(new ArrayList<>(), getContext(), new CheckBoxAdapter.OnCheckChangeListener() {
            @Override
            public void onCheckChanged(int optionId, boolean isChecked) {
                if (listener != null)
                    listener.setLifaValue(optionId, isChecked);
            }
        });
        rv.setAdapter(lifaAdapter);
        rv.setNestedScrollingEnabled(false);
        rv.setHasFixedSize(false);
        rv.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // Listeners are bound last because their handlers use every field set above.
        bindListeners();
    }

    @Override
    public void save() {

    }

    @Override
    public boolean validate() {
        // This step always passes, so it never stops the form from moving on; save does nothing
        // because every edit has already been written to the parent.
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cards are only ever made visible here, never hidden. Each run of onResume reloads the
        // adapters with the listener's current selections.
        if (listener != null) {
            // A card is filled only when the parent has its group; a group the parent lacks keeps
            // its card as the layout left it and its adapter empty.
            if (listener.hasOption("key_banner_lifa")) {
                lifaCard.setVisibility(View.VISIBLE);
                lifaAdapter.updateItems(listener.getOptionItems("key_banner_lifa"), listener.getLifaSelections());
            }
            if (listener.hasOption("key_banner_white")) {
                whiteCard.setVisibility(View.VISIBLE);
                whiteAdapter.updateItems(listener.getOptionItems("key_banner_white"), listener.getWhiteSelections());
            }

            if (listener.hasOption("key_banner_punch")) {
                punchCard.setVisibility(View.VISIBLE);
                punchAdapter.updateItems(listener.getOptionItems("key_banner_punch"), listener.getPunchSelections());
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_frg_banner_special_options, container, false);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The object from getParentFragment() must implement SpecialOptionsListener, or attaching
        // throws.
        if (getParentFragment() instanceof SpecialOptionsListener) {
            listener = (SpecialOptionsListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Implemented by the parent fragment, which holds the option lists per key and the current
     * selections per option id. The three setters for punch, white and lifa are how every edit on
     * this page reaches that state.
     */
    public interface SpecialOptionsListener {

        void setDirection(int direction);

        void setLifaValue(int optionId, boolean isSelected);

        void setPunchFourEnabled(boolean isEnabled);

        void setPunchValue(int optionId, String value);

        void setWhiteValue(int optionId, String value);

        List<ProductOption2> getOptionItems(String optionKey);

        boolean hasOption(String key);

        SparseIntArray getPunchSelections();

        SparseBooleanArray getLifaSelections();

        SparseIntArray getWhiteSelections();
    }
}

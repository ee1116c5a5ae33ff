/*
 * Shows an order's price breakdown and a two-column grid of order detail items, both taken from a
 * parent fragment that implements PaymentListener. onAttach takes that parent as the listener,
 * onViewCreated wires the views through initViews, and each onResume binds the PriceSummary at
 * once and fills the grid 300 ms later, while onPause empties the grid again. The four
 * service-option prices (white, punch, lifa and other) are summed into one option total, and
 * tapping its title toggles a panel that lists only the nonzero parts. onDetach clears the
 * listener, and the click handler and onResume check it for null before use.
 */
package com.talsatra.app.talsatra.banner.options;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.KeyValue;
import com.talsatra.app.talsatra.model.PriceSummary;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.ui.adapter.OrderDetailsAdapter;

import java.util.ArrayList;
import java.util.List;

public class PaymentFragment extends BaseFragment {


    private PersianTextView printPriceText, uselessPriceText;
    private PersianTextView optionPriceText, totalPriceText;
    private PersianTextView depositTitleText, depositPriceText;
    private PersianTextView optionPriceTitleText;
    private PersianTextView whiteTotalPrice, punchTotalPrice, lifaTotalPrice, otherPrice;
    /**
     * Created in initViews with an empty list; onResume's delayed task fills it and onPause
     * empties it.
     */
    private OrderDetailsAdapter orderAdapter;
    private NestedScrollView scrollView;
    private CardView optionCard;
    /**
     * Collapsible panel of per-option price rows; bindPrices hides it and a tap on the option
     * title toggles it.
     */
    private LinearLayout extraOptionHolder;
    private LinearLayout whiteHolder, punchHolder, lifaHolder, otherOptionsHolder;

    /**
     * The parent fragment, set in onAttach and cleared in onDetach; it supplies both the grid
     * items and the PriceSummary.
     */
    private PaymentListener listener;

    public PaymentFragment() {
        // Required empty public constructor
    }

    /**
     * Reads views from rootView, which onCreateView sets, so it runs from onViewCreated after
     * inflation.
     */
    private void initViews() {
        ViewGroup paymentHolder = (ViewGroup) rootView.findViewById(R.id.paymentHolder);
        // getLayoutTransition returns null unless the layout turns on animateLayoutChanges, so
        // paymentHolder must have it set or the next line throws.
        LayoutTransition layoutTransition = paymentHolder.getLayoutTransition();
        layoutTransition.setDuration(200);
        // CHANGING is off by default in LayoutTransition; turning it on animates size changes
        // inside paymentHolder as rows appear or vanish, over 200 ms.
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);

        scrollView = (NestedScrollView) rootView.findViewById(R.id.nestedScroll);
        printPriceText = (PersianTextView) rootView.findViewById(R.id.printPriceTxt);
        uselessPriceText = (PersianTextView) rootView.findViewById(R.id.uselessPriceTxt);
        optionPriceText = (PersianTextView) rootView.findViewById(R.id.optionPriceTxt);
        totalPriceText = (PersianTextView) rootView.findViewById(R.id.totalPriceTxt);
        depositTitleText = (PersianTextView) rootView.findViewById(R.id.depositAmountTitleTxt);
        depositPriceText = (PersianTextView) rootView.findViewById(R.id.depositAmountPriceTxt);

        RecyclerView detailRecycler = (RecyclerView) rootView.findViewById(R.id.orderDetailsRecyclerview);
        optionCard = (CardView) rootView.findViewById(R.id.optionHolder);
        extraOptionHolder = (LinearLayout) rootView.findViewById(R.id.extraOptionHolder);
        optionPriceTitleText = (PersianTextView) rootView.findViewById(R.id.optionPriceTotalTitleTxt);

        whiteHolder = (LinearLayout) rootView.findViewById(R.id.whiteHolder);
        punchHolder = (LinearLayout) rootView.findViewById(R.id.punchHolder);
        lifaHolder = (LinearLayout) rootView.findViewById(R.id.lifaHolder);
        extraOptionHolder = (LinearLayout) rootView.findViewById(R.id.extraOptionHolder);
        otherOptionsHolder = (LinearLayout) rootView.findViewById(R.id.otherOptionsHolder);

        whiteTotalPrice = (PersianTextView) rootView.findViewById(R.id.whiteTotalPrice);
        punchTotalPrice = (PersianTextView) rootView.findViewById(R.id.punchTotalPrice);
        lifaTotalPrice = (PersianTextView) rootView.findViewById(R.id.lifaTotalPrice);
        otherPrice = (PersianTextView) rootView.findViewById(R.id.otherPrice);


        detailRecycler.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // The grid starts empty; items arrive only from onResume.
        detailRecycler.setAdapter(orderAdapter = new OrderDetailsAdapter(getContext(), new ArrayList<>()));
        detailRecycler.setHasFixedSize(false);
        // With nested scrolling off, the grid does not scroll on its own inside the
        // NestedScrollView.
        detailRecycler.setNestedScrollingEnabled(false);
        optionPriceTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The toggle works only when the summed option price is above zero; a null
                    // PriceSummary sums to 0, so the tap then does nothing.
                    if (calculateOptionTotal(listener.getPriceInfo()) > 0) {
                        // Flips the panel, then shows each row only if its own price is above
                        // zero; for example white 5000 and punch 0 show the white row and hide the
                        // punch row.
                        extraOptionHolder.setVisibility(extraOptionHolder.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        whiteHolder.setVisibility(listener.getPriceInfo().whiteTotalPrice > 0 ? View.VISIBLE : View.GONE);
                        punchHolder.setVisibility(listener.getPriceInfo().punchTotalPrice > 0 ? View.VISIBLE : View.GONE);
                        lifaHolder.setVisibility(listener.getPriceInfo().lifaTotalPrice > 0 ? View.VISIBLE : View.GONE);
                        otherOptionsHolder.setVisibility(listener.getPriceInfo().orderOptionPrice > 0 ? View.VISIBLE : View.GONE);

                    }
                }
            }
        });
    }

    /**
     * Adds the four option prices and counts a null summary as 0; for lifa 1000, other 0, punch
     * 2000 and white 500 it returns 3500.
     */
    private double calculateOptionTotal(PriceSummary price) {
        if (price == null)
            return 0;
        return price.lifaTotalPrice + price.orderOptionPrice + price.punchTotalPrice + price.whiteTotalPrice;
    }

    /**
     * Needs a non-null summary, which onResume checks first. It fills each price label, resets the
     * option panel to hidden, and shows the deposit row only when hasDeposit is set.
     */
    private void bindPrices(PriceSummary price) {
        printPriceText.setText(UiHelper.formatPrice(getContext(), price.printPrice, true));
        uselessPriceText.setText(UiHelper.formatPrice(getContext(), price.uselessPrice, true));
        double optionPrice = calculateOptionTotal(price);
        // Picks one of two titles by whether the option total is above zero, the same test the
        // click handler uses.
        optionPriceTitleText.setText(optionPrice > 0 ? "+ هزینه خدمات:" : "هزینه خدمات");

        optionPriceText.setText(UiHelper.formatPrice(getContext(), optionPrice, true));
        // The total label shows pureAmount as given, not a sum worked out here.
        totalPriceText.setText(UiHelper.formatPrice(getContext(), price.pureAmount, true));
        // Collapsed on each bind, so every resume starts with the panel closed.
        extraOptionHolder.setVisibility(View.GONE);

        // paymentAmount is shown only with a deposit; otherwise both deposit views are taken out
        // of the layout with GONE.
        if (price.hasDeposit) {
            depositTitleText.setVisibility(View.VISIBLE);
            depositPriceText.setVisibility(View.VISIBLE);
            depositPriceText.setText(UiHelper.formatPrice(getContext(), price.paymentAmount, true));
        } else {
            depositTitleText.setVisibility(View.GONE);
            depositPriceText.setVisibility(View.GONE);
        }

        whiteTotalPrice.setText(UiHelper.formatPrice(getContext(), price.whiteTotalPrice, true));
        punchTotalPrice.setText(UiHelper.formatPrice(getContext(), price.punchTotalPrice, true));
        lifaTotalPrice.setText(UiHelper.formatPrice(getContext(), price.lifaTotalPrice, true));
        otherPrice.setText(UiHelper.formatPrice(getContext(), price.orderOptionPrice, true));

    }

    /**
     * Implemented by the parent fragment: getItems feeds the grid and getPriceInfo feeds the
     * labels, and this class checks getPriceInfo's result for null before binding.
     */
    public interface PaymentListener {
        List<KeyValue> getItems();
        PriceSummary getPriceInfo();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a delayed item load or a tap after detaching does nothing.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Empties the item grid so stale rows are not shown the next time onResume() fills it.
        orderAdapter.setOptions(new ArrayList<>());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            if (!isAdded())
                return;
            // Items load 300 ms later on the current thread's Looper. The listener and adapter are
            // checked again inside, because onDetach() may have cleared the listener before the
            // delay ends.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (orderAdapter != null) {
                        if (listener != null)
                            orderAdapter.setOptions(listener.getItems());
                    }
                }
            }, 300);
            // Prices bind right away, while the items show only after the delay.
            PriceSummary priceSummary = listener.getPriceInfo();
            if (priceSummary != null)
                bindPrices(priceSummary);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the shared rootView field that initViews reads.
        rootView = inflater.inflate(R.layout.fragment_frg_banner_payment, container, false);

        return rootView;
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // The host from getParentFragment() must implement PaymentListener, or attaching throws.
        if (getParentFragment() instanceof PaymentListener) {
            listener = (PaymentListener) getParentFragment();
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }
}

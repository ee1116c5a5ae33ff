/*
 * Hosts a right-to-left tab pager with custom tab views and a sliding indicator view one tab wide,
 * whose pages report order selections through OrderListListener. Those selections go to the parent
 * fragment, which must implement OrderPageListener; it is captured in onAttach and dropped in
 * onDetach. Page scrolling moves the indicator and tells the parent which page is showing so it
 * can animate its submit button. Page selection highlights the tab and sets the toolbar title.
 */
package com.talsatra.app.talsatra.c.c.orders;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.adapter.SendOrderTabsAdapter;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.tabs.TabLayout;

public class SendOrdersTabsFragment extends BaseFragment implements OrderListFragment.OrderListListener {

    /**
     * Parent fragment, set in onAttach and cleared in onDetach; every use checks it for null
     * because pager and layout callbacks can still run after detach.
     */
    private OrderPageListener listener;
    private RtlViewPager pager;
    private TabLayout tabLayout;
    private View indicator;
    /**
     * Width of one tab in pixels; it is 0 until the posted runnable sets it, so scroll events
     * before layout keep the indicator at margin 0.
     */
    private int indicatorWidth;
    /**
     * Page from the "page" argument, later overwritten by selectPage; onResume returns the pager
     * to it.
     */
    private int initialPage;
    private SendOrderTabsAdapter pagerAdapter;

    private void setupViews(View rootView) {
        pager = rootView.findViewById(R.id.pager);
        tabLayout = rootView.findViewById(R.id.tab_layout);
        indicator = rootView.findViewById(R.id.indicator);

        SendOrderTabsAdapter adapter = new SendOrderTabsAdapter(context, getChildFragmentManager(), 1);
        pagerAdapter = adapter;
        pager.setAdapter(adapter);
        pager.setCurrentItem(initialPage);
        // Keeps up to three pages on each side alive so the list fragments are not recreated while
        // swiping.
        pager.setOffscreenPageLimit(3);

        // setupWithViewPager builds the tabs from the adapter, so the custom views must be set
        // after it.
        tabLayout.setupWithViewPager(pager);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(pagerAdapter.getTabView(i));
            }
        }

        // Posted so it runs after layout, when tabLayout has a width; for example, 1080 px over 3
        // tabs gives 360 px, and initialPage 2 puts the indicator at left margin 720.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                indicatorWidth = tabLayout.getWidth() / tabLayout.getTabCount();
                FrameLayout.LayoutParams indicatorParams = (FrameLayout.LayoutParams) indicator.getLayoutParams();
                indicatorParams.width = indicatorWidth;

                float initialTranslation = (initialPage * indicatorWidth);

                // Sends the start page so the parent shows or hides its submit button to match
                // before any scroll happens.
                if (listener != null)
                    listener.animateSubmitButton(initialPage);

                if (pagerAdapter != null)
                    pagerAdapter.highlightTab(initialPage);

                indicatorParams.leftMargin = (int) initialTranslation;
                indicator.setLayoutParams(indicatorParams);
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                FrameLayout.LayoutParams indicatorParams = (FrameLayout.LayoutParams) indicator.getLayoutParams();

                if (listener != null)
                    listener.animateSubmitButton(position);

                // Moves the indicator with the scroll: position 0 with offset 0.5 and 360 px tabs
                // gives margin 180.
                int translation = (int) ((position + positionOffset) * indicatorWidth);
                indicatorParams.leftMargin = translation;
                indicator.setLayoutParams(indicatorParams);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // No-op
            }

            @Override
            public void onPageSelected(int position) {
                pagerAdapter.highlightTab(position);

                CharSequence title = pagerAdapter.getPageTitle(position);
                // Joins a fixed prefix and the page title with a space; a null title falls back to
                // a fixed string on its own.
                activity.setToolbarTitle(title != null
                        ? String.format("%s %s", "\u0633\u0641\u0627\u0631\u0634\u0647\u0627\u06cc", title.toString())
                        : "\u0633\u0641\u0627\u0631\u0634\u0647\u0627");
            }
        });
    }

    public static SendOrdersTabsFragment newInstance(int callStack) {
        SendOrdersTabsFragment fragment = new SendOrdersTabsFragment();
        Bundle args = new Bundle();
        args.putInt("page", callStack);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops callbacks from reaching the parent after detach.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pager goes back to initialPage, which selectPage updates, each time onResume() runs.
        pager.setCurrentItem(initialPage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_frg_send_orders_state_parent, container, false);
    }

    @Override
    public void onSelectionChanged(int position, boolean checked) {
        // Forwards to the parent, which stores the state by position; the call is dropped while
        // detached.
        if (listener != null)
            listener.setChecked(position, checked);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The object returned by getParentFragment() must implement OrderPageListener, or attaching
        // fails.
        if (getParentFragment() instanceof OrderPageListener) {
            listener = (OrderPageListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView was set in onCreateView and is the same view passed in here.
        setupViews(rootView);
    }

    @Override
    public SparseBooleanArray getCheckedItems() {
        // Never returns null: a detached fragment answers with a new empty array.
        return listener != null ? listener.getCheckedItems() : new SparseBooleanArray();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            initialPage = getArguments().getInt("page");
        }
    }

    public void selectPage(int page) {
        // Before onViewCreated the pager is null, and the call is ignored, including the
        // initialPage update.
        if (pager != null) {
            initialPage = page;
            pager.setCurrentItem(page, true);
            // After moving to the chosen page with animation, reloads that page's fragment through
            // the adapter.
            pagerAdapter.refreshFragment(page);
        }
    }

    /**
     * Implemented by the parent fragment; animateSubmitButton receives a page index from this
     * fragment.
     */
    public interface OrderPageListener {
        void setChecked(int index, boolean isChecked);

        SparseBooleanArray getCheckedItems();

        void animateSubmitButton(int animatedValue);
    }
}

/*
 * Drives the home screen of a logged-out main activity against the stub server. It taps the banner
 * slides and the expandable site-content list, checks which screen or outside link each one opens,
 * and checks that going back restores the home state.
 */
package com.talsatra.app.talsatra.fragment;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.adapter.FragmentListAdapter;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Host;

import static com.talsatra.app.talsatra.JobSteps.screen;
import static com.talsatra.app.talsatra.JobSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: its slides and site-content tree open their screens by relation type (its menu tiles: the category, product and banner tests). */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Starts the main activity with no login and waits, bounded by the 20000 given to
     * Host.idleUntil, until the site-content list has an adapter, so the home data is loaded
     * before a test reads it.
     */
    public static ActivityMain home() {
        ActivityMain main = Host.startMain("نقش", null, null).get();
        RecyclerView tree = main.findViewById(R.id.frg_main_rv_static_pages);
        Host.idleUntil(() -> tree.getAdapter() != null, 20000);
        return main;
    }

    /**
     * Goes back one screen and lets the UI settle, so the next lookup sees the restored fragment.
     */
    private static void back(ActivityMain main) {
        main.onBackPressed();
        Host.idle(800);
    }

    @Test
    public void slidesOpenByTheirRelationType() {
        ActivityMain main = home();
        ViewPager slides = main.findViewById(R.id.frg_main_vp);
        FragmentListAdapter adapter = (FragmentListAdapter) slides.getAdapter();
        assertEquals(3, adapter.getCount());

        // The first slide opens a product category screen and puts its title on the toolbar.
        adapter.getItem(0).getView().performClick();
        Host.idle(800);
        assertTrue(screen(main) instanceof ProductCategoryFragment);
        assertEquals("[تخفیف کارت ویزیت]", Host.texts(main.findViewById(R.id.activity_main_toolbar_txt_page_title)).toString());
        back(main);

        // The pager is looked up again after going back because the earlier reference may belong
        // to a view that is no longer shown.
        slides = main.findViewById(R.id.frg_main_vp);
        slides.setCurrentItem(2);
        Host.idle(300);
        ((FragmentListAdapter) slides.getAdapter()).getItem(2).getView().performClick();
        assertEquals("https://naghsh-print.example/about", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void siteTreeExpandsCollapsesAndOpensByRelationType() {
        ActivityMain main = home();
        RecyclerView tree = main.findViewById(R.id.frg_main_rv_static_pages);
        // Six top-level rows at first, none expanded.
        assertEquals("[مقالات, اخبار, قالب ها, راهنمای سفارش, قوانین و مقررات, خدمات چاپ]", Host.texts(tree).toString());

        tap(tree, "خدمات چاپ");
        // Opening the last group adds its three children (6 to 9 rows), and tapping it again
        // removes them.
        assertEquals(9, tree.getAdapter().getItemCount());
        tap(tree, "خدمات چاپ");
        assertEquals(6, tree.getAdapter().getItemCount());

        tap(tree, "خدمات چاپ");
        tap(tree, "چاپ کارت ویزیت");
        assertTrue(screen(main) instanceof ProductCategoryFragment);
        back(main);
        // After returning from the opened screen the list shows six rows again, so the group comes
        // back collapsed.
        assertEquals(6, ((RecyclerView) main.findViewById(R.id.frg_main_rv_static_pages)).getAdapter().getItemCount());
    }
}

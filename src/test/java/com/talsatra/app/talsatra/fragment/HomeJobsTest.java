package com.talsatra.app.talsatra.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.adapter.FragmentListAdapter;
import com.talsatra.app.talsatra.banner.ProductGalleryFragment;
import com.talsatra.app.talsatra.view.activity.ActivityMain;
import com.talsatra.app.talsatra.view.pages.ArticlePagesFragment;
import com.talsatra.app.talsatra.view.pages.StaticPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: slides, menu tiles and the site-content tree, each opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    public static Fragment top(ActivityMain main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_frg_container);
    }

    /** Taps the shown text's nearest clickable view, as a finger on it would. */
    public static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("'" + text + "' is not shown: " + Host.texts(root));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        Host.idle(800);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static ActivityMain home() {
        ActivityMain main = Host.startMain("نقش", null, null).get();
        RecyclerView tree = main.findViewById(R.id.frg_main_rv_static_pages);
        Host.idleUntil(() -> tree.getAdapter() != null, 20000);
        return main;
    }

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

        adapter.getItem(0).getView().performClick();
        Host.idle(800);
        assertTrue(top(main) instanceof ProductCategoryFragment);
        assertEquals("[تخفیف کارت ویزیت]", Host.texts(main.findViewById(R.id.activity_main_toolbar_txt_page_title)).toString());
        back(main);

        slides = main.findViewById(R.id.frg_main_vp);
        slides.setCurrentItem(2);
        Host.idle(300);
        ((FragmentListAdapter) slides.getAdapter()).getItem(2).getView().performClick();
        assertEquals("https://naghsh-print.example/about", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void menuTilesOpenByTheirOrder() {
        ActivityMain main = home();
        View sections = main.findViewById(R.id.frg_main_ll_container);
        Host.idleUntil(() -> Host.texts(sections).contains("بنر فلکسی"), 20000);

        tap(sections, "کارت ویزیت لمینت");
        assertTrue(top(main) instanceof ProductCategoryFragment);
        back(main);
        ViewGroup shown = main.findViewById(R.id.frg_main_ll_container);
        ((RecyclerView) shown.getChildAt(1)).scrollToPosition(2);
        Host.idle(300);
        tap(shown, "کارت ویزیت ساده");
        assertTrue(top(main) instanceof ProductOrderFragment);
        back(main);
        tap(main.findViewById(R.id.frg_main_ll_container), "بنر فلکسی");
        assertTrue(top(main) instanceof ProductGalleryFragment);
    }

    @Test
    public void siteTreeExpandsCollapsesAndOpensByRelationType() {
        ActivityMain main = home();
        RecyclerView tree = main.findViewById(R.id.frg_main_rv_static_pages);
        assertEquals("[مقالات, اخبار, قالب ها, راهنمای سفارش, قوانین و مقررات, خدمات چاپ]", Host.texts(tree).toString());

        tap(tree, "خدمات چاپ");
        assertEquals(9, tree.getAdapter().getItemCount());
        tap(tree, "خدمات چاپ");
        assertEquals(6, tree.getAdapter().getItemCount());

        tap(tree, "خدمات چاپ");
        tap(tree, "چاپ کارت ویزیت");
        assertTrue(top(main) instanceof ProductCategoryFragment);
        back(main);
        tree = main.findViewById(R.id.frg_main_rv_static_pages);
        assertEquals(6, tree.getAdapter().getItemCount());

        tap(tree, "راهنمای سفارش");
        assertTrue(top(main) instanceof StaticPageFragment);
        back(main);
        tap(main.findViewById(R.id.frg_main_rv_static_pages), "مقالات");
        assertTrue(top(main) instanceof ArticlePagesFragment);
    }
}

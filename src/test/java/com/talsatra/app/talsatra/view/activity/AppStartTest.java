/*
 * Walks the first start under Robolectric. ActivitySearchCompany lists the shops from the stub
 * server, and a name search narrows them to one. Picking that shop opens ActivityMain, whose
 * toolbar title, slides and home tiles then come from that shop's data.
 */
package com.talsatra.app.talsatra.view.activity;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: the launcher finds a shop by name, the shop is picked, ActivityMain opens on its home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void searchPickShopAndOpenHome() {
        ActivitySearchCompany search = Host.launch(ActivitySearchCompany.class).get();
        RecyclerView list = search.findViewById(R.id.activity_search_company_recycle);
        // The adapter is null until the first load, so it is checked before counting. Before any
        // search, all three seeded shops are listed.
        Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 20000);

        ((PersianText) search.findViewById(R.id.activity_search_company_txt_name)).setText("نقش");
        search.findViewById(R.id.activity_search_ll_btn_search).performClick();
        // Searching for this name leaves exactly one shop, the one picked below.
        Host.idleUntil(() -> list.getAdapter().getItemCount() == 1, 20000);
        Host.idle(300);

        ActivityMain main = Host.pickShop(search, "چاپخانه نقش‌آفرین", null, null).get();
        assertEquals("چاپخانه نقش‌آفرین", ((TextView) main.findViewById(R.id.activity_main_toolbar_txt_page_title)).getText().toString());

        ViewPager slides = main.findViewById(R.id.frg_main_vp);
        Host.idleUntil(() -> slides.getAdapter() != null, 20000);
        // The home screen's slider has three slides for this shop.
        assertEquals(3, slides.getAdapter().getCount());

        LinearLayout sections = main.findViewById(R.id.frg_main_ll_container);
        Host.idleUntil(() -> sections.getChildCount() > 0, 20000);
        Host.idle(500);
        List<String> tiles = Host.texts(sections);
        // Tiles are checked with contains, so their order and any extra tiles do not affect the
        // test.
        assertTrue(tiles.toString(), tiles.contains("کارت ویزیت") && tiles.contains("کارت ویزیت لمینت") && tiles.contains("بنر فلکسی"));
    }
}

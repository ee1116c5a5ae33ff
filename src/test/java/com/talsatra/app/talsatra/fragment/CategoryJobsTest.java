/*
 * Robolectric test that walks the drawer to the categories screen, opens one category's product
 * grid and comes back. Each step clicks a view, lets the main looper run through Host, then checks
 * which fragment JobSteps.screen reports in the container. It waits for the last expected section
 * title before reading the full list, so the list order is checked only once loading has finished.
 */
package com.talsatra.app.talsatra.fragment;

import android.view.View;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Host;

import static com.talsatra.app.talsatra.JobSteps.screen;
import static com.talsatra.app.talsatra.JobSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The categories screen and one category's grid, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class CategoryJobsTest {

    @Test
    public void categoriesThenOneCategoryAndBack() {
        // No user or password is given, so the categories and product grid are checked without
        // logging in.
        ActivityMain main = Host.startMain("نقش", null, null).get();
        main.findViewById(R.id.activity_main_toolbar_img_menu).performClick();
        main.findViewById(R.id.drawer_rl_container_drawer_item_categories).performClick();
        Host.idle(800);
        assertTrue(screen(main) instanceof CategoryFragment);
        View sections = main.findViewById(R.id.frg_category_ll_container);
        // The sections load through the stub server, so the test polls until the last expected
        // title appears; asserting earlier could catch a half-filled list.
        Host.idleUntil(() -> Host.texts(sections).contains("بنر فلکسی"), 20000);
        assertEquals("[کارت ویزیت, کارت ویزیت لمینت, کارت ویزیت سلفون, بنر و تابلو, بنر فلکسی]", Host.texts(sections).toString());

        // Tapping the laminated visiting-card section should swap in ProductCategoryFragment and
        // set the toolbar title to that section's name.
        tap(sections, "کارت ویزیت لمینت");
        assertTrue(screen(main) instanceof ProductCategoryFragment);
        View grid = main.findViewById(R.id.frg_product_category_recycle);
        Host.idleUntil(() -> Host.texts(grid).contains("کارت ویزیت لمینت براق"), 20000);
        assertEquals("[کارت ویزیت لمینت]", Host.texts(main.findViewById(R.id.activity_main_toolbar_txt_page_title)).toString());

        // Back should pop the grid off the stack and leave the categories screen on top again.
        main.onBackPressed();
        Host.idle(800);
        assertTrue(screen(main) instanceof CategoryFragment);
    }
}

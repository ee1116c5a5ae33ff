/*
 * Checks the shop filter of ActivitySearchCompany under Robolectric against the stub server. It
 * covers the warning on an empty filter, the state spinner filling the city spinner, and a search
 * by state and city. Such a search either lists the matching shops with a filter line, or shows
 * the server's message and empties the list. Spinner contents are compared as bracketed name lists
 * built by names().
 */
package com.talsatra.app.talsatra.view.activity;

import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Host;

import static org.junit.Assert.assertEquals;

/** Choosing a shop: states, their cities, the filtered search (the search by name and the pick: AppStartTest). */
@RunWith(RobolectricTestRunner.class)
public class ShopSearchTest {

    /**
     * Clicks and then idles 800 ms, so the click's work finishes before the next assertion.
     */
    private static void tapped(View button) {
        button.performClick();
        Host.idle(800);
    }

    @Test
    public void anEmptyFilterWarnsAStateLoadsItsCitiesAndTheSearchListsTheShopsThereOrTheServersMessage() {
        ActivitySearchCompany search = Host.launch(ActivitySearchCompany.class).get();
        Spinner states = search.findViewById(R.id.activity_search_company_spinner_state);
        Spinner cities = search.findViewById(R.id.activity_search_company_spinner_city);
        RecyclerView list = search.findViewById(R.id.activity_search_company_recycle);
        View searchButton = search.findViewById(R.id.activity_search_ll_btn_search);
        // Waits for both the state spinner's adapter and the first unfiltered list of three shops.
        Host.idleUntil(() -> states.getAdapter() != null && list.getAdapter().getItemCount() == 3, 20000);
        Host.idle(300);
        // Searching with no name, state or city shows the error toast and leaves the three shops
        // in the list.
        tapped(searchButton);
        assertEquals(search.getString(R.string.error_no_name_city_state), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getItemCount());

        // Entry 0 of each spinner is the placeholder, so index 1 is the first real state.
        assertEquals("[انتخاب استان, تهران, اصفهان, فارس, خراسان رضوی]", names(states));
        states.setSelection(1);
        Host.idle(800);
        // The city spinner is filled only after a state is chosen, again with its placeholder
        // first.
        assertEquals("[انتخاب شهر, تهران, شهریار, ری]", names(cities));
        cities.setSelection(1);
        Host.idle(800);
        tapped(searchButton);
        assertEquals(1, list.getAdapter().getItemCount());
        // The filter line joins the state and the city with " - ".
        assertEquals("[تهران - تهران]", Host.texts(search.findViewById(R.id.searchFilterTxt)).toString());

        // The second city has no shop. The toast carries the server's message, the list empties,
        // and the city spinner stays visible.
        cities.setSelection(2);
        Host.idle(800);
        tapped(searchButton);
        assertEquals("چاپخانه‌ای با این مشخصات یافت نشد.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cities.getVisibility());
    }

    /**
     * Builds the same form as List.toString from each item's name. Every adapter item is cast to
     * SimpleItem, so any other item type throws ClassCastException.
     */
    private static String names(Spinner spinner) {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            out.append(i > 0 ? ", " : "").append(((com.talsatra.app.talsatra.model.SimpleItem) spinner.getAdapter().getItem(i)).name);
        }
        return out.append("]").toString();
    }
}

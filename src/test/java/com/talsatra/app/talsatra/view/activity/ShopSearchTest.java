package com.talsatra.app.talsatra.view.activity;

import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.Company;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Host;

import static org.junit.Assert.assertEquals;

/** Choosing a shop: states, their cities, the filtered search, the pick. */
@RunWith(RobolectricTestRunner.class)
public class ShopSearchTest {

    private ActivitySearchCompany search;
    private Spinner states;
    private Spinner cities;
    private RecyclerView list;

    private void open() {
        search = Host.launch(ActivitySearchCompany.class).get();
        states = search.findViewById(R.id.activity_search_company_spinner_state);
        cities = search.findViewById(R.id.activity_search_company_spinner_city);
        list = search.findViewById(R.id.activity_search_company_recycle);
        Host.idleUntil(() -> states.getAdapter() != null && list.getAdapter().getItemCount() == 3, 20000);
        Host.idle(300);
    }

    private void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        Host.idle(800);
    }

    private void searchTapped() {
        search.findViewById(R.id.activity_search_ll_btn_search).performClick();
        Host.idle(800);
    }

    @Test
    public void stateLoadsItsCitiesAndTheSearchListsTheShopThere() {
        open();
        assertEquals("[انتخاب استان, تهران, اصفهان, فارس, خراسان رضوی]", names(states));
        choose(states, 1);
        assertEquals("[انتخاب شهر, تهران, شهریار, ری]", names(cities));
        choose(cities, 1);
        searchTapped();

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("[تهران - تهران]", Host.texts(search.findViewById(R.id.searchFilterTxt)).toString());
        Host.pickShop(search, "چاپخانه نقش‌آفرین", null, null);
        assertEquals("1", Company.loadCompanyId(search));
    }

    @Test
    public void emptyFilterWarnsAndAnEmptyResultShowsTheServerMessage() {
        open();
        searchTapped();
        assertEquals(search.getString(R.string.error_no_name_city_state), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getItemCount());

        choose(states, 1);
        choose(cities, 2);
        searchTapped();
        assertEquals("چاپخانه‌ای با این مشخصات یافت نشد.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cities.getVisibility());
    }

    private static String names(Spinner spinner) {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            out.append(i > 0 ? ", " : "").append(((com.talsatra.app.talsatra.model.SimpleItem) spinner.getAdapter().getItem(i)).name);
        }
        return out.append("]").toString();
    }
}

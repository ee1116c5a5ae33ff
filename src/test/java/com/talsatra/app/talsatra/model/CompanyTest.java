package com.talsatra.app.talsatra.model;

import android.content.Context;

import com.talsatra.app.talsatra.callback.UploadCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Company search and company fetch through Company and ApiClient, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CompanyTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtServer() {
        Host.pointEndpoints();
    }

    @Test
    public void searchesByNameAndStateThenFetchesAndStoresTheCompany() {
        List<Company> byName = companies(call(cb -> Company.searchCompanies("سپهر", 0, 0, context, cb)));
        assertEquals(1, byName.size());
        Company sepehr = byName.get(0);
        assertEquals(2, sepehr.id);
        assertEquals("چاپ و تبلیغات سپهر", sepehr.name);
        assertEquals("اصفهان", sepehr.stateName);
        assertEquals("کاشان", sepehr.cityName);
        assertEquals(1f, sepehr.settingUnit, 0f);
        assertEquals("ریال", sepehr.settingUnitName);
        assertTrue(sepehr.settingPartnerDisable);

        List<Company> byState = companies(call(cb -> Company.searchCompanies("", 0, 3, context, cb)));
        assertEquals(1, byState.size());
        assertEquals(3, byState.get(0).id);
        assertEquals("شیراز", byState.get(0).cityName);

        ApiResponse fetched = call(cb -> Company.fetchCompanyById(1, context, cb));
        assertTrue(fetched.messages.toString(), fetched.success);
        Company naghsh = (Company) fetched.result;
        assertEquals("چاپخانه نقش‌آفرین", naghsh.name);
        assertEquals(10f, naghsh.settingUnit, 0f);
        assertEquals("تومان", naghsh.settingUnitName);
        assertEquals("naghsh-print.example", naghsh.masterDomain);
        assertTrue(naghsh.noCopyRight);
        assertTrue(naghsh.dynamicList);
        assertEquals("1", Company.loadCompanyId(context));
        assertEquals("چاپخانه نقش‌آفرین", Company.loadCompany(context).name);
        assertEquals("تهران", Company.loadCompany(context).cityName);
    }

    @Test
    public void failuresCarryTheServersMessageAndStoreNothing() {
        ApiResponse none = call(cb -> Company.searchCompanies("", 102, 1, context, cb));
        assertFalse(none.success);
        assertEquals(Collections.singletonList("چاپخانه‌ای با این مشخصات یافت نشد."), none.messages);

        ApiResponse missing = call(cb -> Company.fetchCompanyById(99, context, cb));
        assertFalse(missing.success);
        assertEquals(Collections.singletonList("چاپخانه مورد نظر یافت نشد."), missing.messages);
        assertNull(Company.loadCompany(context));
    }

    @SuppressWarnings("unchecked")
    private static List<Company> companies(ApiResponse response) {
        assertTrue(response.messages.toString(), response.success);
        return (List<Company>) response.result;
    }

    private static ApiResponse call(Consumer<UploadCallback> request) {
        final ApiResponse[] got = new ApiResponse[1];
        request.accept(new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                got[0] = response;
            }

            @Override
            public void onResult(String message) {
            }
        });
        Host.idleUntil(() -> got[0] != null, 10000);
        return got[0];
    }
}

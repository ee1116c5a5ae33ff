/*
 * Opens pages from the home screen's static-page list and checks what each one shows. Plain pages
 * load their HTML into a WebView. Their links are tested by calling the page's WebViewClient
 * directly through Robolectric's WebView shadow, and any external intent is read from the
 * activity's shadow. The template list, news list and article list each open their own page. Each
 * test starts from HomeJobsTest.home() and finds rows by their visible text through tap().
 */
package com.talsatra.app.talsatra.view.pages;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.banner.ProductGalleryFragment;
import com.talsatra.app.talsatra.fragment.HomeJobsTest;
import com.talsatra.app.talsatra.fragment.ProductOrderFragment;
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

/** Static pages (HTML, links, template download), the article, news and template lists. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

    /**
     * Returns the toolbar title's texts in list form, such as "[title]".
     */
    private static String title(ActivityMain main) {
        return Host.texts(main.findViewById(R.id.activity_main_toolbar_txt_page_title)).toString();
    }

    /**
     * Waits until loadDataWithBaseURL has been called on the WebView that is found. If that
     * WebView already holds an earlier load, it returns at once.
     */
    private static WebView page(ActivityMain main) {
        WebView web = main.findViewById(R.id.frg_static_page_web_view);
        Host.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 20000);
        return web;
    }

    @Test
    public void staticPageShowsItsHtmlAndItsLinksOpenPagesProductsAndBanners() {
        ActivityMain main = HomeJobsTest.home();
        tap(main.findViewById(R.id.frg_main_rv_static_pages), "راهنمای سفارش");
        WebView web = page(main);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The loaded HTML includes the app's customStyle string alongside the page's own content.
        assertTrue(html.contains(main.getString(R.string.customStyle)));
        // Fixes the page's last link, which is the static-page address followed just below.
        assertTrue(html.endsWith("<a href=\"http://naghsh-print.example/site/static-pages?id=Mg==\">قوانین و مقررات</a></p>"));
        assertEquals("[راهنمای سفارش]", title(main));
        // The download button is hidden on a page that is not a template.
        assertEquals(View.GONE, main.findViewById(R.id.downloadTemplateBtn).getVisibility());

        WebViewClient links = shadowOf(web).getWebViewClient();
        // A static-page link of the shop's own site opens in the app, which the new title
        // confirms.
        links.shouldOverrideUrlLoading(web, "http://naghsh-print.example/site/static-pages?id=Mg==");
        page(main);
        // page() may return on a load that was already recorded, so the title is what proves the
        // new page is showing.
        Host.idleUntil(() -> title(main).equals("[قوانین و مقررات]"), 20000);
        // Product links open ProductOrderFragment, and banner links open ProductGalleryFragment.
        links.shouldOverrideUrlLoading(web, "http://naghsh-print.example/product/product-item-link?id=101");
        Host.idle(500);
        assertTrue(screen(main) instanceof ProductOrderFragment);
        links.shouldOverrideUrlLoading(web, "http://naghsh-print.example/product/banner-item-link?id=201");
        Host.idle(500);
        assertTrue(screen(main) instanceof ProductGalleryFragment);
        // An outside address is handed to another activity with the URL as its data.
        links.shouldOverrideUrlLoading(web, "https://maps.example/naghsh");
        assertEquals("https://maps.example/naghsh", shadowOf(main).getNextStartedActivity().getDataString());
        // The same static-page address with an extra lang parameter is not opened in the app, so
        // the in-app match depends on the whole query and not just the path.
        links.shouldOverrideUrlLoading(web, "http://naghsh-print.example/site/static-pages?id=Mg==&lang=fa");
        assertEquals("http://naghsh-print.example/site/static-pages?id=Mg==&lang=fa", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void templateGridOpensThePageWhoseButtonDownloadsTheFile() {
        ActivityMain main = HomeJobsTest.home();
        tap(main.findViewById(R.id.frg_main_rv_static_pages), "قالب ها");
        assertEquals("[قالب ها]", title(main));
        View grid = main.findViewById(R.id.recyclerView);
        Host.idleUntil(() -> Host.texts(grid).contains("قالب کارت ویزیت ۹ در ۵"), 20000);
        // The card's select-template button starts the file download directly. Tapping the card's
        // title instead opens its page, which has the download button.
        tap(grid, main.getString(R.string.shell_select_template));
        assertEquals("http://naghsh-print.example/files/template/card-9x5.pdf", shadowOf(main).getNextStartedActivity().getDataString());

        tap(grid, "قالب کارت ویزیت ۹ در ۵");
        page(main);
        View download = main.findViewById(R.id.downloadTemplateBtn);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        assertEquals("http://naghsh-print.example/files/template/card-9x5.pdf", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void articleAndNewsListsOpenTheirPages() {
        ActivityMain main = HomeJobsTest.home();
        tap(main.findViewById(R.id.frg_main_rv_static_pages), "اخبار");
        assertEquals("[اخبار]", title(main));
        View list = main.findViewById(R.id.recyclerView);
        Host.idleUntil(() -> Host.texts(list).contains("ساعت کاری جدید چاپخانه"), 20000);
        // Back returns to the home screen, so the static-page list can be tapped again.
        main.onBackPressed();
        Host.idle(800);

        tap(main.findViewById(R.id.frg_main_rv_static_pages), "مقالات");
        View articles = main.findViewById(R.id.recyclerView);
        Host.idleUntil(() -> !Host.texts(articles).isEmpty(), 20000);
        // An article row shows its title, its summary and its date, in that order.
        assertEquals("[انتخاب کاغذ مناسب برای کارت ویزیت, کاغذ گلاسه ۳۰۰ گرمی برای کارت ویزیت مناسب است., 1405/08/20]", Host.texts(articles).toString());
        tap(articles, "انتخاب کاغذ مناسب برای کارت ویزیت");
        page(main);
        assertTrue(screen(main) instanceof StaticPageFragment);
        assertEquals("[انتخاب کاغذ مناسب برای کارت ویزیت]", title(main));
    }
}

/*
 * Drives the banner order screen through Robolectric against the stub server, clicking views as a
 * user would, then checks the shown prices and the order that reaches the server-side cart. The
 * pager's steps run from high index to low: 5 is the gallery, 4 the sizes, 3 the details, 2 the
 * options, 1 the finishing and 0 the payment summary. The shared next button moves one step down.
 * page waits for the current step's view before a test reads it, and type fills a field. Both
 * tests read the cart length first, so their checks hold whatever orders earlier tests left there.
 */
package com.talsatra.app.talsatra.banner;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.ui.adapter.TabPagerAdapter;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Host;

import static com.talsatra.app.talsatra.JobSteps.pick;
import static com.talsatra.app.talsatra.JobSteps.row;
import static com.talsatra.app.talsatra.fragment.ProductOrderJobsTest.cart;
import static com.talsatra.app.talsatra.fragment.ProductOrderJobsTest.forgetPriceUnit;
import static com.talsatra.app.talsatra.fragment.ProductOrderJobsTest.shown;
import static com.talsatra.app.talsatra.fragment.ProductOrderJobsTest.tapTile;
import static com.talsatra.app.talsatra.fragment.ProductOrderJobsTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Order a banner step by step (ProductGalleryFragment and its pages), against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class BannerOrderJobsTest {

    @Before
    public void setUp() throws Exception {
        // Resets the price-unit state through the shared product-order helper before every test,
        // so both tests start from the same setup.
        forgetPriceUnit();
    }

    /** The page on screen, once its view exists. */
    static View page(ViewPager pager) {
        // The short idle lets a page switch that was just triggered settle before the current
        // index is read. The wait then allows up to 20 seconds for the adapter's cached fragment
        // at that index to have a view, since findViewById on a missing view would fail.
        Host.idle(300);
        TabPagerAdapter adapter = (TabPagerAdapter) pager.getAdapter();
        Host.idleUntil(() -> adapter.getCachedFragment(pager.getCurrentItem()) != null
                && adapter.getCachedFragment(pager.getCurrentItem()).getView() != null, 20000);
        return adapter.getCachedFragment(pager.getCurrentItem()).getView();
    }

    /**
     * The id must belong to a PersianText. The text is set directly, without key events or any
     * focus change.
     */
    static void type(View page, int id, String text) {
        ((PersianText) page.findViewById(id)).setText(text);
    }

    @Test
    public void bannerFromTheGalleryToTheCartThenAnotherWithOwnFile() throws Exception {
        // Starts logged in, so the last step offers adding to the cart rather than a login.
        ActivityMain main = Host.startMain("نقش", "sara", "sara1234").get();
        int cartBefore = cart("sara").length();
        tapTile(main, "بنر فلکسی");
        ProductGalleryFragment host = shown(main, ProductGalleryFragment.class);
        ViewPager pager = host.getView().findViewById(R.id.viewPager);
        View next = host.getView().findViewById(R.id.nextBtn);
        // Waits up to 20 seconds for the pager to get its adapter, which page() needs before it
        // can look up any fragment.
        Host.idleUntil(() -> pager.getAdapter() != null, 20000);
        assertEquals("بنر فلکسی", ((TextView) main.findViewById(R.id.activity_main_toolbar_txt_page_title)).getText().toString());

        // design from the gallery: only pictures with print sizes are offered
        page(pager).findViewById(R.id.chooseFromGalleryBtn).performClick();
        // Choosing from the gallery jumps straight to step 5, whose grid the stub fills with three
        // pictures.
        assertEquals(5, pager.getCurrentItem());
        RecyclerView grid = page(pager).findViewById(R.id.galleryRecyclerview);
        Host.idleUntil(() -> grid.getAdapter().getItemCount() == 3, 20000);
        Host.idle(300);
        // Clicks the first picture. Its preview opens as a child fragment of the gallery page, and
        // the counter reads "1/3": the first of three.
        grid.getChildAt(0).performClick();
        Fragment galleryPage = ((TabPagerAdapter) pager.getAdapter()).getCachedFragment(5);
        Host.idleUntil(() -> galleryPage.getChildFragmentManager().getFragments().size() > 0, 20000);
        View dialog = galleryPage.getChildFragmentManager().getFragments().get(0).getView();
        assertEquals("1/3", ((TextView) dialog.findViewById(R.id.counterTxt)).getText().toString());
        // Selecting the previewed picture moves to step 4, where two print sizes are listed for
        // it.
        dialog.findViewById(R.id.selectBtn).performClick();
        assertEquals(4, pager.getCurrentItem());
        RecyclerView sizes = page(pager).findViewById(R.id.availableSizeRecyclerview);
        Host.idleUntil(() -> sizes.getChildCount() == 2, 20000);
        // row finds the list row showing this text. Picking 3.0 by 1.0 metres moves to details
        // with the width already filled as "3.0".
        row(sizes, "3.0 در 1.0 متر").performClick();

        // details: the picked size fills width and height (metres)
        assertEquals(3, pager.getCurrentItem());
        View details = page(pager);
        assertEquals("3.0", ((TextView) details.findViewById(R.id.orderWidthExt)).getText().toString());
        type(details, R.id.orderTitleExt, "فروش ویژه");
        type(details, R.id.orderCountExt, "2");
        type(details, R.id.orderDescriptionExt, "سردر مغازه");
        // With title, count and the prefilled size present, next passes the details checks and
        // moves to step 2.
        next.performClick();

        // options: a stand; finishing: four-corner punch and a hem (lifa) on top
        assertEquals(2, pager.getCurrentItem());
        // Clicks the view with id 5031 on the options page before moving on to finishing.
        page(pager).findViewById(5031).performClick();
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        View finishing = page(pager);
        // Punch is ticked first so that its four-corner choice can be picked. Ticking lifa shows
        // four rows, of which "بالا" is chosen.
        finishing.findViewById(R.id.punchHolder).performClick();
        finishing.findViewById(R.id.punchFourHolder).performClick();
        finishing.findViewById(R.id.lifaHolder).performClick();
        RecyclerView lifa = finishing.findViewById(R.id.lifaRecyclerview);
        Host.idleUntil(() -> lifa.getChildCount() == 4, 20000);
        row(lifa, "بالا").performClick();
        next.performClick();

        // the price summary from the server: print 3 m² x 2 x 150,000; punch 4 x 2 x 5,000; lifa 3 m x 2 x 40,000; stand 250,000
        Host.idleUntil(() -> pager.getCurrentItem() == 0, 20000);
        View payment = page(pager);
        Host.idle(500);
        // Worked from the rates in the comment above: print is 3 x 2 x 150,000 = 900,000. Options
        // are 40,000 + 240,000 + 250,000 = 530,000, and the total is 1,430,000. The screen shows
        // each amount divided by ten (90,000, 53,000, 143,000), and the deposit is half the total,
        // 71,500.
        assertEquals("90,000 تومان", ((TextView) payment.findViewById(R.id.printPriceTxt)).getText().toString());
        assertEquals("53,000 تومان", ((TextView) payment.findViewById(R.id.optionPriceTxt)).getText().toString());
        assertEquals("143,000 تومان", ((TextView) payment.findViewById(R.id.totalPriceTxt)).getText().toString());
        assertEquals("71,500 تومان", ((TextView) payment.findViewById(R.id.depositAmountPriceTxt)).getText().toString());
        // Host.texts collects the texts in the summary rows. The assertTrue message prints them
        // all if a label is missing.
        List<String> rows = Host.texts(payment.findViewById(R.id.orderDetailsRecyclerview));
        assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("3.0 در 1.0 متر", "پایه ایستاده بنر", "لیفه", "1 طرف", "پانچ", "4 طرف")));
        // When logged in, the next button on the last step reads "add to cart" rather than
        // "login".
        assertEquals("افزودن به سبد خرید", ((TextView) next).getText().toString());

        next.performClick();
        // The added-to-cart dialog is a child of the gallery host fragment and is found by its tag
        // once the request returns.
        Host.idleUntil(() -> host.getChildFragmentManager().findFragmentByTag("dialog_added_cart") != null, 20000);
        JSONArray cart = cart("sara");
        assertEquals(cartBefore + 1, cart.length());
        // The new order is the cart's last entry, holding the undivided amounts: 1,430,000 in
        // total and 715,000 paid up front. Its description joins the typed text and the
        // four-corner punch label with "| ". Its gallery image name is "بنر " followed by the
        // typed title.
        JSONObject order = cart.getJSONObject(cart.length() - 1);
        assertEquals(1430000, order.getInt("total_amount"));
        assertEquals(715000, order.getInt("user_payment_amount"));
        assertEquals("سردر مغازه| پانچ چهار گوشه", order.getString("description"));
        assertEquals("بنر فروش ویژه", order.getJSONArray("items").getJSONObject(0).getJSONArray("galleries").getJSONObject(0).getString("gallery_image_name"));

        // another order: the steps start again; this time the customer's own picture
        host.getChildFragmentManager().findFragmentByTag("dialog_added_cart").getView().findViewById(R.id.acceptBtn).performClick();
        Host.idle(500);
        // Accepting the dialog leaves the pager with a single page, so the second order starts
        // again from the first step.
        assertEquals(1, pager.getAdapter().getCount());
        page(pager).findViewById(R.id.chooseFileBtn).performClick();
        visible(main.getWindow().getDecorView(), R.id.chooseFromGallery).performClick();
        // pick supplies a 600 by 300 picture as the chosen file. The pager then has 5 pages and
        // opens at details, index 3, with the loader hidden.
        pick(main, 600, 300);
        Host.idleUntil(() -> pager.getAdapter().getCount() == 5 && pager.getCurrentItem() == 3, 20000);
        assertEquals(View.GONE, host.getView().findViewById(R.id.component_loader_container).getVisibility());
        details = page(pager);
        type(details, R.id.orderTitleExt, "افتتاحیه");
        type(details, R.id.orderCountExt, "1");
        // Width and height are typed by hand as 2 by 1 metres, since no listed size fills them
        // this time.
        type(details, R.id.orderWidthExt, "2");
        type(details, R.id.orderHeightExt, "1");
        // The first three presses go from details through options and finishing to the summary
        // with nothing picked. The fourth press, after the wait, adds the order to the cart.
        next.performClick();
        next.performClick();
        next.performClick();
        Host.idleUntil(() -> pager.getCurrentItem() == 0, 20000);
        next.performClick();
        Host.idleUntil(() -> cart("sara").length() == cartBefore + 2, 20000);
        // The second order sits right after the first, at cartBefore + 1. 2 m² x 1 x 150,000 gives
        // 300,000 with no extras, and no description and no finishing leave the description empty.
        // The own picture goes under files, while the gallery list is empty.
        order = cart("sara").getJSONObject(cartBefore + 1);
        assertEquals(300000, order.getInt("total_amount"));
        assertEquals("", order.getString("description"));
        assertEquals(1, order.getJSONArray("files").length());
        assertEquals(0, order.getJSONArray("items").getJSONObject(0).getJSONArray("galleries").length());
    }

    @Test
    public void stepChecksBackStepCustomSizeFinishingAndLoginFirst() throws Exception {
        // Starts with nobody logged in, so the last step asks for a login before the order can be
        // added.
        ActivityMain main = Host.startMain("نقش", null, null).get();
        // The cart of the user who logs in later is measured now, before any order is added.
        int cartBefore = cart("reza").length();
        tapTile(main, "بنر فلکسی");
        ProductGalleryFragment host = shown(main, ProductGalleryFragment.class);
        ViewPager pager = host.getView().findViewById(R.id.viewPager);
        View next = host.getView().findViewById(R.id.nextBtn);
        Host.idleUntil(() -> pager.getAdapter() != null, 20000);
        page(pager).findViewById(R.id.chooseFromGalleryBtn).performClick();
        RecyclerView grid = page(pager).findViewById(R.id.galleryRecyclerview);
        Host.idleUntil(() -> grid.getAdapter().getItemCount() == 3, 20000);
        Host.idle(300);
        // Picks the third gallery picture this time.
        grid.getChildAt(2).performClick();
        Fragment galleryPage = ((TabPagerAdapter) pager.getAdapter()).getCachedFragment(5);
        Host.idleUntil(() -> galleryPage.getChildFragmentManager().getFragments().size() > 0, 20000);
        galleryPage.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.selectBtn).performClick();
        // Choosing a custom size rather than a listed one leads to the details step with the size
        // fields open for typing.
        page(pager).findViewById(R.id.customSizeTxt).performClick();

        // the details step keeps the user until title, count and size are given; any size above zero passes
        View details = page(pager);
        // Emptying the size fields lets each required field fail in turn: title first, then count,
        // then size. Each press shows only the toast of the first field still missing.
        type(details, R.id.orderWidthExt, "");
        type(details, R.id.orderHeightExt, "");
        next.performClick();
        assertEquals("عنوان سفارش الزامیست", ShadowToast.getTextOfLatestToast());
        type(details, R.id.orderTitleExt, "نوروز");
        next.performClick();
        assertEquals("تعداد سفارش الزامیست", ShadowToast.getTextOfLatestToast());
        type(details, R.id.orderCountExt, "1");
        // Only the height is given, so the size check still fails and the pager stays at step 3.
        type(details, R.id.orderHeightExt, "0.5");
        next.performClick();
        assertEquals("ابعاد سفارش اجباریست", ShadowToast.getTextOfLatestToast());
        assertEquals(3, pager.getCurrentItem());
        // 0.2 is above zero, so the size now passes and the pager moves on to step 2.
        type(details, R.id.orderWidthExt, "0.2");
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        // Back on the options step returns to details, index 3, rather than leaving the screen.
        main.onBackPressed();
        assertEquals(3, pager.getCurrentItem());
        // Two presses: details to options, then options to finishing.
        next.performClick();
        next.performClick();

        // finishing: unchecking punch drops its counts; white and lifa exclude each other
        View finishing = page(pager);
        // Ticking punch and then more-punch shows four rows with count inputs, and 3 goes into the
        // first. Unticking punch must drop that count, since the summary later lists no punch.
        finishing.findViewById(R.id.punchHolder).performClick();
        finishing.findViewById(R.id.morePunchHolder).performClick();
        RecyclerView punch = finishing.findViewById(R.id.punchRecyclerview);
        Host.idleUntil(() -> punch.getChildCount() == 4, 20000);
        ((PersianText) punch.getChildAt(0).findViewById(R.id.input)).setText("3");
        finishing.findViewById(R.id.punchHolder).performClick();
        Host.idle(200);
        // With white ticked, ticking lifa is refused with a toast. White's two rows then get a
        // count of 2 in the first.
        finishing.findViewById(R.id.whiteHolder).performClick();
        finishing.findViewById(R.id.lifaHolder).performClick();
        assertEquals("امکان درخواست همزمان سفیدی و لیفه وجود ندارد.", ShadowToast.getTextOfLatestToast());
        RecyclerView white = finishing.findViewById(R.id.whiteRecyclerview);
        Host.idleUntil(() -> white.getChildCount() == 2, 20000);
        ((PersianText) white.getChildAt(0).findViewById(R.id.input)).setText("2");
        next.performClick();

        // 20 x 50 cm is billed as the smallest printable 50 x 50; white: 2 x 0.2 m x 20,000
        Host.idleUntil(() -> pager.getCurrentItem() == 0, 20000);
        View payment = page(pager);
        Host.idle(500);
        // The shown amounts are tenths of the server's. 1,500 + 2,250 = 3,750 leaves 800 of the
        // 4,550 total, which matches the white work: 2 x 0.2 m x 20,000 = 8,000, divided by ten.
        // The server-side total is 45,500.
        assertEquals("1,500 تومان", ((TextView) payment.findViewById(R.id.printPriceTxt)).getText().toString());
        assertEquals("2,250 تومان", ((TextView) payment.findViewById(R.id.uselessPriceTxt)).getText().toString());
        assertEquals("4,550 تومان", ((TextView) payment.findViewById(R.id.totalPriceTxt)).getText().toString());
        List<String> rows = Host.texts(payment.findViewById(R.id.orderDetailsRecyclerview));
        // White is listed and the dropped punch is not.
        assertTrue(rows.toString(), rows.contains("سفیدی") && !rows.contains("پانچ"));

        // logged out, the last step logs in first, then adds the order with the picked design
        assertEquals("ورود", ((TextView) next).getText().toString());
        // Pressing next while logged out opens the login dialog, tagged "dialog_login", on the
        // activity's fragment manager.
        next.performClick();
        Host.idle(500);
        View login = main.getSupportFragmentManager().findFragmentByTag("dialog_login").getView();
        ((PersianText) visible(login, R.id.frg_login_txt_username)).setText("reza");
        ((PersianText) visible(login, R.id.frg_login_txt_password)).setText("reza1234");
        visible(login, R.id.frg_login_btn_submit).performClick();
        // After the login the label turns into "add to cart". The order is only added on the
        // following press.
        Host.idleUntil(() -> "افزودن به سبد خرید".equals(((TextView) next).getText().toString()), 20000);
        Host.idle(500);
        next.performClick();
        Host.idleUntil(() -> cart("reza").length() == cartBefore + 1, 20000);
        // Nothing was in the cart beyond cartBefore, so the new order sits at that index.
        JSONObject order = cart("reza").getJSONObject(cartBefore);
        assertEquals(45500, order.getInt("total_amount"));
        assertEquals("بنر نوروز", order.getJSONArray("items").getJSONObject(0).getJSONArray("galleries").getJSONObject(0).getString("gallery_image_name"));
    }
}

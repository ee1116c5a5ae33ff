/*
 * Hosts one fragment container and moves between screens. Each show method builds a fragment,
 * hands it to showFragment, which replaces the container content and adds a back-stack entry named
 * by a tag, and stores an integer screen code in currentScreenId so a repeated request for the
 * current screen returns early. onBackPressed reads the tag of the entry left on top and maps it
 * back to its code, keeping that field in step with the back stack. initToolbar, initDrawer and
 * initCart find views by id and must run before the methods that use those views. Cart and
 * notification badges are filled from asynchronous counts, and picked or captured images reach a
 * stored callback through onActivityResult.
 */
package com.talsatra.app.talsatra.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import co.ronash.pushe.Pushe;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.network.ImageFileStore;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.ContactInfo;
import com.talsatra.app.talsatra.model.Address;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.AskPrice;
import com.talsatra.app.talsatra.model.Category;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.Invoice;
import com.talsatra.app.talsatra.model.Notification2;
import com.talsatra.app.talsatra.model.ProductUnit;
import com.talsatra.app.talsatra.model.Ticket;
import com.talsatra.app.talsatra.model.Transaction;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.fragment.CategoryFragment;
import com.talsatra.app.talsatra.fragment.ChargeFragment;
import com.talsatra.app.talsatra.fragment.ContactUsFragment;
import com.talsatra.app.talsatra.fragment.CreditFragment;
import com.talsatra.app.talsatra.fragment.FeedbackFragment;
import com.talsatra.app.talsatra.fragment.FinancialFragment;
import com.talsatra.app.talsatra.fragment.LoginFragment;
import com.talsatra.app.talsatra.fragment.MainFragment;
import com.talsatra.app.talsatra.fragment.NotificationFragment;
import com.talsatra.app.talsatra.fragment.ProductCategoryFragment;
import com.talsatra.app.talsatra.fragment.ProductOrderFragment;
import com.talsatra.app.talsatra.fragment.Readiness;
import com.talsatra.app.talsatra.fragment.RegisterFragment;
import com.talsatra.app.talsatra.fragment.SubmitCheckFragment;
import com.talsatra.app.talsatra.fragment.SubmitReceiptFragment;
import com.talsatra.app.talsatra.fragment.TransactionListFragment;
import com.talsatra.app.talsatra.ui.fragment.account.ChangePasswordFragment;
import com.talsatra.app.talsatra.ui.fragment.account.ForgotPasswordFragment;
import com.talsatra.app.talsatra.ui.fragment.account.MobileActivationFragment;
import com.talsatra.app.talsatra.ui.fragment.account.PasswordRecoveryWaysFragment;
import com.talsatra.app.talsatra.ui.address.AddressFormFragment;
import com.talsatra.app.talsatra.ui.address.AddressListFragment;
import com.talsatra.app.talsatra.askprice.AskPriceCreateFragment;
import com.talsatra.app.talsatra.askprice.AskPriceDetailFragment;
import com.talsatra.app.talsatra.askprice.AskPriceListFragment;
import com.talsatra.app.talsatra.banner.ProductGalleryFragment;
import com.talsatra.app.talsatra.fragment.cart.CartDetailsFragment;
import com.talsatra.app.talsatra.fragment.cart.CartFragment;
import com.talsatra.app.talsatra.fragment.cart.CartHistoryFragment;
import com.talsatra.app.talsatra.cart.checkout.finalize.FinalizeCartFragment;
import com.talsatra.app.talsatra.dashboard.DashboardFragment;
import com.talsatra.app.talsatra.ui.order.OrderDetailFragment;
import com.talsatra.app.talsatra.ui.order.OrderListFragment;
import com.talsatra.app.talsatra.view.pages.ArticlePagesFragment;
import com.talsatra.app.talsatra.view.pages.NewsPagesFragment;
import com.talsatra.app.talsatra.view.pages.StaticPageFragment;
import com.talsatra.app.talsatra.view.pages.TemplatePagesFragment;
import com.talsatra.app.talsatra.c.c.pricelist.DynamicPriceListFragment;
import com.talsatra.app.talsatra.c.c.pricelist.PriceListFragment;
import com.talsatra.app.talsatra.c.c.orders.SendOrdersFragment;
import com.talsatra.app.talsatra.ticket.TicketCreateFragment;
import com.talsatra.app.talsatra.ticket.TicketDetailFragment;
import com.talsatra.app.talsatra.ticket.TicketListFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. The pick
     * code is shared by the single and the multiple gallery pickers, so a result cannot tell which
     * picker produced it.
     */
    public static int REQUEST_CODE_PICK_IMAGE = 1000;
    public static int REQUEST_CODE_CAPTURE_IMAGE = 1100;
    /**
     * These two codes are only compared in onRequestPermissionsResult, where a denied first result
     * shows a toast.
     */
    public static int REQUEST_CODE_CAMERA_PERMISSION = 1001;
    public static int REQUEST_CODE_STORAGE_PERMISSION = 1002;
    /**
     * Both point at this activity once onCreate has run; callbacks use them instead of
     * MainActivity.this.
     */
    protected Context context;
    protected AppCompatActivity activity;
    // code of the screen currently shown, used to avoid opening the same screen twice
    protected int currentScreenId = 0;
    /**
     * Taken from getSupportFragmentManager in onCreate; every push, pop and back-stack query in
     * this class goes through it.
     */
    protected FragmentManager fragmentManager;
    protected Toolbar toolbar;
    /**
     * Local count shown on the cart badge. updateCartBadge overwrites it with the server count,
     * while addToCart and removeFromCart move it by one. It can therefore differ from the server
     * until the next initCart fetch.
     */
    public int cartItemCount = 0;
    protected ScrollView drawerScrollView;
    protected PersianTextView toolbarNotificationCountText;
    protected FrameLayout toolbarNotificationContainer;
    protected PersianTextView toolbarTitleText;
    /**
     * Found in initDrawer and found again in every initCart call; changeCompany and the cart
     * methods dereference it, so one of those must have run first.
     */
    private FrameLayout cartContainer;
    private PersianTextView cartItemCountText;
    /**
     * Created on the first animateCartBadge call and reused afterwards; isAnimating is true from
     * the start of the shrink until its end handler runs.
     */
    private ScaleAnimation shrinkAnimation;
    private ScaleAnimation expandAnimation;
    private boolean isAnimating = false;
    protected ImageView toolbarNotificationImage;
    private FirebaseAnalytics firebaseAnalytics;

    private LinearLayout imageChooserContainer;
    private LinearLayout imageChooserGalleryOption;
    private LinearLayout imageChooserCameraOption;
    private ImageView imageChooserCloseButton;
    private PersianTextView imageChooserTitleText;

    /**
     * Set by showImageChooser and read by onActivityResult. It is not cleared after a result is
     * delivered, so a later result with the same request code reaches the same callback.
     */
    private UploadCallback pendingImageCallback;
    /**
     * Chosen in showImageChooser; onChooseFromGallery uses it to pick between the multiple-image
     * picker and the single picker.
     */
    private boolean allowMultipleImages;
    /**
     * Absolute path of the empty file created for the camera. It is written by createImageFile
     * before the camera starts and read back when the capture result arrives.
     */
    private String currentPhotoPath;

    /**
     * Drawer views are filled in initDrawer. drawerLayout stays null when the layout has no
     * drawer, and toggleDrawer and onBackPressed check for that.
     */
    protected DrawerLayout drawerLayout;
    protected ImageView toolbarMenuImage;
    protected PersianButton drawerLoginButton;
    protected RelativeLayout drawerDashboardItem;
    protected RelativeLayout drawerLoginItem;
    protected RelativeLayout drawerOrderListItem;
    protected RelativeLayout drawerCategoriesItem;
    protected RelativeLayout drawerAskPriceItem;
    protected RelativeLayout drawerMessageBoxItem;
    protected RelativeLayout drawerCreditAccountItem;
    protected RelativeLayout drawerMoneyBagItem;
    protected RelativeLayout drawerContactUsItem;
    protected RelativeLayout drawerLogoutItem;
    protected RelativeLayout drawerChangeCompanyItem;
    protected RelativeLayout drawerRegisterItem;
    protected RelativeLayout drawerMainItem;
    protected RelativeLayout drawerChargeItem;
    protected RelativeLayout drawerPriceListItem;
    protected RelativeLayout drawerFeedbackItem;
    protected LinearLayout drawerLoginContainer;
    protected LinearLayout drawerProfileContainer;
    protected PersianTextView drawerUserText;
    protected PersianTextView drawerCompanyText;
    protected ImageView drawerCompanyProfileImage;
    protected ImageView drawerCompanyImage;
    protected RelativeLayout drawerBillOrderListItem;
    protected RelativeLayout drawerSendOrdersItem;
    private RelativeLayout drawerFinancialItem;
    private RelativeLayout drawerBasketListItem;
    private RelativeLayout drawerAddressItem;
    protected TextView appVersionText;


    /**
     * Applies the server cart count delivered by Invoice.fetchOrderCount. When success is true,
     * response.result is cast to int, so it must hold an Integer. A positive count writes the
     * number, shows the badge and wires it to showCart. Zero, a negative count or a failed
     * response hides the badge. When no user is stored the response is ignored.
     */
    private void updateCartBadge(ApiResponse response)
    {
        // A count that arrives after the stored user is gone leaves the badge as it is.
        if (User.getCurrentUser(context) == null)
        {
            return;
        }

        if (response.success)
        {
            // On a failed response this assignment is skipped, so cartItemCount keeps its previous
            // local value while the badge is hidden.
            cartItemCount = (int) response.result;

            if (cartItemCount > 0)
            {
                setCartItemCount(cartItemCount);
                cartContainer.setVisibility(View.VISIBLE);

                cartContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showCart();
                    }
                });
            }
            else
            {
                cartContainer.setVisibility(View.GONE);
            }
        }
        else
        {
            cartContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Pulses the count text. It shrinks to 40% about its centre over 150 ms; the end handler then
     * starts the 150 ms expand back to full size and writes cartItemCount, so the digit changes
     * while the text is small. A call made while a shrink is running returns at once. The caller
     * has already changed cartItemCount, so the pending end handler still writes the newest value.
     * For example, two quick addToCart calls from 2 show 4, not 3.
     */
    private void animateCartBadge()
    {
        // The guard only applies once the animations exist, because isAnimating can only become
        // true after a shrink has started.
        if (shrinkAnimation != null && isAnimating)
        {
            return;
        }

        // Both objects are built together, so on later calls only the duration, interpolator and
        // listener settings below are applied again.
        if (shrinkAnimation == null || expandAnimation == null)
        {
            shrinkAnimation = new ScaleAnimation(1f, 0.4f, 1f, 0.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            expandAnimation = new ScaleAnimation(0.4f, 1f, 0.4f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }

        shrinkAnimation.setDuration(150);
        expandAnimation.setDuration(150);

        // Keeping the shrunken scale after the shrink ends holds the text small until the expand
        // starts, so it does not jump back to full size in between.
        shrinkAnimation.setFillAfter(true);

        shrinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        expandAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        expandAnimation.setFillAfter(true);

        // The listener is attached again on every call because the end handler below removes it
        // after one use.
        shrinkAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Expand starts before the new number is written. The text is still at 40% when it
                // changes.
                cartItemCountText.startAnimation(expandAnimation);

                setCartItemCount(cartItemCount);

                // Removing the listener means a later start of the same animation object, without
                // a fresh listener, would not chain the expand or reset isAnimating.
                shrinkAnimation.setAnimationListener(null);

                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        cartItemCountText.startAnimation(shrinkAnimation);
    }

    /**
     * Hides the chooser overlay and launches the camera. The photo comes back through
     * onActivityResult under the capture request code.
     */
    private void onChooseFromCamera()
    {
        imageChooserContainer.setVisibility(View.GONE);

        setPendingImageCallback(pendingImageCallback);
        openCamera();
    }

    /**
     * Hides the chooser overlay and opens the picker that matches the mode stored by
     * showImageChooser. Either picker returns under the pick request code.
     */
    private void onChooseFromGallery()
    {
        imageChooserContainer.setVisibility(View.GONE);
        setPendingImageCallback(pendingImageCallback);

        if (allowMultipleImages)
        {
            openMultiImagePicker();
        }
        else
        {
            openGalleryPicker();
        }
    }

    /**
     * Creates an empty .jpg in the ImageFileStore storage directory, named img_ followed by the
     * millisecond clock and a random suffix added by File.createTempFile. Its absolute path is
     * stored in currentPhotoPath for the capture branch of onActivityResult. An IOException
     * propagates to openCamera, and the camera is then not started.
     */
    private File createImageFile() throws IOException
    {
        ImageFileStore fileStore = new ImageFileStore(this);

        String imageFileName = "img_" + System.currentTimeMillis();
        String storageDir = fileStore.getStorageDir();
        File image = File.createTempFile(imageFileName, ".jpg", new File(storageDir));

        currentPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Maps a clicked view id to a navigation or account action with independent if tests, then
     * toggles the drawer. An id that matches no test still toggles it. The header login button and
     * the login row lead to the same screen.
     */
    private void onDrawerItemClicked(int itemId)
    {
        if (itemId == R.id.drawer_btn_drawer_item_header_login)
        {
            showLoginFragment();
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_login)
        {
            showLoginFragment();
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_register)
        {
            showRegisterFragment();
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_main)
        {
            showMainFragment();
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_address)
        {
            showAddressList();
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_dashboard)
        {
            showDashboard();
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_bill_order_list)
        {
            showBillOrderList();
        }

        // The fixed type arguments are passed unchanged to the newInstance factories of the
        // send-orders and financial fragments.
        if (itemId == R.id.drawer_rl_container_drawer_item_send_orders)
        {
            showSendOrders(2);
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_financial)
        {
            showFinancial(4);
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_order_list)
        {
            showOrderList();
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_basket_list)
        {
            showCartHistory();
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_ask_price)
        {
            showAskPriceList();
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_message_box)
        {
            showTicketList();
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_credit_account)
        {
            showTransactionList();
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_money_bag)
        {
            showCredit();
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_categories)
        {
            showCategoryList();
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_price_list)
        {
            showPriceList();
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_charge)
        {
            showCharge();
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_feedback)
        {
            showFeedback();
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_contact_us)
        {
            showContactUs();
        }

        // Logout passes a callback that ignores both results. clearUserSession also runs
        // changeCompany, which may finish this activity before the toggleDrawer call below.
        if (itemId == R.id.drawer_rl_container_drawer_item_logout)
        {
            clearUserSession(new UploadCallback()
            {
                @Override
                public void onResult(String str_result)
                {

                }

                @Override
                public void onResult(ApiResponse result)
                {

                }
            });
        }

        if (itemId == R.id.drawer_rl_container_drawer_item_change_company)
        {
            changeCompany();
        }

        // Runs after any action, including one that pushed a fragment. Because the rows sit inside
        // the open drawer, the toggle closes it.
        toggleDrawer();
    }

    /**
     * Keeps the field and the badge text equal. It needs cartItemCountText, which initCart finds.
     */
    private void setCartItemCount(int cartItemCount)
    {
        this.cartItemCount = cartItemCount;
        cartItemCountText.setText(String.valueOf(cartItemCount));
    }

    /**
     * Sets up shared state and toast styling only. No content view is set and no views are found
     * here. initToolbar, initDrawer and initCart look views up by id, so they only work once a
     * layout with those ids is in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = this;
        activity = this;

        // Every fragment transaction and back-stack query in this class uses this manager.
        fragmentManager = getSupportFragmentManager();

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The font comes from the app assets. The Toasty settings below are global and only take
        // effect when apply() is called.
        Typeface tpSansSerif = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        // Custom Toasty font face and size
        Toasty.Config toastyConfig = Toasty.Config.getInstance();
        toastyConfig.tintIcon(true);
        toastyConfig.setToastTypeface(tpSansSerif);
        toastyConfig.setTextSize(14);
        toastyConfig.allowQueue(true);
        toastyConfig.apply();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }

    /**
     * Same pattern as the cart badge, for the toolbar notification count. response.result must
     * hold an Integer when success is true. For example, 3 writes "3", shows the bell and makes a
     * tap open the notification screen; 0 or a failure hides it. It uses the toolbar views found
     * by updateNotifications and, unlike the cart badge, does not check for a stored user.
     */
    public void updateNotificationBadge(ApiResponse response)
    {
        if (response.success)
        {
            int _notificatoinCount;
            _notificatoinCount = (int) response.result;
            if (_notificatoinCount > 0)
            {
                /*topbar notification*/
                setNotificationCount(_notificatoinCount);
                toolbarNotificationContainer.setVisibility(View.VISIBLE);

                toolbarNotificationContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showNotifications();
                    }
                });
            }
            else
            {
                toolbarNotificationContainer.setVisibility(View.GONE);
            }
        }
        else
        {
            toolbarNotificationContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Pushes a static page for the given Category. The guard checks only screen code 16, so while
     * any static page is on top, a request for another page is ignored.
     */
    public void showStaticPage(Category page)
    {
        if (currentScreenId == 16)
        {
            return;
        }

        StaticPageFragment fragment = new StaticPageFragment();
        fragment.setPage(page);

        showFragment(fragment, "frg_static_page");
        currentScreenId = 16;
    }

    /**
     * Has no screen-code guard: every call pushes another static page chosen by index, even over
     * one already showing.
     */
    public void showStaticPageById(int pageIndex)
    {
        StaticPageFragment fragment = new StaticPageFragment();
        fragment.setPageIndex(pageIndex);

        showFragment(fragment, "frg_static_page");
        currentScreenId = 16;
    }

    /**
     * Chooses the drawer logo from the companyId integer resource. Two ids load bundled drawables
     * and one loads nothing. Every other id reads the header logo path from the saved Company and
     * loads it over the network. Picasso fits each image inside 1024 by 768 without enlarging it:
     * a 2048 by 1536 image becomes 1024 by 768, while an 800 by 600 image keeps its size.
     */
    protected void loadCompanyLogo()
    {
        //use Picasso to load company logo seprately (if available)
        int companyId = context.getResources().getInteger(R.integer.companyId);
        String logoUrl;
        Company c;
        switch (companyId)
        {
            case 60:
                Picasso.get().load(R.drawable.logo_jad)
                        .resize(1024, 768)
                        .centerInside()
                        .onlyScaleDown()
                        .into(drawerCompanyImage);
                break;
            case 179:
                Picasso.get().load(R.drawable.ic_logo_white)
                        .resize(1024, 768)
                        .centerInside()
                        .onlyScaleDown()
                        .into(drawerCompanyImage);
                break;
            case 586:
                // no logo is loaded for this company
                break;
            default:
                // A missing saved company, or an empty or null logo path, leaves both image views
                // unchanged.
                c = Company.loadCompany(context);
            if (c != null)
            {
                logoUrl = c.settingHeaderLogo;

                if (logoUrl != null && !logoUrl.equalsIgnoreCase(""))
                {
                    // The saved value is treated as a path and joined to a fixed base address.
                    logoUrl = "https://client.printshop.example/" + logoUrl;
                    RequestCreator reqLogo;

                    // A logged-in user gets the logo in the profile header image. Otherwise it
                    // goes into the image shown above the login controls.
                    if (User.getCurrentUser(context) != null)
                    {
                        reqLogo = Picasso.get().load(logoUrl);
                        reqLogo.resize(1024, 768)
                                .centerInside()
                                .onlyScaleDown()
                                .into(drawerCompanyProfileImage);
                    }
                    else
                    {
                        reqLogo = Picasso.get().load(logoUrl);
                        reqLogo.resize(1024, 768)
                                .centerInside()
                                .onlyScaleDown()
                                .into(drawerCompanyImage);
                    }
                }
            }
        }
    }


    /**
     * Binds the drawer, image chooser and cart views and routes their clicks. It then shows one of
     * two sets of rows, chosen by whether a stored user with a positive userId exists. It returns
     * before touching anything when the layout has no drawer, which leaves the chooser fields
     * null; showImageChooser, hideImageChooser and onBackPressed use them. changeCompany calls it
     * again to redraw the rows.
     */
    public void initDrawer()
    {
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_main_drawer);
        if (drawerLayout == null)
        {
            return;
        }

        imageChooserContainer = (LinearLayout) findViewById(R.id.imageChooser);

        imageChooserGalleryOption = (LinearLayout) findViewById(R.id.chooseFromGallery);
        imageChooserCameraOption = (LinearLayout) findViewById(R.id.chooseFromCamera);
        imageChooserCloseButton = (ImageView) findViewById(R.id.closeChooser);
        imageChooserTitleText = (PersianTextView) findViewById(R.id.imageChooserTitle);

        // The three chooser controls map to camera capture, gallery picking and closing. Closing
        // hides the overlay and leaves pendingImageCallback set.
        imageChooserCameraOption.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onChooseFromCamera();
            }
        });

        imageChooserGalleryOption.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onChooseFromGallery();
            }
        });

        imageChooserCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                imageChooserContainer.setVisibility(View.GONE);
            }
        });

        drawerScrollView = (ScrollView) findViewById(R.id.drawer_sv_container);

        appVersionText = (TextView) findViewById(R.id.appVersionTxt);

        drawerLoginItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_login);
        drawerDashboardItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_dashboard);
        drawerBasketListItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_basket_list);
        drawerOrderListItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_order_list);
        drawerCategoriesItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_categories);
        drawerBillOrderListItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_bill_order_list);
        drawerSendOrdersItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_send_orders);
        drawerFinancialItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_financial);
        drawerAskPriceItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_ask_price);
        drawerMessageBoxItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_message_box);
        drawerAddressItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_address);
        drawerCreditAccountItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_credit_account);
        drawerMoneyBagItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_money_bag);
        drawerContactUsItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_contact_us);
        drawerLogoutItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_logout);
        drawerChangeCompanyItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_change_company);
        drawerLoginButton = (PersianButton) findViewById(R.id.drawer_btn_drawer_item_header_login);
        drawerRegisterItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_register);
        drawerMainItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_main);
        drawerPriceListItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_price_list);
        drawerFeedbackItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_feedback);
        drawerChargeItem = (RelativeLayout) findViewById(R.id.drawer_rl_container_drawer_item_charge);

        drawerLoginContainer = (LinearLayout) findViewById(R.id.drawer_ll_container_login);
        drawerProfileContainer = (LinearLayout) findViewById(R.id.drawer_ll_container_profile);
        drawerUserText = (PersianTextView) findViewById(R.id.drawer_txt_user);
        drawerCompanyText = (PersianTextView) findViewById(R.id.drawer_txt_company);
        drawerCompanyProfileImage = (ImageView) findViewById(R.id.drawer_img_company_profile);
        drawerCompanyImage = (ImageView) findViewById(R.id.drawer_img_company);


        cartContainer = (FrameLayout) findViewById(R.id.containerCart);

        // Every drawer row uses this activity as its listener, so each click goes through onClick
        // to onDrawerItemClicked.
        drawerLoginButton.setOnClickListener(this);
        drawerLoginItem.setOnClickListener(this);
        drawerRegisterItem.setOnClickListener(this);
        drawerMainItem.setOnClickListener(this);
        drawerDashboardItem.setOnClickListener(this);
        drawerBillOrderListItem.setOnClickListener(this);
        drawerSendOrdersItem.setOnClickListener(this);
        drawerFinancialItem.setOnClickListener(this);
        drawerOrderListItem.setOnClickListener(this);
        drawerBasketListItem.setOnClickListener(this);
        drawerAskPriceItem.setOnClickListener(this);
        drawerMessageBoxItem.setOnClickListener(this);
        drawerCreditAccountItem.setOnClickListener(this);
        drawerMoneyBagItem.setOnClickListener(this);
        drawerContactUsItem.setOnClickListener(this);
        drawerLogoutItem.setOnClickListener(this);

        // The change-company row only gets a listener, and is only shown or hidden below, when the
        // companyId resource is 1. For other ids its visibility is whatever the layout sets.
        if (getResources().getInteger(R.integer
                .companyId) == 1)
        {
            drawerChangeCompanyItem.setOnClickListener(this);
        }

        drawerCategoriesItem.setOnClickListener(this);
        drawerPriceListItem.setOnClickListener(this);
        drawerChargeItem.setOnClickListener(this);
        drawerFeedbackItem.setOnClickListener(this);
        drawerAddressItem.setOnClickListener(this);

        // Shows the version label from resources followed by a fixed version string, in the form
        // label : 2.3.5.
        String strVersion = String.format("%s : %s", getString(R.string.appVersion), "2.3.5");
        appVersionText.setText(strVersion);

        User currentUser = User.getCurrentUser(context);

        // A stored user counts as logged in only with userId above 0. A stored user with userId 0
        // gets the logged-out rows.
        if (currentUser != null && currentUser.userId > 0)
        {
            drawerRegisterItem.setVisibility(View.GONE);
            drawerLoginItem.setVisibility(View.GONE);

            if (getResources().getInteger(R.integer
                    .companyId) == 1)
            {
                drawerChangeCompanyItem.setVisibility(View.GONE);
            }

            drawerLoginContainer.setVisibility(View.GONE);
            drawerAddressItem.setVisibility(View.VISIBLE);
            drawerProfileContainer.setVisibility(View.VISIBLE);
            drawerBillOrderListItem.setVisibility(View.VISIBLE);
            drawerSendOrdersItem.setVisibility(View.VISIBLE);
            drawerFinancialItem.setVisibility(View.VISIBLE);
            drawerDashboardItem.setVisibility(View.VISIBLE);
            drawerOrderListItem.setVisibility(View.VISIBLE);
            drawerBasketListItem.setVisibility(View.VISIBLE);
            drawerAskPriceItem.setVisibility(View.VISIBLE);
            drawerMessageBoxItem.setVisibility(View.VISIBLE);
            drawerCreditAccountItem.setVisibility(View.VISIBLE);
            drawerMoneyBagItem.setVisibility(View.VISIBLE);
            drawerLogoutItem.setVisibility(View.VISIBLE);
            drawerChargeItem.setVisibility(View.VISIBLE);
            drawerFeedbackItem.setVisibility(View.VISIBLE);


            // The saved company's name and the stored username fill the profile header.
            Company company = Company.loadCompany(context);

            //text viwe company
            drawerCompanyText.setText(company.name);
            //text viwe user

            drawerUserText.setText(currentUser.username);

            UploadCallback updateProfileListener = new UploadCallback()
            {
                @Override
                public void onResult(String str_result)
                {

                }

                @Override
                public void onResult(ApiResponse result)
                {
                    if (result.success)
                    {
                        User currentUser = User.getCurrentUser(context);
                    }
                }
            };
            // Asks the server for a fresh profile. The success branch of the callback only reads
            // the stored user again and changes no view.
            User.refreshProfile(context, updateProfileListener);
        }
        else
        {
            // Logged-out state hides every account-bound row and shows register, login and the
            // login header instead.
            drawerProfileContainer.setVisibility(View.GONE);
            drawerDashboardItem.setVisibility(View.GONE);
            drawerOrderListItem.setVisibility(View.GONE);
            drawerBillOrderListItem.setVisibility(View.GONE);
            drawerSendOrdersItem.setVisibility(View.GONE);
            drawerFinancialItem.setVisibility(View.GONE);
            drawerBasketListItem.setVisibility(View.GONE);
            drawerMessageBoxItem.setVisibility(View.GONE);
            drawerCreditAccountItem.setVisibility(View.GONE);
            drawerMoneyBagItem.setVisibility(View.GONE);
            drawerLogoutItem.setVisibility(View.GONE);
            drawerChargeItem.setVisibility(View.GONE);
            drawerFeedbackItem.setVisibility(View.GONE);
            drawerAddressItem.setVisibility(View.GONE);

            drawerRegisterItem.setVisibility(View.VISIBLE);
            drawerLoginItem.setVisibility(View.VISIBLE);

            if (getResources().getInteger(R.integer
                    .companyId) == 1)
            {
                drawerChangeCompanyItem.setVisibility(View.VISIBLE);
            }

            drawerLoginContainer.setVisibility(View.VISIBLE);
        }

        // Runs last. It uses the same logged-in test to decide which image view receives the
        // company logo.
        loadCompanyLogo();
    }

    /**
     * Shows the login screen unless its code, 4, is already current. The code is recorded after
     * the push, and onBackPressed restores it from the tag frg_login.
     */
    public void showLoginFragment()
    {
        if (currentScreenId == 4)
        {
            return;
        }

        showFragment(new LoginFragment(), "frg_login");
        currentScreenId = 4;
    }

    /**
     * The register and activation pages are taken off the back stack, then the login page opens
     * over the screen register was opened from; closing the login page returns to that screen.
     */
    public void onMobileActivated()
    {
        // popBackStack only queues the pops, so both run before the login transaction that
        // showLoginFragment queues. currentScreenId still holds 3 from the activation screen,
        // which lets the check for 4 pass.
        popFragments(2);
        showLoginFragment();
    }

    /**
     * Pops down to the root entry first. If the main code, 1, is already current it stops there;
     * otherwise it records 1 and, when firstShow is true, pushes a fresh main fragment. On the
     * first call currentScreenId is still 0, so the main fragment becomes the first back-stack
     * entry. With firstShow false, the remaining root entry is taken to be the main screen.
     */
    public void showMainScreen(boolean firstShow)
    {
        popToRoot();
        if (currentScreenId == 1)
        {
            return;
        }
        currentScreenId = 1;
        if (firstShow)
        {
            showFragment(new MainFragment(), "frg_main");
        }
    }

    /**
     * Same as showMainScreen(false). With back stack main, login, register and code 2, it pops two
     * entries, sets code 1 and pushes nothing.
     */
    public void showMainFragment()
    {
        popToRoot();
        if (currentScreenId == 1)
        {
            return;
        }
        currentScreenId = 1;
    }

    /**
     * Pushes the activation screen with the mobile number to activate, unless code 3 is already
     * current.
     */
    public void showMobileActivation(String mobileNumber)
    {
        if (currentScreenId == 3)
        {
            return;
        }

        MobileActivationFragment fragment = new MobileActivationFragment();
        fragment.setMobile(mobileNumber);

        showFragment(fragment, "frg_mobile_activation");
        currentScreenId = 3;
    }

    /**
     * Opened from the toolbar bell through updateNotificationBadge, guarded by code 26.
     */
    public void showNotifications()
    {
        if (currentScreenId == 26)
        {
            return;
        }

        showFragment(new NotificationFragment(), "frg_notifications");
        currentScreenId = 26;
    }

    public void showCharge()
    {
        if (currentScreenId == 27)
        {
            return;
        }

        showFragment(new ChargeFragment(), "frg_charge");
        currentScreenId = 27;
    }

    public void showContactUs()
    {
        if (currentScreenId == 28)
        {
            return;
        }

        showFragment(new ContactUsFragment(), "frg_contact_us");
        currentScreenId = 28;
    }

    /**
     * Guarded by code 49, which onBackPressed restores from frg_forgot_password.
     */
    public void showForgotPasswordFragment()
    {
        if (currentScreenId == 49)
        {
            return;
        }

        showFragment(new ForgotPasswordFragment(), "frg_forgot_password");
        currentScreenId = 49;
    }

    /**
     * Builds the recovery screen from the given ContactInfo through its factory, guarded by code
     * 29.
     */
    public void showPasswordRecovery(ContactInfo account)
    {
        if (currentScreenId == 29)
        {
            return;
        }

        showFragment(PasswordRecoveryWaysFragment.newInstance(account), "frg_password_recovery");
        currentScreenId = 29;
    }

    public void showChangePassword()
    {
        if (currentScreenId == 30)
        {
            return;
        }

        showFragment(new ChangePasswordFragment(), "frg_change_password");
        currentScreenId = 30;
    }

    public void showRegisterFragment()
    {
        if (currentScreenId == 2)
        {
            return;
        }

        showFragment(new RegisterFragment(), "frg_register");
        currentScreenId = 2;
    }

    public void showCredit()
    {
        if (currentScreenId == 15)
        {
            return;
        }

        showFragment(new CreditFragment(), "frg_credit");
        currentScreenId = 15;
    }

    /**
     * Unlike most show methods it has no guard and sets the code before pushing, so each call
     * pushes another submit-check screen.
     */
    public void showSubmitCheckFragment()
    {
        currentScreenId = 41;
        showFragment(new SubmitCheckFragment(), "frg_submit_check");
    }

    /**
     * Same as the check screen: no guard, code 42 recorded before the push.
     */
    public void showSubmitReceiptFragment()
    {
        currentScreenId = 42;
        showFragment(new SubmitReceiptFragment(), "frg_submit_receipt");
    }

    public void showFeedback()
    {
        if (currentScreenId == 24)
        {
            return;
        }

        showFragment(new FeedbackFragment(), "frg_feedback");
        currentScreenId = 24;
    }

    public void showDashboard()
    {
        if (currentScreenId == 5)
        {
            return;
        }

        showFragment(new DashboardFragment(), "frg_dashboard");
        currentScreenId = 5;
    }

    public void showArticlePage()
    {
        if (currentScreenId == 46)
        {
            return;
        }

        showFragment(new ArticlePagesFragment(), "frg_article_page");
        currentScreenId = 46;
    }

    public void showNewsPage()
    {
        if (currentScreenId == 47)
        {
            return;
        }

        showFragment(new NewsPagesFragment(), "frg_news_page");
        currentScreenId = 47;
    }

    public void showTemplatePage()
    {
        if (currentScreenId == 48)
        {
            return;
        }

        showFragment(new TemplatePagesFragment(), "frg_template_page");
        currentScreenId = 48;
    }

    /**
     * Guarded by code 32. showCart pops this screen before opening the cart.
     */
    public void showFinalizeCart()
    {
        if (currentScreenId == 32)
        {
            return;
        }

        showFragment(new FinalizeCartFragment(), "frg_finalize_cart");
        currentScreenId = 32;
    }

    /**
     * No guard, so one category screen can be pushed over another; each call records code 17.
     */
    public void showProductCategory(int categoryId, String categoryTitle)
    {
        ProductCategoryFragment fragment = new ProductCategoryFragment();
        fragment.setCategoryId(categoryId);
        fragment.setCategoryTitle(categoryTitle);

        showFragment(fragment, "frg_product_category");
        currentScreenId = 17;
    }

    public void showCart()
    {
        // finalize cart, product order and product banner screens are left before the cart opens
        if (currentScreenId == 32 || currentScreenId == 18 || currentScreenId == 44)
        {
            // popFragments leaves currentScreenId unchanged, so the check below still sees 32, 18
            // or 44 and the cart is pushed. For example, from a product order screen (18) that
            // entry is popped and the cart takes its place, and back then returns to the screen
            // under it.
            popFragments(1);
        }
        if (currentScreenId == 31)
        {
            return;
        }

        showFragment(new CartFragment(), "frg_user_cart");
        currentScreenId = 31;
    }

    /**
     * Past carts from the drawer's basket-list row, guarded by code 35.
     */
    public void showCartHistory()
    {
        if (currentScreenId == 35)
        {
            return;
        }

        showFragment(new CartHistoryFragment(), "frg_cart_history");
        currentScreenId = 35;
    }

    public void showTicketList()
    {
        if (currentScreenId == 11)
        {
            return;
        }

        showFragment(new TicketListFragment(), "frg_ticket_list");
        currentScreenId = 11;
    }

    /**
     * Guarded by code 34. The new-address and edit-address forms both use code 33.
     */
    public void showAddressList()
    {
        if (currentScreenId == 34)
        {
            return;
        }

        showFragment(new AddressListFragment(), "frg_address_list");
        currentScreenId = 34;
    }

    public void showNewAddressFragment()
    {
        if (currentScreenId == 33)
        {
            return;
        }

        showFragment(new AddressFormFragment(), "frg_new_address");
        currentScreenId = 33;
    }

    /**
     * No guard: each call pushes another order list and records code 6.
     */
    public void showOrderList()
    {
        showFragment(new OrderListFragment(), "frg_order");
        currentScreenId = 6;
    }

    /**
     * Uses a different OrderListFragment class from the one in showOrderList, under its own tag
     * and code 37.
     */
    public void showBillOrderList()
    {
        if (currentScreenId == 37)
        {
            return;
        }

        currentScreenId = 37;
        showFragment(new com.talsatra.app.talsatra.fragment.OrderListFragment(), "frg_bill_order_list");
    }

    /**
     * No guard. The code is set before the push, and each call pushes a detail screen for the
     * given order id.
     */
    public void showOrderDetail(int orderId)
    {
        currentScreenId = 7;
        OrderDetailFragment fragment = new OrderDetailFragment();
        fragment.setOrderId(orderId);
        showFragment(fragment, "frg_order_detail");
    }

    /**
     * The id argument is passed on as the cart id. There is no guard, and code 36 is set before
     * the push.
     */
    public void showCartDetail(int orderId)
    {
        currentScreenId = 36;
        CartDetailsFragment fragment = new CartDetailsFragment();
        fragment.setCartId(orderId);
        showFragment(fragment, "frg_cart_detail");
    }

    public void showTicketCreate()
    {
        if (currentScreenId == 13)
        {
            return;
        }

        showFragment(new TicketCreateFragment(), "frg_ticket_create");
        currentScreenId = 13;
    }

    /**
     * Guarded by code 12, so while one ticket detail is on top, a request for a different ticket
     * is ignored.
     */
    public void showTicketDetail(int ticketId)
    {
        if (currentScreenId == 12)
        {
            return;
        }

        TicketDetailFragment fragment = new TicketDetailFragment();
        fragment.setTicketId(ticketId);

        showFragment(fragment, "frg_ticket_detail");
        currentScreenId = 12;
    }

    public void showTransactionList()
    {
        if (currentScreenId == 14)
        {
            return;
        }

        showFragment(new TransactionListFragment(), "frg_transaction_list");
        currentScreenId = 14;
    }

    public void showAskPriceList()
    {
        if (currentScreenId == 8)
        {
            return;
        }

        showFragment(new AskPriceListFragment(), "frg_ask_price_list");
        currentScreenId = 8;
    }

    /**
     * Opens the price-request form for a product through the fragment's factory, guarded by code
     * 10.
     */
    public void showAskPriceCreate(int productId, String productTitle)
    {
        if (currentScreenId == 10)
        {
            return;
        }

        showFragment(AskPriceCreateFragment.newInstance(productId, productTitle), "frg_ask_price_create");
        currentScreenId = 10;
    }

    /**
     * Guarded by code 9, so a second detail request while one is on top is ignored whatever its
     * id.
     */
    public void showAskPriceDetail(int askPriceId)
    {
        if (currentScreenId == 9)
        {
            return;
        }

        AskPriceDetailFragment fragment = new AskPriceDetailFragment();

        fragment.setAskPriceId(askPriceId);

        showFragment(fragment, "frg_ask_price_detail");
        currentScreenId = 9;
    }

    /**
     * The single push path used by every show method. It replaces the container content, adds a
     * back-stack entry named by the tag, or "custom_tag" when the tag is null, reports the tag to
     * analytics as the screen name, and refreshes the cart badge. onBackPressed maps tags back to
     * screen codes, so a new screen needs a matching case there. commit only schedules the
     * transaction, so the fragment is not attached yet when this method returns.
     */
    public void showFragment(Fragment fragment, String tag)
    {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.activity_main_frg_container, fragment);
        transaction.addToBackStack(tag != null ? tag : "custom_tag");
        transaction.commit();

        // A null tag reaches analytics as null, even though the back-stack entry is named
        // "custom_tag".
        firebaseAnalytics.setCurrentScreen(this, tag, null);

        // For a logged-in user each navigation triggers a fresh server fetch of the cart count.
        initCart();
    }


    public void showCategoryList()
    {
        if (currentScreenId == 22)
        {
            return;
        }

        showFragment(new CategoryFragment(), "frg_category_list");
        currentScreenId = 22;
    }

    public void showPriceList()
    {
        if (currentScreenId == 25)
        {
            return;
        }

        showFragment(new PriceListFragment(), "frg_price_list");
        currentScreenId = 25;
    }

    /**
     * Both branches first hide the notification and cart badges and reset the ticket,
     * price-request and transaction cache flags. With companyId resource 1, it also clears the
     * saved company id and info and the static caches held by MainFragment, CategoryFragment and
     * UiHelper, then replaces this activity with ActivitySearchCompany. For any other id the
     * company stays, and the drawer is rebuilt and the main screen shown.
     */
    public void changeCompany()
    {
        int companyId = getResources().getInteger(R.integer
                .companyId);
        if (companyId == 1)
        {
            Company.saveCompanyId(0, context);
            Company.saveCompanyInfo("", context);

            MainFragment.categories = null;
            MainFragment.menuItems = null;
            MainFragment.homeData = null;
            MainFragment.banners = null;
            CategoryFragment.cachedCategories = null;
            UiHelper.cachedScale = null;

            // Looked up again here so the field is set even if updateNotifications has not run.
            // cartContainer has no such lookup and must already be bound.
            toolbarNotificationContainer = (FrameLayout) findViewById(R.id.activity_main_toolbar_fl_container_notification);
            toolbarNotificationContainer.setVisibility(View.GONE);
            cartContainer.setVisibility(View.GONE);

            Ticket.ticketsCached = false;
            AskPrice.cacheLoaded = false;
            Transaction.loaded = false;

            Intent searchActivityIntent = new Intent(MainActivity.this, ActivitySearchCompany.class);
            startActivity(searchActivityIntent);
            // Finishing after the start means back from the company search does not return to this
            // activity.
            finish();
        }
        else
        {
            toolbarNotificationContainer = (FrameLayout) findViewById(R.id.activity_main_toolbar_fl_container_notification);
            toolbarNotificationContainer.setVisibility(View.GONE);
            cartContainer.setVisibility(View.GONE);

            Ticket.ticketsCached = false;
            AskPrice.cacheLoaded = false;
            Transaction.loaded = false;

            // initDrawer reads the stored user again, so after a logout the logged-out rows
            // appear. showMainFragment then pops to the root entry.
            initDrawer();
            showMainFragment();
        }
    }

    /**
     * Delivers picker and camera results to pendingImageCallback as a successful ApiResponse.
     * Cancelled results, other request codes and a null callback produce no call. A gallery pick
     * passes the whole result Intent, which carries one Uri in getData, or several in getClipData
     * when multiple selection was on. A capture passes a file Uri for currentPhotoPath after
     * shrinking the photo in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            if (requestCode == REQUEST_CODE_PICK_IMAGE)
            {
                // A pick result with null data is dropped silently, so the callback never hears of
                // it.
                if (pendingImageCallback != null && data != null)
                {
                    ApiResponse response = new ApiResponse();
                    response.success = true;
                    response.result = data;

                    pendingImageCallback.onResult(response);
                }
            }
            else if (requestCode == REQUEST_CODE_CAPTURE_IMAGE)
            {
                if (pendingImageCallback != null)
                {
                    ApiResponse response = new ApiResponse();
                    response.success = true;

                    // currentPhotoPath must have been set by createImageFile in openCamera. The
                    // capture branch ignores data, because the camera wrote straight to that file.
                    File f = new File(currentPhotoPath);

                    // Same file as input and output. Sample size 2 halves each side, so a 4000 by
                    // 3000 photo is saved as 2000 by 1500 JPEG at quality 70.
                    compressImage(f, 2, 70, currentPhotoPath);

                    // The callback gets a file Uri, not the FileProvider content Uri that was
                    // handed to the camera.
                    Uri localUri = Uri.fromFile(f);

                    response.result = localUri;
                    pendingImageCallback.onResult(response);
                }
            }
        }
    }

    /**
     * Needs initDrawer to have bound the chooser overlay.
     */
    public void hideImageChooser()
    {
        imageChooserContainer.setVisibility(View.GONE);
    }

    /**
     * Local update without a server call. It shows the badge and its click handler if hidden, then
     * adds one to the count. The new number is written by the animation's end handler, not here:
     * from 2 the field becomes 3 at once and the text changes when the shrink finishes. It needs
     * cartItemCountText from initCart.
     */
    public void addToCart()
    {
        if (cartContainer.getVisibility() == View.GONE)
        {
            cartContainer.setVisibility(View.VISIBLE);

            cartContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showCart();
                }
            });
        }
        cartItemCount = cartItemCount + 1;
        animateCartBadge();
    }

    /**
     * Subtracts one. When the result drops below 1 the badge is hidden and its click handler
     * removed, for example going from 1 to 0. The animation still runs on the hidden text.
     */
    public void removeFromCart()
    {
        cartItemCount = cartItemCount - 1;

        if (cartItemCount < 1)
        {
            cartContainer.setVisibility(View.GONE);

            cartContainer.setOnClickListener(null);
        }

        animateCartBadge();
    }

    /**
     * For either code, only the first grant result is checked, and a denial shows a please-allow
     * toast. A grant launches nothing here, so the action that needed the permission has to be
     * started again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION)
        {
            if (grantResults != null && grantResults.length > 0)
            {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    UiHelper.showToast(context, getString(R.string.alert_please_allow_access));
                }
            }
        }

        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION)
        {
            if (grantResults != null && grantResults.length > 0)
            {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    UiHelper.showToast(context, getString(R.string.alert_please_allow_access));
                }
            }
        }
    }

    /**
     * The drawer is attached to the absolute right edge, so this call and onBackPressed both test
     * Gravity.RIGHT. The keyboard is hidden on every toggle, opening or closing.
     */
    public void toggleDrawer()
    {
        if (drawerLayout == null)
        {
            return;
        }

        if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
        {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
        else
        {
            drawerLayout.openDrawer(Gravity.RIGHT);
        }

        UiHelper.hideKeyboard(activity);
    }

    /**
     * Stores the callback and the picking mode, then shows the overlay; a null title becomes an
     * empty string. The picker or camera only starts once the user taps an option, and the result
     * reaches this listener through onActivityResult.
     */
    public void showImageChooser(boolean allowMultipleImages, UploadCallback listener, String title)
    {
        this.pendingImageCallback = listener;
        this.allowMultipleImages = allowMultipleImages;

        String chooserTitle = title == null ? "" : title;
        imageChooserTitleText.setText(chooserTitle);

        imageChooserContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the callback that onActivityResult will use, without showing the chooser.
     */
    public void setPendingImageCallback(UploadCallback listener)
    {
        this.pendingImageCallback = listener;
    }

    /**
     * Calls popBackStackImmediate() once for every entry above the first. With
     * getBackStackEntryCount() at 4 the loop runs for i = 4, 3, 2, three calls in all. The
     * count > 0 check matters: starting from 0, the i != 1 condition would never be met.
     */
    public void popToRoot()
    {
        int count = fragmentManager.getBackStackEntryCount();

        if (count > 0)
        {
            for (int i = count; i != 1; i--)
            {
                // The immediate variant finishes each pop before returning, so a transaction
                // committed right after popToRoot sees only the root entry. currentScreenId is
                // left for the caller to set.
                fragmentManager.popBackStackImmediate();
            }
        }
    }

    /**
     * Calls popBackStack() up to backCount times. If getBackStackEntryCount() reports 0, the main
     * screen is pushed fresh and the loop stops. Otherwise currentScreenId is left as it was, so
     * callers that test it afterwards still see the code of the screen they were on.
     */
    public void popFragments(int backCount)
    {
        for (int i = 0; i < backCount; i++)
        {
            if (fragmentManager != null)
            {
                if (fragmentManager.getBackStackEntryCount() == 0)
                {
                    showMainScreen(true);
                    return;
                }
                else
                {
                    // popBackStack only schedules the pop, so the count read on the next pass has
                    // not dropped yet. The empty-stack branch is therefore reached only when the
                    // stack was already empty on entry.
                    fragmentManager.popBackStack();
                }
            }
        }
    }

    /**
     * Runs User.logout with the listener, then changeCompany straight away without waiting for the
     * listener. For companyId 1 this finishes the activity and opens company search; otherwise the
     * drawer is rebuilt for the logged-out state and the main screen is shown.
     */
    public void clearUserSession(UploadCallback listener)
    {
        User.logout(getApplicationContext(), listener);

        changeCompany();
    }

    /**
     * Same as clearUserSession with a callback that ignores both results.
     */
    public void logout()
    {
        clearUserSession(new UploadCallback()
        {
            @Override
            public void onResult(String str_result)
            {

            }

            @Override
            public void onResult(ApiResponse result)
            {

            }
        });
    }

    /**
     * Decodes originalFile with sample size rate, writes it to newpath as JPEG at quality
     * comprate, and repeats with the rate doubled and the quality divided by four while the
     * original stays above 50000 KB. Starting at 2 and 70, the passes go 4 and 17, then 8 and 4,
     * then 16 and 1, then 32 and 0. Any exception goes to Crashlytics and is swallowed, so the
     * caller gets no failure signal.
     */
    public void compressImage(File originalFile, int rate, int comprate, String newpath)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // BitmapFactory treats inSampleSize as a power of two, rounding other values down, so
            // 3 acts like 2.
            options.inSampleSize = rate;
            FileInputStream inputStream = new FileInputStream(originalFile);

            Bitmap selectedBitmap = BitmapFactory.decodeStream(inputStream, null, options);

            inputStream.close();

            // Opening the output truncates newpath. If decoding returned null, nothing is written
            // and the file ends up empty.
            FileOutputStream outputStream = new FileOutputStream(newpath);

            if (selectedBitmap != null)
            {
                selectedBitmap.compress(Bitmap.CompressFormat.JPEG, comprate, outputStream);
            }

            outputStream.close();

            // Read after the write. When originalFile and newpath name the same file, as in the
            // capture branch, this is the size of the output just written.
            long filesize = originalFile.length();
            long filesizeInKB = filesize / 1024;

            if (filesizeInKB > 50000)
            {
                compressImage(originalFile, rate * 2, comprate / 4, newpath);
            }

            // Each level recycles its own bitmap only after any deeper pass returns, so every
            // level's bitmap stays in memory until then.
            if (selectedBitmap != null)
            {
                selectedBitmap.recycle();
            }
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Creates the target file and wraps it in a FileProvider content Uri whose authority must
     * match a provider declared for the app. The camera writes the full-size photo to that Uri. If
     * creating the file fails, only a stack trace is printed, no camera opens and the callback is
     * never called.
     */
    public void openCamera()
    {
        try
        {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri = FileProvider.getUriForFile(MainActivity.this, "com.gachindir.provider", createImageFile());
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(Intent.createChooser(cameraIntent, getString(R.string.choose_image_from_gallery)), REQUEST_CODE_CAPTURE_IMAGE);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Accepts any MIME type, not only images, and allows a single selection. The chooser title
     * comes from the gallery string.
     */
    public void openGalleryPicker()
    {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_image_from_gallery)), REQUEST_CODE_PICK_IMAGE);
    }

    /**
     * Limited to image types. Multiple selection is requested from API level 18; earlier versions
     * get a single pick, and the result arrives in getData.
     */
    public void openMultiImagePicker()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_image_from_gallery)), REQUEST_CODE_PICK_IMAGE);
    }


    /**
     * Finds the toolbar notification views on every call, so it must run before
     * updateNotificationBadge or setNotificationCount use them. A logged-in user gets an
     * asynchronous count fetch that feeds updateNotificationBadge; otherwise the bell is hidden.
     */
    public void updateNotifications()
    {
        User currentUser = User.getCurrentUser(context);

        toolbarNotificationImage = (ImageView) findViewById(R.id.activity_main_toolbar_img_notification);
        toolbarNotificationContainer = (FrameLayout) findViewById(R.id.activity_main_toolbar_fl_container_notification);
        toolbarNotificationCountText = (PersianTextView) findViewById(R.id.activity_main_toolbar_txt_notification_count);


        if (currentUser != null && currentUser.userId > 0)
        {
            UploadCallback updateNotificationCountListener = new UploadCallback()
            {
                @Override
                public void onResult(String str_result)
                {

                }

                @Override
                public void onResult(ApiResponse response)
                {
                    updateNotificationBadge(response);
                }
            };
            Notification2.fetchCount(context, updateNotificationCountListener);
        }
        else
        {
            toolbarNotificationContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns before binding anything when the layout has no toolbar, which leaves
     * toolbarTitleText null; setToolbarTitle checks for that. The action bar's own title, logo,
     * home and custom views are all turned off, so the layout's title text and menu image are the
     * only toolbar content. A tap on the menu image reaches onClick and toggles the drawer.
     */
    public void initToolbar()
    {
        toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);

        if (toolbar == null)
        {
            return;
        }

        toolbarMenuImage = (ImageView) findViewById(R.id.activity_main_toolbar_img_menu);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(false);

        toolbarMenuImage.setOnClickListener(this);

        toolbarTitleText = (PersianTextView) findViewById(R.id.activity_main_toolbar_txt_page_title);
    }

    /**
     * Does nothing when initToolbar found no toolbar.
     */
    public void setToolbarTitle(String title)
    {
        if (toolbarTitleText != null)
        {
            toolbarTitleText.setText(title);
        }
    }

    /**
     * Needs toolbarNotificationCountText, which updateNotifications finds.
     */
    public void setNotificationCount(int count)
    {
        toolbarNotificationCountText.setText(String.valueOf(count));
    }

    /**
     * Guarded by code 44. showCart pops this screen before opening the cart.
     */
    public void showProductBanner(int bannerId)
    {
        if (currentScreenId == 44)
        {
            return;
        }

        ProductGalleryFragment fragment = ProductGalleryFragment.newInstance(bannerId);

        showFragment(fragment, "frg_product_banner");
        currentScreenId = 44;
    }

    /**
     * No guard: each call pushes a new order screen for the given product and records code 18.
     */
    public void showProductOrder(int productId)
    {
        ProductOrderFragment fragment = new ProductOrderFragment();
        fragment.setProductId(productId);
        showFragment(fragment, "frg_product_order");
        currentScreenId = 18;
    }


    /**
     * The code is recorded before the push; the guard still blocks a second send-orders screen
     * whatever its type.
     */
    public void showSendOrders(int type)
    {
        if (currentScreenId == 43)
        {
            return;
        }

        currentScreenId = 43;
        showFragment(SendOrdersFragment.newInstance(type), "frg_send_orders");
    }

    public void showFinancial(int type)
    {
        if (currentScreenId == 40)
        {
            return;
        }

        currentScreenId = 40;
        showFragment(FinancialFragment.newInstance(type), "frg_financial");
    }

    /**
     * Shares code 33 and the frg_new_address tag with the new-address form. An edit cannot open
     * over a new-address form, and back restores 33 for either form.
     */
    public void showEditAddressFragment(Address address)
    {
        if (currentScreenId == 33)
        {
            return;
        }

        showFragment(AddressFormFragment.newInstance(address), "frg_new_address");
        currentScreenId = 33;
    }

    /**
     * Builds the price list for one unit through the fragment's factory, guarded by code 38.
     */
    public void showDynamicList(ProductUnit unit)
    {
        if (currentScreenId == 38)
        {
            return;
        }

        currentScreenId = 38;
        showFragment(DynamicPriceListFragment.newInstance(unit), "frg_dynamic_list");
    }

    /**
     * Registers with Pushe and passes its id to Notification2.registerPid; the response is ignored.
     */
    public void initPushNotifications()
    {
        // Starts the push service, enables its notifications and reads the device id that is then
        // sent to the server.
        Pushe.initialize(context, false);
        Pushe.setNotificationOn(context);
        String pid = Pushe.getPusheId(context);

        UploadCallback uploadCallback = new UploadCallback()
        {
            @Override
            public void onResult(String str_result)
            {

            }

            @Override
            public void onResult(ApiResponse response)
            {

            }
        };
        Notification2.registerPid(pid, context, uploadCallback);
    }

    /**
     * Runs only for a stored user. It binds the badge views again, writes the local count at once,
     * then asks the server for the current count and lets updateCartBadge correct or hide the
     * badge. showFragment calls it on every navigation. The click handler is attached here even
     * while the badge is hidden.
     */
    public void initCart()
    {
        if (User.getCurrentUser(context) == null)
        {
            return;
        }

        cartContainer = (FrameLayout) findViewById(R.id.containerCart);
        cartItemCountText = (PersianTextView) findViewById(R.id.cartItemCount);

        cartContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCart();
            }
        });

        cartItemCountText.setText(String.valueOf(cartItemCount));

        UploadCallback uploadCallback = new UploadCallback()
        {
            @Override
            public void onResult(String str_result)
            {

            }

            @Override
            public void onResult(ApiResponse response)
            {
                updateCartBadge(response);
            }
        };
        Invoice.fetchOrderCount(context, uploadCallback);
    }

    /**
     * Handles back in this order: an open drawer closes; no fragments finishes the activity; a
     * visible image chooser hides; a top fragment implementing Readiness whose isReady() returns
     * true keeps the press. Otherwise the default handling pops the top entry and the tag of the
     * new top entry restores currentScreenId. If the pop empties the back stack, the activity
     * finishes.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT))
        {
            toggleDrawer();
            return;
        }
        List<Fragment> fragments = fragmentManager.getFragments();

        if (fragments.size() == 0)
        {
            finish();
            return;
        }

        // The last element of getFragments is treated as the screen on top.
        Fragment lastFragment = fragments.get(fragments.size() - 1);

        // Dereferences the chooser overlay, so a layout without the drawer, where initDrawer bound
        // nothing, cannot reach this line with a fragment present.
        if (imageChooserContainer.getVisibility() == View.VISIBLE)
        {
            imageChooserContainer.setVisibility(View.GONE);

            return;
        }
        if ((lastFragment instanceof Readiness))
        {
            // When isReady() returns true the press is swallowed: nothing is popped and
            // currentScreenId stays as it is.
            if (((Readiness) lastFragment).isReady())
            {
                return;
            }
        }

        // The default handling pops the top back-stack entry at once, so the count and tag read
        // next describe the screen now showing.
        super.onBackPressed();

        int fragmentCount = fragmentManager.getBackStackEntryCount();
        // For example, when the main fragment was the only entry, back leaves the container empty
        // and the activity finishes instead of showing a blank screen.
        if (fragmentCount == 0)
        {
            finish();
            return;
        }
        String tag = fragmentManager.getBackStackEntryAt(fragmentCount - 1).getName();

        // A null tag leaves currentScreenId unchanged. So does any tag not listed below, such as
        // "custom_tag".
        if (tag == null)
        {
            return;
        }

        // restore the screen code of the fragment now on top
        if (tag.equals("frg_product_order"))
        {
            // Each tag below matches the one its show method passes to showFragment. A screen
            // whose tag is not listed leaves the previous code in place; that screen's guard can
            // then refuse a later request to open it.
            currentScreenId = 18;
        }

        if (tag.equals("frg_article_page"))
        {
            currentScreenId = 46;
        }
        if (tag.equals("frg_news_page"))
        {
            currentScreenId = 47;
        }
        if (tag.equals("frg_template_page"))
        {
            currentScreenId = 48;
        }
        if (tag.equals("frg_product_banner"))
        {
            currentScreenId = 44;
        }
        if (tag.equals("frg_dashboard"))
        {
            currentScreenId = 5;
        }

        if (tag.equals("frg_credit"))
        {
            currentScreenId = 15;
        }
        if (tag.equals("frg_dynamic_list"))
        {
            currentScreenId = 38;
        }

        if (tag.equals("frg_category_list"))
        {
            currentScreenId = 22;
        }

        if (tag.equals("frg_send_orders"))
        {
            currentScreenId = 43;
        }

        if (tag.equals("frg_main"))
        {
            currentScreenId = 1;
        }

        if (tag.equals("frg_financial"))
        {
            currentScreenId = 40;
        }
        if (tag.equals("frg_user_cart"))
        {
            currentScreenId = 31;
        }
        if (tag.equals("frg_cart_history"))
        {
            currentScreenId = 35;
        }
        if (tag.equals("frg_address_list"))
        {
            currentScreenId = 34;
        }
        if (tag.equals("frg_product_order_review"))
        {
            currentScreenId = 20;
        }
        if (tag.equals("frg_bill_order_list"))
        {
            currentScreenId = 37;
        }
        if (tag.equals("frg_login"))
        {
            currentScreenId = 4;
        }
        if (tag.equals("frg_forgot_password"))
        {
            currentScreenId = 49;
        }
        if (tag.equals("frg_price_list"))
        {
            currentScreenId = 25;
        }
        if (tag.equals("frg_password_recovery"))
        {
            currentScreenId = 29;
        }
        if (tag.equals("frg_order"))
        {
            currentScreenId = 6;
        }
        if (tag.equals("frg_finalize_cart"))
        {
            currentScreenId = 32;
        }
        if (tag.equals("frg_ask_price_list"))
        {
            currentScreenId = 8;
        }
        if (tag.equals("frg_ticket_list"))
        {
            currentScreenId = 11;
        }
        if (tag.equals("frg_cart_detail"))
        {
            currentScreenId = 36;
        }
        if (tag.equals("frg_product_category"))
        {
            currentScreenId = 17;
        }
        if (tag.equals("frg_register"))
        {
            currentScreenId = 2;
        }
        if (tag.equals("frg_mobile_activation"))
        {
            currentScreenId = 3;
        }
        if (tag.equals("frg_order_detail"))
        {
            currentScreenId = 7;
        }
        if (tag.equals("frg_ask_price_detail"))
        {
            currentScreenId = 9;
        }
        if (tag.equals("frg_ask_price_create"))
        {
            currentScreenId = 10;
        }
        if (tag.equals("frg_ticket_detail"))
        {
            currentScreenId = 12;
        }
        if (tag.equals("frg_ticket_create"))
        {
            currentScreenId = 13;
        }
        if (tag.equals("frg_transaction_list"))
        {
            currentScreenId = 14;
        }
        if (tag.equals("frg_static_page"))
        {
            currentScreenId = 16;
        }
        if (tag.equals("frg_feedback"))
        {
            currentScreenId = 24;
        }
        if (tag.equals("frg_notifications"))
        {
            currentScreenId = 26;
        }
        if (tag.equals("frg_charge"))
        {
            currentScreenId = 27;
        }
        if (tag.equals("frg_contact_us"))
        {
            currentScreenId = 28;
        }
        if (tag.equals("frg_change_password"))
        {
            currentScreenId = 30;
        }
        if (tag.equals("frg_new_address"))
        {
            currentScreenId = 33;
        }
        if (tag.equals("frg_submit_check"))
        {
            currentScreenId = 41;
        }
        if (tag.equals("frg_submit_receipt"))
        {
            currentScreenId = 42;
        }
    }

    /**
     * The toolbar menu image toggles the drawer and returns. Every other view id goes to
     * onDrawerItemClicked, which toggles the drawer itself after acting.
     */
    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();

        if (viewId == R.id.activity_main_toolbar_img_menu)
        {
            toggleDrawer();
            return;
        }

        onDrawerItemClicked(viewId);
    }

}

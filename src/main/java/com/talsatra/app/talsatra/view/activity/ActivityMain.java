/*
 * Main screen activity that sets up navigation, push messages and permissions. It also reacts to
 * notification taps and to payment result links that open the app. onCreate builds the UI through
 * inherited setup methods, then routes the launch intent. onNewIntent swaps in each later intent
 * with setIntent, so handlePaymentLink, which reads getIntent, sees the newest link. Payment links
 * are matched on their last path segment and answered with toasts and navigation to the order,
 * cart or sent-orders screens.
 */
package com.talsatra.app.talsatra.view.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;

import co.ronash.pushe.Pushe;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.util.UiHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ActivityMain extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initToolbar();
        initDrawer();
        updateNotifications();
        initCart();

        // Push setup failures are reported to Crashlytics rather than thrown, so the activity
        // still opens without push messages.
        try {
            Pushe.initialize(context, false);
            Pushe.setNotificationOn(context);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        showMainScreen(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int sdCardPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (sdCardPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_CAMERA_PERMISSION);
            }
        }
        onChooseFromCamera();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // NotificationReceiver sets this extra on the intent that a tapped notification opens.
            if (extras.containsKey("go_to_notification")) {
                showNotifications();
            }
        }

        // Only on a fresh start: after recreation, such as rotation, the same intent would
        // otherwise replay its payment toast and navigation.
        if (savedInstanceState == null) {
            handlePaymentLink();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void onChooseFromCamera() {

    }

    // SendOrdersFragment calls this before the bank page opens in the browser; no flag is kept.
    public void setPaymentPending(boolean paymentPending) {

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the original launch intent and the new
        // link would be missed.
        setIntent(intent);

        handlePaymentLink();
    }

    // Handles the result links of charge, order payment, cart payment and send-cart
    private void handlePaymentLink() {
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            String lastPathSegment = data.getLastPathSegment();
            // Segments compare ignoring case; a link whose segment matches none of the four
            // branches does nothing.
            if (lastPathSegment.equalsIgnoreCase("charge")) {
                try {
                    // A missing status makes equalsIgnoreCase throw, which the catch turns into
                    // the failure toast, the same as any value other than true.
                    String status = data.getQueryParameter("status");
                    if (status.equalsIgnoreCase("true")) {
                        UiHelper.showToast(context, getString(R.string.alert_charge_done));
                    } else {
                        UiHelper.showToast(context, getString(R.string.alert_charge_failed));
                    }
                } catch (Exception e) {
                    UiHelper.showToast(context, getString(R.string.alert_charge_failed));
                }
            } else if (lastPathSegment.equalsIgnoreCase("pay-order")) {
                try {
                    String status = data.getQueryParameter("status");
                    if (status.equalsIgnoreCase("true")) {
                        String order_id = data.getQueryParameter("order_id");
                        // A missing or non-numeric order_id throws NumberFormatException, which is
                        // reported as a failed payment. For example, status=true&order_id=42 calls
                        // popToRoot and then opens order 42.
                        int id = Integer.parseInt(order_id);

                        popToRoot();
                        showOrderDetail(id);

                    } else {
                        UiHelper.showToast(context, getString(R.string.alert_order_payment_failed));
                    }
                } catch (Exception e) {
                    UiHelper.showToast(context, getString(R.string.alert_order_payment_failed));
                }
            } else if (lastPathSegment.equalsIgnoreCase("cart-payment")) {
                try {
                    String status = data.getQueryParameter("status");
                    if (status.equalsIgnoreCase("true")) {
                        // This branch reads its id from the id parameter, not order_id.
                        int id = Integer.parseInt(data.getQueryParameter("id"));

                        UiHelper.showToast(context, getString(R.string.alert_order_payment_success));

                        popToRoot();
                        showCartDetail(id);

                    } else {
                        UiHelper.showToast(context, getString(R.string.alert_order_payment_failed));
                    }
                } catch (Exception e) {
                    UiHelper.showToast(context, getString(R.string.alert_order_payment_failed));
                }
            } else if (lastPathSegment.equalsIgnoreCase("send-cart")) {
                try {
                    String status = data.getQueryParameter("status");
                    // Unlike the other branches, a missing status is checked explicitly, so it
                    // shows the canceled toast instead of reaching the catch.
                    if (status != null && status.equalsIgnoreCase("true")) {

                        UiHelper.showToast(context, getString(R.string.alert_order_send_cart_success));

                        popToRoot();
                        showSendOrders(1);

                    } else {
                        UiHelper.showToast(context, getString(R.string.alert_order_send_cart_canceled));
                    }
                } catch (Exception e) {
                    // Exceptions here show the order payment failure text, not a send-cart
                    // message.
                    UiHelper.showToast(context, getString(R.string.alert_order_payment_failed));
                }
            }
        }
    }
}

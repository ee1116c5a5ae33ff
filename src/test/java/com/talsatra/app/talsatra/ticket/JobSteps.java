package com.talsatra.app.talsatra.ticket;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.Host;
import stubserver.NotificationApi;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the tickets, price-request and feedback screens, for their tests. */
public final class JobSteps {
    private static int users;

    private JobSteps() {
    }

    /** A new user of shop 1 on the server (password "pass1234"), so a test starts from no tickets or requests. */
    public static String newUser(String extra) throws Exception {
        String name = "user" + (++users) + "_" + System.nanoTime();
        JSONObject data = new JSONObject().put("password", "pass1234").put("company_id", 1).put("name", "کاربر آزمون")
                .put("email", name + "@mail.example").put("mobile", "09120000000").put("pic", "");
        if (extra != null) data.put(extra, false);
        Host.server().users().add(name, data);
        return name;
    }

    /** The user's unseen notifications in shop 1, on the server. */
    public static int unseen(int userId) {
        try {
            return Host.server().area(NotificationApi.class).unseen(Host.server().users().byId(userId), 1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen shown in ActivityMain's container, once its transaction has run. */
    public static Fragment screen(ActivityMain main) {
        Host.idle(300);
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_frg_container);
    }

    /** The user picks a small real image in the chooser the app opened last. */
    public static void pick(Activity activity) throws Exception {
        File file = new File(activity.getCacheDir(), "pick.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2196F3);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Taps the shown text under root (or the nearest clickable view around it). */
    public static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no '" + text + "' in " + Host.texts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }
}

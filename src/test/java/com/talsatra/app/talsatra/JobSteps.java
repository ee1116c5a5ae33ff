package com.talsatra.app.talsatra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsatra.app.talsatra.model.SimpleItem;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.Host;
import stubserver.NotificationApi;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the app's screens (and the server state a test sets up or reads), shared by the tests. */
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

    /** Until every request sent has had its reply handled. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Host.idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle(), 10000);
    }

    /** The user picks a small real PNG of this size in the chooser the app opened last. */
    public static void pick(Activity activity, int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), "pick-" + System.nanoTime() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2196F3);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The first shown view under root showing exactly this text, or null. */
    public static View find(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the shown text's nearest clickable view under root, as a finger on it would. */
    public static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("'" + text + "' is not shown: " + Host.texts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        Host.idle(800);
    }

    /** The list's row that shows this text, once the list holds it. */
    public static View row(RecyclerView rows, String text) {
        Host.idleUntil(() -> rowOf(rows, text) != null, 20000);
        return rowOf(rows, text);
    }

    private static View rowOf(RecyclerView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) if (Host.texts(rows.getChildAt(i)).contains(text)) return rows.getChildAt(i);
        return null;
    }

    /** Picks the spinner row with this text once the spinner lists it. */
    public static void choose(Activity activity, int spinnerId, String text) {
        Spinner spinner = activity.findViewById(spinnerId);
        Host.idleUntil(() -> index(spinner, text) >= 0, 20000);
        spinner.setSelection(index(spinner, text));
        Host.idle(300);
    }

    private static int index(Spinner spinner, String text) {
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
            if (text.equals(((SimpleItem) spinner.getAdapter().getItem(i)).name)) return i;
        return -1;
    }

    /** A pull to refresh on the layout. */
    public static void refresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}

/*
 * Host harness (written for this project): the part of the Android host that Robolectric does not
 * play, for the tests and the start command. It gives the local server's base URL and points the
 * app's Endpoints (the API's and the price-list files host) at it, creates the manifest's content
 * providers (Picasso's, Firebase's init provider), starts the activity that the app asks for with
 * startActivity, hands a browser's return link to ActivityMain, runs the main looper until an
 * asynchronous reply has arrived, and reads the screen (its texts, a screenshot).
 */
package stubserver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.view.activity.ActivityMain;
import com.talsatra.app.talsatra.view.activity.ActivitySearchCompany;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    /** The origin every Endpoints URL is written with. */
    public static final String ORIGIN = "https://api.printshop.example";
    /** The origin of the price-list files host (Endpoints.PRICE_LIST_FILES_URL); the server answers its files too. */
    public static final String FILES_ORIGIN = "https://client.printhouse.example";
    /** The one setting: a running server's base URL; unset starts the in-process server. */
    public static final String SERVER_PROPERTY = "talsatra.server";

    private static StubServer server;

    private Host() {
    }

    /** The server's base URL: the talsatra.server property, else the in-process server, started once. */
    public static synchronized String serverUrl() {
        String url = System.getProperty(SERVER_PROPERTY);
        if (url != null && !url.trim().isEmpty()) return url.trim().replaceAll("/+$", "");
        return server().baseUrl();
    }

    /** The in-process server, started on first use (its state, for tests that set it up). */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = new StubServer().start();
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start: " + e, e);
            }
            StubServer s = server;
            Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        }
        return server;
    }

    /** Rewrites every public static String of Endpoints from ORIGIN or FILES_ORIGIN to serverUrl(). */
    public static void pointEndpoints() {
        String base = serverUrl();
        try {
            Class<?> endpoints = Class.forName("com.talsatra.app.talsatra.constant.Endpoints");
            for (Field f : endpoints.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) continue;
                String value = (String) f.get(null);
                for (String origin : new String[]{ORIGIN, FILES_ORIGIN})
                    if (value != null && value.startsWith(origin)) f.set(null, base + value.substring(origin.length()));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper in 50 ms steps until done holds; fails after timeoutMs. */
    public static void idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("nothing arrived within " + timeoutMs + " ms");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted");
            }
        }
    }

    /**
     * What Android does before the first activity: the Endpoints point at the server and the
     * manifest's content providers exist (Robolectric creates none by itself).
     */
    public static void boot() {
        pointEndpoints();
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    /** Starts the launcher activity the way Android does, after boot(). */
    public static <T extends Activity> ActivityController<T> launch(Class<T> launcher) {
        boot();
        return Robolectric.buildActivity(launcher).setup();
    }

    /**
     * Starts the app's activity that `from` asked for with startActivity, as Android would; null
     * when it asked for none. Intents for other apps (a permission prompt, a browser) are passed
     * over: nobody answers them.
     */
    public static ActivityController<? extends Activity> follow(Activity from) {
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) return Robolectric.buildActivity(activityClass(next), next).setup();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The way into the app for a test or a run: the launcher (the shop search) lists the shops, the
     * shop whose name holds `shop` is tapped, and the ActivityMain it starts runs on its home screen.
     * With a username, that user logs in through the app's own User.login before ActivityMain
     * starts (as after a login in an earlier session). Returns ActivityMain's controller.
     */
    public static ActivityController<ActivityMain> startMain(String shop, String username, String password) {
        ActivitySearchCompany search = launch(ActivitySearchCompany.class).get();
        RecyclerView list = search.findViewById(R.id.activity_search_company_recycle);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
        idle(300);
        return pickShop(search, shop, username, password);
    }

    /** On the listed shops of the search screen: taps the shop, logs in if asked, starts ActivityMain. */
    @SuppressWarnings("unchecked")
    public static ActivityController<ActivityMain> pickShop(ActivitySearchCompany search, String shop, String username, String password) {
        RecyclerView list = search.findViewById(R.id.activity_search_company_recycle);
        View row = null;
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            if (texts(list.getChildAt(i)).toString().contains(shop))
                row = list.getChildAt(i).findViewById(R.id.holder_company_cv_container);
        }
        if (row == null) throw new AssertionError("no shop named '" + shop + "' on the search screen: " + texts(list));
        row.performClick();
        idleUntil(search::isFinishing, 20000);
        if (username != null) {
            final boolean[] done = {false};
            User.login(username, password, search.getApplicationContext(), new UploadCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    if (!response.success) throw new AssertionError("login failed: " + response.messages);
                    done[0] = true;
                }

                @Override
                public void onResult(String message) {
                }
            });
            idleUntil(() -> done[0], 20000);
        }
        ActivityController<ActivityMain> main = (ActivityController<ActivityMain>) follow(search);
        idle(1500);
        return main;
    }

    /** A browser's return link (e.g. talsatra://payment/charge?status=false) reaching the running ActivityMain. */
    public static void openLink(ActivityController<ActivityMain> main, String link) {
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        idle(300);
    }

    /**
     * The browser's part of an online payment: the bank page ActivityMain opened last is visited
     * (the Bank stand-in answers), and the bank's return link is handed back to ActivityMain.
     * Returns that link.
     */
    public static String payAtBank(ActivityController<ActivityMain> main) {
        String page = null;
        for (Intent next; (next = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction()) && next.getData() != null
                    && next.getData().getPath() != null && next.getData().getPath().endsWith("/frontend/web/bank")) page = next.getDataString();
        }
        if (page == null) throw new AssertionError("the app opened no bank page");
        String link = Bank.visit(page);
        openLink(main, link);
        return link;
    }

    /** Runs the main looper for about ms milliseconds (animations, posted work, replies). */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (System.currentTimeMillis() < end);
    }

    /** The texts of the shown TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

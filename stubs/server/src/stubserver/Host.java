/*
 * Host harness for the local replacement of the print shop's REST server (written for this
 * project): gives tests and the start command the server's base URL, points the app's Endpoints at
 * it, and runs the main looper until an asynchronous reply has arrived.
 */
package stubserver;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    /** The origin every Endpoints URL is written with. */
    public static final String ORIGIN = "https://api.printshop.example";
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

    /** Rewrites every public static String of Endpoints from ORIGIN to serverUrl(). */
    public static void pointEndpoints() {
        String base = serverUrl();
        try {
            Class<?> endpoints = Class.forName("com.talsatra.app.talsatra.constant.Endpoints");
            for (Field f : endpoints.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) continue;
                String value = (String) f.get(null);
                if (value != null && value.startsWith(ORIGIN)) f.set(null, base + value.substring(ORIGIN.length()));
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
}

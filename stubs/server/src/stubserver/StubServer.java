/*
 * Local replacement of the print shop's REST server (the https://api.printshop.example/api/...
 * endpoints), written for this project from the app's own calls (ApiClient, Endpoints and the
 * model parsers). Plain Java on the JDK's HttpServer, bound to 127.0.0.1 on a free port. State
 * lives in memory, seeded once per server from /seed.json (stubs/server/data).
 *
 * An area is one class stubserver.<Name>Api, listed once in start(): public, with a constructor
 * (StubServer) that reads its seed via seed("<name>") and a method register(StubServer) that adds
 * its routes with route(path, handler). A listed class that does not exist yet is skipped.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    /** One endpoint: returns the envelope's result (or a whole {@link Reply}), or throws. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private final JSONObject seed;
    private final Users users;
    private final Payments payments = new Payments();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<Class<?>, Object> areas = new HashMap<>();
    private final Object lock = new Object();
    private HttpServer http;
    private ExecutorService executor;

    /** A server seeded from /seed.json on the class path. */
    public StubServer() {
        this(readSeed());
    }

    public StubServer(JSONObject seed) {
        this.seed = seed;
        this.users = new Users(seed("account"));
    }

    /** Registers every area (one line each), then listens on 127.0.0.1 at a free port. */
    public StubServer start() throws IOException {
        register("CompanyApi");
        register("AccountApi");
        register("CatalogueApi");
        register("ProductApi");
        register("BannerApi");
        register("CartApi");
        register("FinanceApi");
        register("TicketApi");
        register("AskPriceApi");
        register("ContentApi");
        register("NotificationApi");

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        // The dispatcher thread takes its daemon flag from the thread that starts it; a daemon
        // dispatcher never keeps a test or start JVM alive.
        Thread starter = new Thread(http::start, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        http = null;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Adds a route; path as in Endpoints without the origin, e.g. "/api/city/get-states". */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** The seed data of one area (the top-level key of seed.json); empty when absent. */
    public JSONObject seed(String area) {
        JSONObject o = seed.optJSONObject(area);
        return o != null ? o : new JSONObject();
    }

    /** The online payments opened for the bank page. */
    public Payments payments() {
        return payments;
    }

    public Users users() {
        return users;
    }

    /** The registered instance of an area class, so areas can read each other's state. */
    public <T> T area(Class<T> type) {
        return type.cast(areas.get(type));
    }

    private void register(String name) {
        Class<?> type;
        try {
            type = Class.forName("stubserver." + name, true, StubServer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return;
        }
        try {
            Object area = type.getConstructor(StubServer.class).newInstance(this);
            areas.put(type, area);
            type.getMethod("register", StubServer.class).invoke(area, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("area " + name + ": " + e, e);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            Handler handler = routes.get(path);
            if (handler == null) {
                reply = Reply.fail(404, "آدرس درخواست شده یافت نشد: " + path);
            } else {
                Request request = Multipart.read(this, ex);
                synchronized (lock) {
                    reply = Reply.of(handler.handle(request));
                }
            }
        } catch (ApiError e) {
            reply = e.reply();
        } catch (Throwable e) {
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            reply = Reply.fail(500, message);
        }
        write(ex, reply);
    }

    private static void write(HttpExchange ex, Reply reply) throws IOException {
        byte[] body = reply.body();
        ex.getResponseHeaders().set("Content-Type", reply.contentType());
        ex.sendResponseHeaders(reply.httpStatus(), body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject readSeed() {
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json is not on the class path");
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read seed.json: " + e.getMessage(), e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A deep copy of a seed array/object, so handing it out never exposes the state itself. */
    static JSONArray copy(JSONArray a) {
        try {
            return new JSONArray(a.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

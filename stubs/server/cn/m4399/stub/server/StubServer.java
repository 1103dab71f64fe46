// Stand-in for the platform's HTTP API (the servers the SDK's ApiUrls point at): the JDK's HTTP
// server on 127.0.0.1 at a free port, started in-process by the tests and the example game.
// Each area of the API is one class registering its paths; add an area with one line below.
package cn.m4399.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    /** One area of the API: registers its paths on the server. */
    public interface Area {
        void register(StubServer server);
    }

    /** Answers one path from the request's params (query and form body). */
    public interface Route {
        JSONObject answer(Map<String, String> params) throws Exception;
    }

    /** Answers one path with a page (HTML text) from the request's params. */
    public interface Page {
        String answer(Map<String, String> params) throws Exception;
    }

    /** Answers one path with raw bytes (a file to download); null is a 404. */
    public interface FileRoute {
        byte[] answer(Map<String, String> params) throws Exception;
    }

    private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
    private final Map<String, Page> pages = new ConcurrentHashMap<String, Page>();
    private final Map<String, FileRoute> files = new ConcurrentHashMap<String, FileRoute>();
    private final HttpServer http;

    public final ConfigApi config = add(new ConfigApi());
    public final UserApi users = add(new UserApi());
    public final PayApi pay = add(new PayApi());
    public final CouponApi coupons = add(new CouponApi(users, pay));
    public final LoginApi login = add(new LoginApi());
    public final CaptchaApi captcha = add(new CaptchaApi());
    public final AssistApi assist = add(new AssistApi(users));
    public final PhoneApi phone = add(new PhoneApi(users));
    public final AccountApi account = add(new AccountApi(users));
    public final UpdateApi updates = add(new UpdateApi());

    public StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    private <T extends Area> T add(T area) {
        area.register(this);
        return area;
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public void page(String path, Page page) {
        pages.put(path, page);
    }

    public void file(String path, FileRoute route) {
        files.put(path, route);
    }

    /** The base address to give ApiUrls.setBaseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        String type = "application/json; charset=utf-8";
        FileRoute file = files.get(exchange.getRequestURI().getPath());
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            if (file != null) {
                sendFile(exchange, file.answer(params));
                return;
            }
            Route route = routes.get(exchange.getRequestURI().getPath());
            Page page = pages.get(exchange.getRequestURI().getPath());
            if (page != null) {
                reply = page.answer(params);
                type = "text/html; charset=utf-8";
            } else {
                reply = (route == null ? error(404, "no such path") : route.answer(params)).toString();
            }
        } catch (Exception e) {
            reply = error(500, String.valueOf(e)).toString();
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendFile(HttpExchange exchange, byte[] bytes) throws IOException {
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static JSONObject ok(Object result) throws Exception {
        return new JSONObject().put("code", 200).put("message", "").put("result", result);
    }

    public static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

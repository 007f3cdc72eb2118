// Stand-in for the platform's HTTP server, used by the tests and the example.
package platformserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PlatformServer {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String CURRENCY = "CNY";
    // the products on sale and their prices in CURRENCY
    private static final Map<String, String> PRICES = new LinkedHashMap<String, String>();

    static {
        PRICES.put("gem_60", "6.00");
        PRICES.put("gem_300", "30.00");
        PRICES.put("gem_980", "98.00");
    }

    private static class User {
        String uid;
        String token;
        int type;
    }

    private static class Order {
        String id;
        String payId;
        boolean test;
        String price;
        String currency;
        boolean confirmed;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final String host;

    private final Map<String, List<Map<String, String>>> recorded = new HashMap<String, List<Map<String, String>>>();
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, String> deviceUids = new HashMap<String, String>();
    private final Map<String, String> wxUids = new HashMap<String, String>();
    private final Map<String, Order> orders = new HashMap<String, Order>();
    private final Map<String, Integer> authStatus = new HashMap<String, Integer>();
    private final Set<String> failing = new HashSet<String>();
    private int userCounter = 10001;
    private int guestCounter = 10001;
    private int orderCounter = 10001;

    private PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "platform-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static PlatformServer start() {
        try {
            PlatformServer s = new PlatformServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the platform server", e);
        }
    }

    public String getHost() {
        return host;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = recorded.get(path);
        List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
        if (list != null) {
            for (Map<String, String> m : list) {
                copy.add(new LinkedHashMap<String, String>(m));
            }
        }
        return copy;
    }

    public synchronized Map<String, String> last(String path) {
        List<Map<String, String>> list = recorded.get(path);
        if (list == null || list.isEmpty()) {
            return null;
        }
        return new LinkedHashMap<String, String>(list.get(list.size() - 1));
    }

    public synchronized void clear() {
        recorded.clear();
    }

    public synchronized void setAuthStatus(String uid, int status) {
        authStatus.put(uid, status);
    }

    public synchronized void setFailing(String path, boolean fail) {
        if (fail) {
            failing.add(path);
        } else {
            failing.remove(path);
        }
    }

    public synchronized boolean isConfirmed(String orderId) {
        Order o = orders.get(orderId);
        return o != null && o.confirmed;
    }

    public synchronized boolean isTestOrder(String orderId) {
        Order o = orders.get(orderId);
        return o != null && o.test;
    }

    // ---- dispatch ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
            boolean fail;
            synchronized (this) {
                List<Map<String, String>> list = recorded.get(path);
                if (list == null) {
                    list = new ArrayList<Map<String, String>>();
                    recorded.put(path, list);
                }
                list.add(p);
                fail = failing.contains(path);
            }
            if (fail) {
                send(ex, 500, null, null);
                return;
            }
            if (path.startsWith("/api/")) {
                JSONObject answer = api(path, p);
                if (answer == null) {
                    send(ex, 404, null, null);
                } else {
                    send(ex, 200, JSON, answer.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/web/")) {
                String page = page(path, p);
                if (page == null) {
                    send(ex, 404, null, null);
                } else {
                    send(ex, 200, HTML, page.getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                byte[] png = image(path.substring(5, path.length() - 4));
                if (png == null) {
                    send(ex, 404, null, null);
                } else {
                    send(ex, 200, "image/png", png);
                }
            } else {
                send(ex, 404, null, null);
            }
        } catch (Exception e) {
            try {
                send(ex, 500, null, null);
            } catch (IOException ignored) {
                // the answer was already under way
            }
        } finally {
            ex.close();
        }
    }

    private synchronized JSONObject api(String path, Map<String, String> p) throws JSONException {
        if (path.equals("/api/auto_login")) {
            if (empty(p.get("md5")) || empty(p.get("device_id"))) {
                return status(500).put("messages", "missing md5 or device_id");
            }
            return loginAs(deviceUids, p.get("device_id"), "u", 1);
        } else if (path.equals("/api/guest_login")) {
            if (empty(p.get("device_id"))) {
                return status(500).put("messages", "missing device_id");
            }
            User u = new User();
            u.uid = "g" + (guestCounter++);
            u.type = 2;
            u.token = newToken();
            users.put(u.uid, u);
            return login(u);
        } else if (path.equals("/api/silence_login")) {
            User u = users.get(p.get("uid"));
            if (u == null || empty(p.get("token")) || !p.get("token").equals(u.token)) {
                return status(505).put("messages", "invalid uid or token");
            }
            return login(u);
        } else if (path.equals("/api/check_auth")) {
            if (empty(p.get("package_name"))) {
                return status(400);
            }
            String uid = p.get("uid");
            Integer st = authStatus.get(uid);
            int value = st != null ? st : (users.containsKey(uid) ? 0 : 2001);
            return status(200).put("data", new JSONObject().put("status", value));
        } else if (path.equals("/api/info_board")) {
            JSONArray content = new JSONArray();
            content.put(new JSONObject().put("url", host + "/web/news/1")
                    .put("html", "<html><body><h3>公告 1</h3><p>app " + html(str(p.get("app_id")))
                            + "</p></body></html>"));
            content.put(new JSONObject().put("url", host + "/web/news/2")
                    .put("html", "<html><body><h3>公告 2</h3></body></html>"));
            JSONObject data = new JSONObject().put("close_url", host + "/img/close.png")
                    .put("msg", "今日不再显示").put("content", content);
            return status(200).put("data", data);
        } else if (path.equals("/api/navigation")) {
            JSONArray items = new JSONArray();
            items.put(new JSONObject().put("title", "首页").put("image_url", "/img/item1.png")
                    .put("url", host + "/web/home"));
            items.put(new JSONObject().put("title", "客服").put("image_url", "/img/item2.png")
                    .put("url", host + "/web/service"));
            JSONObject nav = new JSONObject().put("version_code", "2")
                    .put("icon", new JSONObject().put("pic_url", "/img/nav_icon.png"))
                    .put("bg", new JSONObject().put("pic_url", "/img/nav_bg.png"))
                    .put("items", items);
            JSONObject frame = new JSONObject().put("title", "Cytalor").put("bg_color", "#3366CC")
                    .put("text_color", "#FFFFFF");
            JSONObject data = new JSONObject().put("web_frame_color", "#3366CC").put("frame", frame)
                    .put("navigation", nav);
            return status(200).put("data", data);
        } else if (path.equals("/api/order")) {
            return order(p);
        } else if (path.equals("/api/pay_result/alipay") || path.equals("/api/pay_result/wechat")
                || path.equals("/api/pay_result/samsung")) {
            Order o = orders.get(p.get("order_id"));
            if (o == null) {
                return status(404).put("message", "unknown order");
            }
            o.confirmed = true;
            JSONObject data = new JSONObject().put("pay_id", o.payId).put("desc", o.payId + " x1")
                    .put("price", o.price).put("price_currency_code", o.currency);
            return status(200).put("message", "ok").put("data", data);
        } else if (path.equals("/api/wx_code")) {
            if (empty(p.get("code"))) {
                return status(400);
            }
            return loginAs(wxUids, p.get("code"), "w", 3);
        } else if (path.equals("/api/pay_type") || path.equals("/api/play_init")
                || path.equals("/api/event") || path.equals("/api/consume")) {
            return status(200);
        }
        return null;
    }

    // the user that key (a device or a WeChat code) stands for, made on first use, with a new token
    private JSONObject loginAs(Map<String, String> uids, String key, String prefix, int type) throws JSONException {
        User u = users.get(uids.get(key));
        if (u == null) {
            u = new User();
            u.uid = prefix + (userCounter++);
            u.type = type;
            users.put(u.uid, u);
            uids.put(key, u.uid);
        }
        u.token = newToken();
        return login(u);
    }

    private JSONObject login(User u) throws JSONException {
        JSONObject data = new JSONObject().put("uid", u.uid).put("token", u.token).put("type", u.type)
                .put("user_name", "player_" + u.uid).put("is_guest", u.type == 2 ? 1 : 0);
        return status(200).put("data", data);
    }

    private JSONObject order(Map<String, String> p) throws JSONException {
        String payType = p.get("paytype");
        boolean knownType = "alipay".equals(payType) || "wechat".equals(payType) || "samsung".equals(payType);
        if (!PRICES.containsKey(p.get("pay_id")) || !knownType) {
            return status(400).put("message", "bad order");
        }
        Order o = new Order();
        o.id = "o" + (orderCounter++);
        o.payId = p.get("pay_id");
        o.test = "1".equals(p.get("pay_test"));
        o.price = PRICES.get(o.payId);
        o.currency = CURRENCY;
        orders.put(o.id, o);
        JSONObject data = new JSONObject().put("orderId", o.id).put("price", o.price);
        if (payType.equals("alipay")) {
            data.put("signData", "app_id=" + str(p.get("app_id")) + "&out_trade_no=" + o.id
                    + "&total_amount=" + o.price + "&subject=" + o.payId);
        } else if (payType.equals("wechat")) {
            String nonce = newToken().substring(0, 16);
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String prepay = "wx" + o.id;
            String sign = md5("wx_demo&1900000109&" + prepay + "&" + nonce + "&" + timestamp + "&Sign=WXPay");
            JSONObject req = new JSONObject().put("appid", "wx_demo").put("partnerid", "1900000109")
                    .put("prepayid", prepay).put("noncestr", nonce).put("timestamp", timestamp)
                    .put("package", "Sign=WXPay").put("sign", sign);
            data.put("signData", req.toString());
        }
        return status(200).put("data", data);
    }

    // ---- pages ----

    private String page(String path, Map<String, String> p) {
        if (path.equals("/web/main")) {
            return doc("登录",
                    "<button id=\"guest\" onclick=\"guestLogin()\">游客/账号登录</button>\n"
                    + "<button id=\"wx\" onclick=\"window.CytalorPfJs.clickOnAndroidForWXLogin()\">微信登录</button>\n"
                    + closeLink()
                    + "<script>\n"
                    + "function post(url, body) {\n"
                    + "    return fetch(url, {method: 'POST', body: body,\n"
                    + "        headers: {'Content-Type': 'application/x-www-form-urlencoded'}})\n"
                    + "        .then(function (r) { return r.json(); });\n"
                    + "}\n"
                    + "function guestLogin() {\n"
                    + "    post('/api/guest_login', location.search.substring(1)).then(function (json) {\n"
                    + "        window.CytalorPfJs.clickOnAndroidForLogin(JSON.stringify(json.data));\n"
                    + "    });\n"
                    + "}\n"
                    + "function sendCode(params) {\n"
                    + "    var body = typeof params === 'string' ? params : new URLSearchParams(params).toString();\n"
                    + "    post('/api/wx_code', body).then(function (json) {\n"
                    + "        if (json.status == 200) {\n"
                    + "            window.CytalorPfJs.clickOnAndroidForLogin(JSON.stringify(json.data));\n"
                    + "        }\n"
                    + "    });\n"
                    + "}\n"
                    + "</script>\n");
        } else if (path.equals("/web/authentication")) {
            return doc("实名认证", "<p>实名认证</p>\n" + closeLink());
        } else if (path.equals("/web/payment_list") || path.equals("/web/select_pay")) {
            // the payment list offers every product, the product's own page only that one
            StringBuilder body = new StringBuilder();
            for (String payId : empty(p.get("pay_id")) ? PRICES.keySet() : Collections.singleton(p.get("pay_id"))) {
                String arg = html(js(payId));
                body.append("<p>").append(html(payId)).append(" ").append(str(PRICES.get(payId))).append(" ")
                        .append(CURRENCY).append("</p>\n").append(payButton("支付宝", arg, 1))
                        .append(payButton("微信支付", arg, 2)).append(payButton("微信插件支付", arg, 3));
            }
            return doc("支付", body + closeLink());
        } else if (path.equals("/web/home")) {
            return doc("首页", "");
        } else if (path.equals("/web/service")) {
            return doc("客服", "");
        } else if (path.matches("/web/news/[0-9]+")) {
            return doc("公告 " + path.substring("/web/news/".length()), "");
        }
        return null;
    }

    private static String payButton(String label, String arg, int type) {
        return "<button onclick=\"window.CytalorPfJs.clickOnAndroidForPay('" + arg + "', " + type + ")\">"
                + label + "</button>\n";
    }

    private static String closeLink() {
        return "<a href=\"#\" id=\"close\" onclick=\"window.CytalorPfJs.clickOnAndroidForCloseView(); return false;\">关闭</a>\n";
    }

    private static String doc(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n"
                + "<body><h1>" + title + "</h1>\n" + body + "</body></html>\n";
    }

    private static byte[] image(String name) throws IOException {
        if (!name.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        File f = new File("stubs/platformserver/img/" + name + ".png");
        if (!f.isFile()) {
            return null;
        }
        InputStream in = new FileInputStream(f);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    // ---- helpers ----

    private static JSONObject status(int code) throws JSONException {
        return new JSONObject().put("status", code);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String js(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static void parseForm(String s, Map<String, String> into) throws UnsupportedEncodingException {
        if (empty(s)) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}

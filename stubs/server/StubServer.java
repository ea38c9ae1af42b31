/*
 * Stand-in for the SDK's server (not the real one): a small HTTP server on loopback that does the
 * work behind every path the SDK sends to. It checks each request's app_id and md5 sign, keeps
 * accounts, tokens, third-party links, roles and orders in memory, checks Google Play purchases
 * against the app's Google Play key, and serves a plain page for each web path, whose buttons call
 * the SDK's JS bridge. Its settings come from a properties file and key=value arguments.
 *
 *   java server.StubServer stubs/server/settings.properties [key=value ...]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    private final Properties settings = new Properties();
    private final HttpServer http;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private final Map<String, Account> byRefreshToken = new HashMap<>();
    /** "type:openid" to the account it is linked to. */
    private final Map<String, Account> links = new HashMap<>();
    /** Bind tickets (ext) waiting for post-second-bind: {link key, account asking, account holding}. */
    private final Map<String, Object[]> bindTickets = new HashMap<>();
    private final Map<String, Map<String, String>> orders = new HashMap<>();
    private int nextUid = 10001;
    /** The address the SDK reached this server at, for the picture links it hands out. */
    private String host;

    static final class Account {
        String user;
        String password;
        String uid;
        /** Secrets handed out for third-party sign-in, accepted as passwords. */
        List<String> secrets = new ArrayList<>();
        Map<String, Map<String, String>> roles = new LinkedHashMap<>();
    }

    private StubServer(Properties settings) throws Exception {
        this.settings.putAll(settings);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(setting("port"))), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
    }

    /** Starts the server with the settings file, each "key=value" override replacing a setting. */
    public static StubServer start(File settingsFile, String... overrides) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(settingsFile)) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (String override : overrides) {
            int eq = override.indexOf('=');
            settings.setProperty(override.substring(0, eq), override.substring(eq + 1));
        }
        return new StubServer(settings);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        String[] overrides = new String[Math.max(0, args.length - 1)];
        System.arraycopy(args, Math.min(1, args.length), overrides, 0, overrides.length);
        StubServer server = start(new File(args.length > 0 ? args[0] : "stubs/server/settings.properties"), overrides);
        System.out.println("stand-in server on loopback port " + server.setting("port"));
    }

    private String setting(String key) {
        return settings.getProperty(key, "");
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath().replaceFirst("^/", "");
        if ("GET".equals(exchange.getRequestMethod())) {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery(), true);
            if (path.startsWith("img/")) {
                send(exchange, 200, "image/png", png(path.hashCode()));
            } else {
                String page = page(path, query, exchange.getRequestHeaders().getFirst("Authorization"));
                send(exchange, page == null ? 404 : 200, "text/html; charset=utf-8",
                        (page == null ? "Not found" : page).getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        // The SDK writes its form body unencoded, so values are taken as they stand.
        Map<String, String> params = parse(body.toString(StandardCharsets.UTF_8), false);
        JSONObject answer;
        if (!setting("app_id").equals(params.get("app_id")) || !signed(params)) {
            answer = error("签名错误");
        } else {
            host = exchange.getRequestHeaders().getFirst("Host");
            answer = api(path, params, account(exchange.getRequestHeaders().getFirst("Authorization")));
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject api(String path, Map<String, String> p, Object caller) throws Exception {
        Account me = caller instanceof Account ? (Account) caller : null;
        switch (path) {
            case "api/home/init":
                return ok(new JSONObject().put("device_id", p.get("device_id")).put("channel", p.get("channel")));
            case "api/home/get-relate-key":
                return ok(new JSONObject().put("googlePayBase64", setting("google.play_key"))
                        .put("googleWebClientId", setting("google.web_client_id")));
            case "api/third/get-notice":
                return ok(new JSONObject().put("show", setting("notice.show")).put("text", setting("notice.text")).toString());
            case "api/user/register":
                return register(p);
            case "api/oauth/token":
                return token(p);
            case "api/user/check-auth2-user":
                return thirdPartyLogin(p);
            case "api/user/post-user-bind":
                return bind(p);
            case "api/user/post-second-bind":
                return secondBind(p);
            case "api/pay/google-notify":
                return googleNotify(p);
            default:
                break;
        }
        if (caller == null) {
            return error("请先登录");
        }
        if (me == null) {
            return new JSONObject().put("code", "1002").put("error", "登录已过期");
        }
        switch (path) {
            case "api/user/verification":
                return ok(new JSONObject().put("uid", me.uid).put("user", me.user));
            case "api/home/create-role":
                Map<String, String> role = new TreeMap<>(p);
                role.keySet().retainAll(List.of("role_id", "role_name", "role_level", "vip_level", "server_id"));
                me.roles.put(p.get("role_id"), role);
                return ok(new JSONObject().put("role_id", p.get("role_id")));
            case "api/third/get-activity":
                return ok(promotion().toString());
            case "api/third/check-order":
                return ok(new JSONObject().put("default", Integer.parseInt(setting("payment.default"))).toString());
            case "api/pay/preloaded":
                return preload(p, me);
            default:
                return error("未知接口 " + path);
        }
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String user = p.getOrDefault("user", "");
        if (user.isEmpty() || p.getOrDefault("password", "").isEmpty()) {
            return error("账号和密码不能为空");
        }
        if (accounts.containsKey(user)) {
            return error("账号已存在");
        }
        Account account = newAccount(user, p.get("password"));
        return ok(new JSONObject().put("user", account.user).put("uid", account.uid));
    }

    private Account newAccount(String user, String password) {
        Account account = new Account();
        account.user = user;
        account.password = password;
        account.uid = String.valueOf(nextUid++);
        accounts.put(user, account);
        return account;
    }

    private JSONObject token(Map<String, String> p) throws JSONException {
        Account account;
        if (p.containsKey("refresh_token")) {
            account = byRefreshToken.remove(p.get("refresh_token"));
            if (account == null) {
                return error("刷新令牌无效");
            }
        } else {
            account = login(p.get("username"), p.get("password"));
            if (account == null) {
                return error("账号或密码错误");
            }
        }
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        String refreshToken = UUID.randomUUID().toString().replace("-", "");
        long ttl = Long.parseLong(setting("token.ttl"));
        byToken.put(accessToken, account);
        tokenExpiry.put(accessToken, System.currentTimeMillis() + ttl * 1000);
        byRefreshToken.put(refreshToken, account);
        return ok(new JSONObject().put("access_token", accessToken).put("token_type", "Bearer")
                .put("expires_in", String.valueOf(ttl)).put("refresh_token", refreshToken));
    }

    private Account login(String user, String password) {
        Account account = accounts.get(user);
        if (account == null || password == null) {
            return null;
        }
        return password.equals(account.password) || account.secrets.contains(password) ? account : null;
    }

    /** The account an Authorization header names, Boolean.FALSE for an expired token, null for none. */
    private Object account(String authorization) {
        String token = authorization == null ? "" : authorization.substring(authorization.indexOf(' ') + 1);
        Account account = byToken.get(token);
        if (account == null) {
            return null;
        }
        return tokenExpiry.get(token) > System.currentTimeMillis() ? account : Boolean.FALSE;
    }

    private JSONObject thirdPartyLogin(Map<String, String> p) throws JSONException {
        String type = p.getOrDefault("type", "");
        String openId = p.getOrDefault("openid", "");
        if (openId.isEmpty() || p.getOrDefault("access_token", "").isEmpty()) {
            return error("第三方登录信息不完整");
        }
        Account account = links.get(type + ":" + openId);
        if (account == null) {
            account = newAccount(type + "_" + openId, UUID.randomUUID().toString());
            links.put(type + ":" + openId, account);
        }
        String secret = UUID.randomUUID().toString().replace("-", "");
        account.secrets.add(secret);
        return ok(new JSONObject().put("user", account.user).put("password", secret));
    }

    private JSONObject bind(Map<String, String> p) throws JSONException {
        Account account = login(p.get("user"), p.get("password"));
        if (account == null) {
            return error("账号或密码错误");
        }
        String key = p.get("type") + ":" + p.get("openid");
        Account holder = links.get(key);
        JSONObject data = new JSONObject().put("ext", "");
        if (holder == null) {
            links.put(key, account);
            return ok(data.put("reg_type", "0").put("send_msg", "绑定成功"));
        }
        if (holder == account) {
            return ok(data.put("reg_type", "1").put("send_msg", "该第三方账号已绑定此账号"));
        }
        String ticket = UUID.randomUUID().toString();
        bindTickets.put(ticket, new Object[]{key, account, holder});
        JSONObject roles = new JSONObject().put("role_a", roleInfo(account)).put("role_b", roleInfo(holder));
        return ok(data.put("ext", ticket).put("reg_type", holder.roles.isEmpty() ? "2" : "3").put("role_info", roles));
    }

    private static JSONObject roleInfo(Account account) throws JSONException {
        StringBuilder text = new StringBuilder(account.user);
        for (Map<String, String> role : account.roles.values()) {
            text.append(' ').append(role.get("role_name")).append(" Lv.").append(role.getOrDefault("role_level", "1"));
        }
        return new JSONObject().put("uid", account.uid).put("text", text.toString());
    }

    private JSONObject secondBind(Map<String, String> p) throws JSONException {
        Account account = login(p.get("user"), p.get("password"));
        Object[] ticket = bindTickets.get(p.getOrDefault("ext", ""));
        if (account == null || ticket == null || ticket[1] != account
                || !ticket[0].equals(p.get("type") + ":" + p.get("openid"))) {
            return error("绑定信息无效");
        }
        Account chosen = account.uid.equals(p.get("uid")) ? account
                : ((Account) ticket[2]).uid.equals(p.get("uid")) ? (Account) ticket[2] : null;
        if (chosen == null) {
            return error("角色无效");
        }
        bindTickets.remove(p.get("ext"));
        links.put((String) ticket[0], chosen);
        return ok(new JSONObject().put("send_msg", "已绑定到账号 " + chosen.user));
    }

    private JSONObject promotion() throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONArray goods = new JSONArray();
        for (String item : setting("promotion.goods").split(",")) {
            String[] parts = item.split(":");
            goods.put(new JSONObject().put("pic_url", imageUrl(parts[0])).put("number", parts[1]));
        }
        return new JSONObject().put("isPay", setting("promotion.pay")).put("time", String.valueOf(now))
                .put("activity_time", String.valueOf(now - 3600))
                .put("remaining_time", String.valueOf(now + Long.parseLong(setting("promotion.seconds"))))
                .put("activity_pic_url", imageUrl("banner")).put("goods", goods);
    }

    private String imageUrl(String name) {
        return "http://" + host + "/img/" + name + ".png";
    }

    private JSONObject preload(Map<String, String> p, Account me) throws JSONException {
        if (!me.uid.equals(p.get("uid")) || p.getOrDefault("product_id", "").isEmpty()) {
            return error("订单信息无效");
        }
        Map<String, String> order = new TreeMap<>(p);
        order.put("order", "CZ" + System.currentTimeMillis() + nextUid++);
        order.put("payload", UUID.randomUUID().toString());
        order.put("paid", "0");
        orders.put(order.get("order"), order);
        return ok(new JSONObject().put("order", order.get("order")).put("ext", order.get("payload")).toString());
    }

    private JSONObject googleNotify(Map<String, String> p) throws Exception {
        Map<String, String> order = orders.get(p.getOrDefault("order", ""));
        if (order == null || !order.get("uid").equals(p.get("uid")) || !verified(p.get("purchase_data"), p.get("data_signature"))) {
            return error("订单校验失败");
        }
        JSONObject purchase = new JSONObject(p.get("purchase_data"));
        if (!order.get("product_id").equals(purchase.optString("productId"))
                || !order.get("payload").equals(purchase.optString("developerPayload"))) {
            return error("订单校验失败");
        }
        order.put("paid", "1");
        return ok(new JSONObject().put("order", order.get("order"))).put("msg", "success");
    }

    private boolean verified(String data, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(setting("google.play_key")))));
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getMimeDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    /** The SDK's sign: md5 of "k=v&" over the sorted parameters but sign, then "key=" and the app key. */
    private boolean signed(Map<String, String> params) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equals("sign")) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        text.append("key=").append(setting("app_key"));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, md5)).equals(params.get("sign"));
    }

    private static Map<String, String> parse(String text, boolean decode) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null) {
            return params;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                params.putIfAbsent(pair.substring(0, eq), decode ? URLDecoder.decode(value, "UTF-8") : value);
            }
        }
        return params;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", "1").put("data", data);
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("code", "0").put("error", message);
    }

    private String page(String path, Map<String, String> query, String authorization) throws Exception {
        switch (path) {
            case "api/home/user-center": {
                Object caller = account(authorization);
                if (!signed(query) || !(caller instanceof Account)) {
                    return html("用户中心", "<p>请先登录</p>" + button("关闭", "J01", "{}"));
                }
                Account me = (Account) caller;
                return html("用户中心", "<p>账号：" + me.user + "　UID：" + me.uid + "</p><p id='answer'></p>"
                        + button("查询账号", "J05", "{\"action\":\"api/user/verification\"}")
                        + button("客服", "J04", "{\"action\":\"api/home/contact-service\",\"screen\":2,\"data\":{\"language\":\""
                        + query.getOrDefault("language", "") + "\"}}")
                        + button("切换账号", "J02", "{}") + button("退出登录", "J03", "{}") + button("关闭", "J01", "{}"));
            }
            case "api/home/contact-service":
                return html("客服", "<p>客服邮箱：support@zenvevia.invalid</p>" + button("关闭", "J01", "{}"));
            case "api/home/forgot-password":
                return html("找回密码", "<p>请联系客服找回密码。</p>" + button("联系客服", "J04",
                        "{\"action\":\"api/home/contact-service\",\"screen\":2}") + button("关闭", "J01", "{}"));
            case "api/home/protocol":
                return html("用户协议", "<p>使用本游戏即表示同意本协议。</p>" + button("关闭", "J01", "{}"));
            case "api/showWeb": {
                if (!signed(query)) {
                    return html("支付", "<p>签名错误</p>" + button("关闭", "J01", "{}"));
                }
                JSONObject order = new JSONObject();
                for (String key : List.of("money", "product_id", "cporder", "server_id", "server_name", "role",
                        "role_level", "fee_type")) {
                    order.put(key, query.getOrDefault(key, ""));
                }
                return html("支付", "<p>" + order.optString("product_id") + "　" + order.optString("money") + " "
                        + order.optString("fee_type") + "</p>" + button("Google Play", "J51", order.toString())
                        + button("PayPal", "J52", order.toString()) + button("关闭", "J01", "{}"));
            }
            default:
                return null;
        }
    }

    private static String button(String label, String handler, String params) {
        String message = "{\"handler\":\"" + handler + "\",\"params\":" + params + "}";
        return "<button onclick='call(" + JSONObject.quote(message).replace("'", "&#39;") + ")'>" + label + "</button> ";
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + body + "<script>function call(m){WebViewJavascriptBridge.callHandler('JsHandlerApp',m,"
                + "function(r){var a=document.getElementById('answer');if(a){a.textContent=r;}});}</script></body></html>";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A small PNG in one solid colour picked from the seed. */
    private static byte[] png(int seed) throws java.io.IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 32 * 32; i++) {
            image.setRGB(i % 32, i / 32, seed & 0xFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

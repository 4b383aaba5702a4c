/*
 * Stand-in for the SDK's server (not part of this project): a small in-memory server on 127.0.0.1
 * with the endpoints the client calls. It checks each request's sign the way the client builds it
 * (MD5 of the fields and the appKey), keeps registered users in memory, and answers payment
 * verification unpaid unless a test calls setPaid.
 * Run: mvn -q compile exec:java   (port 8089, appId 1001 and appKey of the manifest's settings)
 */
package com.valsalix.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valsalix.gcldth.util.CryptogramUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SdkServer {

    private static final String[] USER_FIELDS = {"appId", "userName", "password", "registerPhone",
            "userType", "accountType", "thirdId", "country"};
    private static final String[] PAY_FIELDS = {"userId", "appId", "productId", "gameZoneId",
            "receipt", "gameOrderId", "payWay", "signature", "signatureData"};
    private static final String[] CARD_FIELDS = {"userId", "appId", "gameZoneId", "gameOrderId",
            "payWay", "cardType", "cardNo", "pin"};

    private final HttpServer mServer;
    private final String mAppId;
    private final String mAppKey;
    private final Map<String, JsonObject> mUsers = new ConcurrentHashMap<String, JsonObject>();
    private final AtomicInteger mNextUserId = new AtomicInteger(10000);
    private volatile JsonObject mPaid;

    public static void main(String[] args) throws IOException {
        SdkServer server = new SdkServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                "1001", "gcldth-app-key");
        server.start();
        System.out.println("SDK server stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }

    public SdkServer(int port, String appId, String appKey) throws IOException {
        mAppId = appId;
        mAppKey = appKey;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", exchange -> answer(exchange));
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** From now on payments verify as paid with this amount. */
    public void setPaid(double money, String currency) {
        JsonObject paid = reply(200, "ok");
        paid.addProperty("money", money);
        paid.addProperty("currency", currency);
        mPaid = paid;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(exchange);
        JsonObject reply;
        if (path.startsWith("/client/config/configUrl/")) {
            reply = reply(102, "unknown app");
            if (path.split("/")[4].equals(mAppId)) {
                reply = reply(200, "ok");
                reply.addProperty("androidPayFlag", "1");
            }
        } else if (path.equals("/user/login/")) {
            reply = login(json(form, "loginParam"));
        } else if (path.equals("/user/register/")) {
            reply = register(json(form, "registerParam"));
        } else if (path.equals("/user/checkName/")) {
            JsonObject user = mUsers.get(field(json(form, "checkParam"), "userName"));
            reply = reply(200, "ok");
            reply.addProperty("exists", user == null ? 0 : 1);
        } else if (path.equals("/verify/verifyPayment/")) {
            reply = verify(json(form, "verifyParam"), PAY_FIELDS);
        } else if (path.equals("/verify/verifyCardPayment/")) {
            reply = verify(json(form, "cardVerifyParam"), CARD_FIELDS);
        } else {
            reply = reply(404, "no such endpoint");
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JsonObject login(JsonObject request) {
        if (!signed(request, USER_FIELDS)) {
            return reply(103, "sign error");
        }
        JsonObject user = mUsers.get(field(request, "userName"));
        if (user == null) {
            return reply(202, "no such user");
        }
        if (!field(user, "password").equals(field(request, "password"))) {
            return reply(201, "wrong password");
        }
        return user;
    }

    private synchronized JsonObject register(JsonObject request) {
        if (!signed(request, USER_FIELDS)) {
            return reply(103, "sign error");
        }
        String userName = field(request, "userName");
        if (mUsers.containsKey(userName)) {
            return reply(101, "account registered");
        }
        JsonObject user = reply(200, "ok");
        user.addProperty("userId", String.valueOf(mNextUserId.incrementAndGet()));
        user.addProperty("userName", userName);
        user.addProperty("password", field(request, "password"));
        user.addProperty("accountType", field(request, "accountType"));
        mUsers.put(userName, user);
        return user;
    }

    private JsonObject verify(JsonObject request, String[] fields) {
        if (!signed(request, fields)) {
            return reply(103, "sign error");
        }
        JsonObject paid = mPaid;
        return paid != null ? paid : reply(302, "payment not confirmed");
    }

    private boolean signed(JsonObject request, String[] fields) {
        StringBuilder sign = new StringBuilder();
        for (String name : fields) {
            sign.append(field(request, name));
        }
        sign.append(mAppKey);
        return field(request, "appId").equals(mAppId)
                && CryptogramUtil.encryptMD5(sign.toString()).equals(field(request, "sign"));
    }

    private static JsonObject json(Map<String, String> form, String name) {
        return JsonParser.parseString(form.get(name)).getAsJsonObject();
    }

    private static String field(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull()
                ? object.get(name).getAsString() : "";
    }

    private static JsonObject reply(int code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        return reply;
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}

/*
 * Stand-in for the game service's HTTP API (gameservice.example, staging.gameservice.example and
 * ads.gameservice.example): a small HTTP server on 127.0.0.1, on a port chosen when it starts,
 * that keeps accounts, guest accounts by device, access tokens, OTPs, purchases and ad events in
 * memory and answers the calls GraphApi and AppConfigCallback make from what it has stored.
 * The SDK is pointed at it by the manifest meta-data api.url = url().
 */
package gameservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameServer {
    // error codes the SDK's screens name, and a few plain ones
    static final int ERROR = -1;
    static final int INVALID_TOKEN = -2;
    static final int WRONG_OTP = -50;
    static final int NAME_TAKEN = -30;
    static final int LOCKED = -48;
    static final int NOT_CONFIRMED = -49;
    static final int OTP_PENDING = -701;

    static final class Account {
        String userId;
        String username;
        String password;
        String mobile = "";
        String email = "";
        String facebookId;
        String googleId;
        String avatar;
        int accountType; // 0 full, 1 guest
        boolean locked;
        boolean confirmed = true;
    }

    static final class Transaction {
        Account account;
        String amount;
        String transactionId;
        String description;
        String verificationInfo;
        String partnerInfo;
        long time;
        boolean acknowledged;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>(); // by lower-case username
    private final Map<String, Account> tokens = new HashMap<>();         // access token -> account
    private final Map<String, Account> lastLogin = new HashMap<>();      // device_id -> account
    private final Map<String, Account> guests = new HashMap<>();         // device_id -> guest account
    private final Map<String, String> otps = new HashMap<>();            // username -> pending OTP
    private final List<JSONObject> products = new ArrayList<>();
    private final List<Transaction> transactions = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private long nextUserId = 100001;

    private HttpServer server;
    private ExecutorService executor;

    public GameServer() {
        // the products the game sells
        products.add(obj("productid", "com.example.gem.100", "price", "0.99", "gameCurrency", 100));
        products.add(obj("productid", "com.example.gem.550", "price", "4.99", "gameCurrency", 550));
        products.add(obj("productid", "com.example.gem.1200", "price", "9.99", "gameCurrency", 1200));
    }

    // ---------------------------------------------------------------- calls for tests and runs

    public GameServer start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1", e);
        }
        executor = Executors.newFixedThreadPool(3, r -> {
            Thread t = new Thread(r, "gameservice");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // stores a full, confirmed account and answers its user id
    public synchronized String addAccount(String username, String password, String mobile, String email) {
        Account a = newAccount(username, password, 0);
        a.mobile = mobile == null ? "" : mobile;
        a.email = email == null ? "" : email;
        return a.userId;
    }

    public synchronized void lock(String username) {
        Account a = accounts.get(username.toLowerCase());
        if (a != null)
            a.locked = true;
    }

    // the pending OTP for a username or a mobile number; null when none
    public synchronized String lastOtp(String mobileOrUsername) {
        String otp = otps.get(mobileOrUsername.toLowerCase());
        if (otp == null) {
            for (Account a : accounts.values()) {
                if (mobileOrUsername.equals(a.mobile) && otps.containsKey(a.username.toLowerCase()))
                    return otps.get(a.username.toLowerCase());
            }
        }
        return otp;
    }

    // the ad event bodies received on ads/v1/log, oldest first
    public synchronized List<JSONObject> events() {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject e : events)
            copy.add(copy(e));
        return copy;
    }

    // the purchases reported on from_inapp, oldest first
    public synchronized List<JSONObject> transactions() {
        List<JSONObject> list = new ArrayList<>();
        for (Transaction t : transactions)
            list.add(obj("username", t.account.username, "amount", t.amount, "transaction_id", t.transactionId,
                    "description", t.description, "verification_info", t.verificationInfo,
                    "partner_info", t.partnerInfo, "acknowledged", t.acknowledged));
        return list;
    }

    // a read-only view of a stored account; null when there is none
    public synchronized JSONObject account(String username) {
        Account a = accounts.get(username.toLowerCase());
        if (a == null)
            return null;
        return obj("user_id", a.userId, "username", a.username, "password", a.password, "mobile", a.mobile,
                "email", a.email, "account_type", a.accountType, "locked", a.locked, "confirmed", a.confirmed,
                "facebook_id", a.facebookId, "google_id", a.googleId, "avatar", a.avatar);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String answer;
            if (path.equals("/") || path.isEmpty()) {
                answer = ok("ok", null).toString(); // the reachability check wants a 200
            } else {
                Map<String, String> params = new HashMap<>();
                parseForm(exchange.getRequestURI().getRawQuery(), params);
                String endpoint = path.substring(path.lastIndexOf('/') + 1);
                if (endpoint.endsWith(".aspx"))
                    endpoint = endpoint.substring(0, endpoint.length() - 5);
                String text = new String(body, StandardCharsets.UTF_8);
                JSONObject json = null;
                if (endpoint.equals("log"))
                    json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                else
                    parseForm(text, params);
                JSONObject out;
                synchronized (this) {
                    out = answer(endpoint, params, json);
                }
                answer = out == null ? null : out.toString();
            }
            if (answer == null) {
                send(exchange, 404, "{\"status\":false,\"error_code\":-404,\"message\":\"Not found\"}");
            } else {
                send(exchange, 200, answer);
            }
        } catch (JSONException e) {
            send(exchange, 400, "{\"status\":false,\"error_code\":-400,\"message\":\"Bad JSON body\"}");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "{\"status\":false,\"error_code\":-500,\"message\":\"Server error\"}");
        }
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
    }

    // ---------------------------------------------------------------- endpoints

    private JSONObject answer(String endpoint, Map<String, String> p, JSONObject body) {
        switch (endpoint) {
            case "default": return ok("Client config", config());
            case "check_device": return checkDevice(p);
            case "login": return login(p);
            case "fast_login": return fastLogin(p);
            case "oauth_facebook": return outsideLogin(p, p.get("facebookId"), null, p.get("email"));
            case "create_info_google": return outsideLogin(p, null, p.get("googleId"), p.get("googleEmail"));
            case "register": return register(p);
            case "register_mobile": return registerMobile(p);
            case "register_mobile_active": return registerMobileActive(p);
            case "logout": return logout(p);
            case "update_profile": return updateProfile(p);
            case "get_user_info_by_name": return userInfo(p);
            case "forgot_by_mobile": return forgotByMobile(p);
            case "forgot_by_email": return forgotByEmail(p);
            case "upload_image": return uploadImage(p);
            case "get_inapp_product": return inAppProducts(p);
            case "from_inapp": return fromInApp(p);
            case "log": return adLog(body);
            case "lpm": return lpm(p);
            default: return null;
        }
    }

    private JSONObject config() {
        // the price points are the products' prices
        JSONArray amounts = new JSONArray();
        for (JSONObject product : products) {
            amounts.put(obj("amount", Double.parseDouble(product.optString("price")),
                    "gameCurrency", product.optInt("gameCurrency")));
        }
        JSONObject option = obj("currency", "USD", "amounts", amounts);
        JSONObject iap = obj("method", "iap", "notice", "Pay with Google Play", "options", new JSONArray().put(option));
        return obj("showLog", false,
                "loginMethods", new JSONArray().put("LOGIN_SCOIN").put("LOGIN_FAST").put("LOGIN_GG").put("LOGIN_FB"),
                "gameCurrency", obj("data", "Gem", "type", "gem"),
                "paymentMethods", new JSONArray().put(iap));
    }

    private JSONObject checkDevice(Map<String, String> p) {
        Account a = lastLogin.get(value(p, "device_id"));
        if (a == null)
            return error(ERROR, "No login on this device");
        if (a.locked)
            return error(LOCKED, "This account is locked");
        return session(a, value(p, "device_id"), false);
    }

    private JSONObject login(Map<String, String> p) {
        Account a = accounts.get(value(p, "username").toLowerCase());
        if (a == null || !a.password.equals(value(p, "password")))
            return error(ERROR, "Wrong username or password");
        if (a.locked)
            return error(LOCKED, "This account is locked");
        if (!a.confirmed)
            return error(NOT_CONFIRMED, "This mobile number is not confirmed yet");
        return session(a, value(p, "device_id"), false);
    }

    private JSONObject fastLogin(Map<String, String> p) {
        String deviceId = value(p, "device_id");
        if (deviceId.isEmpty())
            return error(ERROR, "No device id");
        Account a = guests.get(deviceId);
        boolean made = a == null;
        if (made) {
            a = newAccount(freeName("guest"), "", 1);
            guests.put(deviceId, a);
        }
        if (a.locked)
            return error(LOCKED, "This account is locked");
        return session(a, deviceId, made);
    }

    // facebook and google sign-in: one account per outside id
    private JSONObject outsideLogin(Map<String, String> p, String facebookId, String googleId, String email) {
        String id = facebookId != null ? facebookId : googleId;
        if (id == null || id.isEmpty())
            return error(ERROR, "No account id");
        Account a = null;
        for (Account x : accounts.values()) {
            if (facebookId != null ? facebookId.equals(x.facebookId) : googleId.equals(x.googleId))
                a = x;
        }
        boolean made = a == null;
        if (made) {
            a = newAccount(freeName(facebookId != null ? "fb" + id : "gg" + id), "", 0);
            a.facebookId = facebookId;
            a.googleId = googleId;
            a.email = email == null ? "" : email;
        }
        if (a.locked)
            return error(LOCKED, "This account is locked");
        return session(a, value(p, "device_id"), made);
    }

    private JSONObject register(Map<String, String> p) {
        String username = value(p, "username").trim();
        String password = value(p, "password");
        if (username.isEmpty() || password.isEmpty())
            return error(ERROR, "Username and password are required");
        if (accounts.containsKey(username.toLowerCase()))
            return nameTaken(username);
        Account a = newAccount(username, password, 0);
        return session(a, value(p, "device_id"), true);
    }

    private JSONObject registerMobile(Map<String, String> p) {
        String mobile = value(p, "mobile").trim();
        String password = value(p, "password");
        if (mobile.isEmpty() || password.isEmpty())
            return error(ERROR, "Mobile number and password are required");
        Account a = accounts.get(mobile.toLowerCase());
        if (a != null && a.confirmed)
            return error(ERROR, "This mobile number is already registered");
        // a registration still waiting for its OTP gets a new one (resend) and -701
        if (a != null && otps.containsKey(a.username.toLowerCase())) {
            sendOtp(a.username, mobile);
            return error(OTP_PENDING, "This mobile number waits for its OTP; a new one was sent to " + mobile);
        }
        if (a == null) {
            a = newAccount(mobile, password, 0);
            a.mobile = mobile;
            a.confirmed = false;
        }
        sendOtp(a.username, mobile);
        return ok("An OTP was sent to " + mobile, null);
    }

    private JSONObject registerMobileActive(Map<String, String> p) {
        String mobile = value(p, "mobile").trim();
        Account a = accounts.get(mobile.toLowerCase());
        if (a == null || a.confirmed)
            return error(ERROR, "No registration waits for this mobile number");
        String otp = otps.get(a.username.toLowerCase());
        if (otp == null || !otp.equals(value(p, "otp").trim()))
            return error(WRONG_OTP, "Wrong OTP");
        otps.remove(a.username.toLowerCase());
        a.confirmed = true;
        return session(a, value(p, "device_id"), true);
    }

    private JSONObject logout(Map<String, String> p) {
        Account a = byUserId(value(p, "user_id"));
        if (a == null)
            return obj("_code", "-1", "message", "No such user");
        tokens.values().removeIf(x -> x == a);
        if (lastLogin.get(value(p, "device_id")) == a)
            lastLogin.remove(value(p, "device_id"));
        return obj("_code", "1", "message", "Logged out");
    }

    // binds a guest (found by the access token or device id sent as user_id) to a username and password
    private JSONObject updateProfile(Map<String, String> p) {
        String userId = value(p, "user_id");
        Account a = tokens.get(userId);
        if (a == null)
            a = guests.get(userId);
        if (a == null)
            a = guests.get(value(p, "device_id"));
        if (a == null || a.accountType != 1)
            return error(ERROR, "No guest account to bind");
        String username = value(p, "username").trim();
        String password = value(p, "password");
        if (username.isEmpty() || password.isEmpty())
            return error(ERROR, "Username and password are required");
        if (accounts.containsKey(username.toLowerCase()))
            return nameTaken(username);
        accounts.remove(a.username.toLowerCase());
        a.username = username;
        a.password = password;
        if (!value(p, "email").isEmpty())
            a.email = value(p, "email");
        a.accountType = 0;
        accounts.put(username.toLowerCase(), a);
        guests.values().remove(a);
        return session(a, value(p, "device_id"), false);
    }

    private JSONObject userInfo(Map<String, String> p) {
        Account a = accounts.get(value(p, "username").toLowerCase());
        if (a == null)
            return error(ERROR, "Account does not exist");
        return ok("User info", obj("username", a.username, "email", a.email, "mobile", hideMobile(a.mobile)));
    }

    // the mobile with its last 4 digits hidden; forgot_by_mobile asks for them
    private static String hideMobile(String mobile) {
        if (mobile.isEmpty())
            return "";
        int shown = Math.max(0, mobile.length() - 4);
        StringBuilder s = new StringBuilder(mobile.substring(0, shown));
        for (int i = shown; i < mobile.length(); i++)
            s.append('*');
        return s.toString();
    }

    private JSONObject forgotByMobile(Map<String, String> p) {
        Account a = accounts.get(value(p, "username").toLowerCase());
        if (a == null)
            return error(ERROR, "Account does not exist");
        if (a.mobile.isEmpty())
            return error(ERROR, "The account has no mobile number");
        String digits = value(p, "hidemobile").trim();
        if (digits.length() < 3 || !a.mobile.endsWith(digits))
            return error(ERROR, "The digits do not match the account's mobile number");
        String key = a.username.toLowerCase();
        switch (value(p, "step")) {
            case "1":
                sendOtp(a.username, a.mobile);
                return ok("An OTP was sent to your mobile number", null);
            case "2":
                if (!value(p, "otp").trim().equals(otps.get(key)))
                    return error(WRONG_OTP, "Wrong OTP");
                return ok("OTP confirmed", null);
            case "3":
                if (!value(p, "otp").trim().equals(otps.get(key)))
                    return error(WRONG_OTP, "Wrong OTP");
                if (value(p, "new_password").isEmpty())
                    return error(ERROR, "A new password is required");
                a.password = value(p, "new_password");
                otps.remove(key);
                return ok("Password updated", null);
            default: return error(ERROR, "Unknown step");
        }
    }

    private JSONObject forgotByEmail(Map<String, String> p) {
        Account a = accounts.get(value(p, "username").toLowerCase());
        if (a == null)
            return error(ERROR, "Account does not exist");
        if (a.email.isEmpty())
            return error(ERROR, "The account has no email");
        return ok("A mail to reset your password was sent to " + a.email, null);
    }

    private JSONObject uploadImage(Map<String, String> p) {
        Account a = tokens.get(value(p, "access_token"));
        if (a == null)
            return error(INVALID_TOKEN, "Invalid access token");
        if (value(p, "ibase64").isEmpty())
            return error(ERROR, "No image");
        a.avatar = value(p, "ibase64");
        return ok("Avatar updated", null);
    }

    private JSONObject inAppProducts(Map<String, String> p) {
        if (tokens.get(value(p, "access_token")) == null)
            return error(INVALID_TOKEN, "Invalid access token");
        JSONArray data = new JSONArray();
        for (JSONObject product : products)
            data.put(copy(product));
        return ok("Products", data);
    }

    private JSONObject fromInApp(Map<String, String> p) {
        Account a = tokens.get(value(p, "access_token"));
        if (a == null)
            return error(INVALID_TOKEN, "Invalid access token");
        if (value(p, "transaction_id").isEmpty())
            return error(ERROR, "No transaction id");
        Transaction t = new Transaction();
        t.account = a;
        t.amount = value(p, "amount");
        t.transactionId = value(p, "transaction_id");
        t.description = value(p, "description");
        t.verificationInfo = value(p, "verification_info");
        t.partnerInfo = value(p, "partner_info");
        t.time = System.currentTimeMillis();
        transactions.add(t);
        return ok("Purchase recorded", obj("transaction_id", t.transactionId, "order_id", t.partnerInfo, "amount", t.amount));
    }

    private JSONObject adLog(JSONObject body) {
        events.add(copy(body));
        return adAnswer(0, "ok", "");
    }

    // the account's purchases not yet acknowledged; with lastTransactionId, acknowledges up to it
    private JSONObject lpm(Map<String, String> p) {
        Account a = tokens.get(value(p, "access_token"));
        if (a == null)
            return adAnswer(INVALID_TOKEN, "Invalid access token", new JSONArray());
        String last = value(p, "lastTransactionId");
        if (!last.isEmpty()) {
            int upTo = -1;
            for (int i = 0; i < transactions.size(); i++) {
                if (transactions.get(i).account == a && transactions.get(i).transactionId.equals(last))
                    upTo = i;
            }
            if (upTo < 0)
                return adAnswer(ERROR, "No such transaction", new JSONArray());
            for (int i = 0; i <= upTo; i++) {
                if (transactions.get(i).account == a)
                    transactions.get(i).acknowledged = true;
            }
            return adAnswer(0, "ok", new JSONArray());
        }
        JSONArray data = new JSONArray();
        for (Transaction t : transactions) {
            if (t.account != a || t.acknowledged)
                continue;
            data.put(obj("purchaseTime", String.valueOf(t.time), "transactionId", t.transactionId,
                    "productPrice", t.amount, "orderId", t.partnerInfo, "currencyCode", "USD"));
        }
        return adAnswer(0, "ok", data);
    }

    // ---------------------------------------------------------------- stored data

    private Account newAccount(String username, String password, int accountType) {
        Account a = new Account();
        a.userId = String.valueOf(nextUserId++);
        a.username = username;
        a.password = password == null ? "" : password;
        a.accountType = accountType;
        accounts.put(username.toLowerCase(), a);
        return a;
    }

    private Account byUserId(String userId) {
        for (Account a : accounts.values()) {
            if (a.userId.equals(userId))
                return a;
        }
        return null;
    }

    // base + digits, not yet taken
    private String freeName(String base) {
        String name;
        do {
            name = base + (1000 + random.nextInt(9000));
        } while (accounts.containsKey(name.toLowerCase()));
        return name;
    }

    private JSONObject nameTaken(String username) {
        JSONArray names = new JSONArray();
        List<String> picked = new ArrayList<>();
        while (picked.size() < 3) {
            String name = freeName(username);
            if (!picked.contains(name)) {
                picked.add(name);
                names.put(obj("UserName", name));
            }
        }
        return obj("status", false, "error_code", NAME_TAKEN, "message", "The username " + username + " is taken",
                "data", names);
    }

    // a new OTP never repeats the one it replaces
    private void sendOtp(String username, String mobile) {
        String otp;
        do {
            otp = String.format("%06d", random.nextInt(1000000));
        } while (otp.equals(otps.get(username.toLowerCase())));
        otps.put(username.toLowerCase(), otp);
        System.out.println("gameservice: OTP for " + mobile + ": " + otp);
    }

    // a new access token for the account, which becomes the device's last login
    private JSONObject session(Account a, String deviceId, boolean firstLogin) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes)
            token.append(String.format("%02x", b));
        tokens.put(token.toString(), a);
        if (!deviceId.isEmpty())
            lastLogin.put(deviceId, a);
        JSONObject data = obj("user_id", a.userId, "username", a.username, "email", a.email,
                "access_token", token.toString(), "refresh_token", "",
                "expire_date", String.valueOf(System.currentTimeMillis() / 1000 + 30 * 24 * 3600),
                "account_type", a.accountType);
        return obj("status", true, "error_code", 0, "message", "Logged in", "data", data,
                "first_login", firstLogin ? 1 : 0);
    }

    // ---------------------------------------------------------------- JSON

    // data null leaves "data" out
    private static JSONObject ok(String message, Object data) {
        return obj("status", true, "error_code", 0, "message", message, "data", data);
    }

    private static JSONObject error(int code, String message) {
        return obj("status", false, "error_code", code, "message", message);
    }

    // the ads host's answer
    private static JSONObject adAnswer(int code, String message, Object data) {
        return obj("code", code, "message", message, "data", data);
    }

    // an object from key, value pairs; a null value leaves its key out
    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static String value(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

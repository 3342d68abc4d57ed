package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the wallet's API server (the real one is the operator's and cannot be reached here).
 * A small HTTP server on 127.0.0.1 that keeps its state in memory, seeded from data.json beside
 * it, and does the work of each request: it issues and checks tokens, checks PINs, keeps each
 * user's language and balance. Tests start it in-process on a free port and point the app at it
 * with the system property {@code api.base.url}; so does the start command.
 */
public class StubServer {

    public static final File DEFAULT_DATA = new File("stubs/server/data.json");

    /** One request as the handlers see it. */
    public static class Call {
        public String method;
        public String path;
        public Map<String, String> query = new HashMap<>();
        public JSONObject body = new JSONObject();
        public String token;
        public String msisdn;
    }

    /** A status with a JSON body. */
    public static class Reply {
        final int status;
        final String body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = String.valueOf(body);
        }
    }

    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private final JSONObject data;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> preLogins = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Handler> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long serials = 100000;
    private String lastSerial;
    private HttpServer http;

    public StubServer(File dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        // data-*.json beside it add their keys: lists (accounts) and objects (limits) join the common ones
        File[] parts = dataFile.getAbsoluteFile().getParentFile().listFiles((dir, name) -> name.matches("data-.*\\.json"));
        for (File part : parts == null ? new File[0] : parts) {
            JSONObject more = new JSONObject(new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8));
            for (java.util.Iterator<String> keys = more.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = more.get(key);
                if (value instanceof JSONArray && data.optJSONArray(key) != null) {
                    for (int i = 0; i < ((JSONArray) value).length(); i++) {
                        data.getJSONArray(key).put(((JSONArray) value).get(i));
                    }
                } else if (value instanceof JSONObject && data.optJSONObject(key) != null) {
                    for (java.util.Iterator<String> names = ((JSONObject) value).keys(); names.hasNext(); ) {
                        String name = names.next();
                        data.getJSONObject(key).put(name, ((JSONObject) value).get(name));
                    }
                } else {
                    data.put(key, value);
                }
            }
        }
        JSONArray seeded = data.getJSONArray("accounts");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject account = seeded.getJSONObject(i);
            accounts.put(account.getString("msisdn"), account);
        }
        StartupApi.register(this);
        WalletApi.register(this);
        AccountApi.register(this);
        HomeApi.register(this);
        TransferApi.register(this);
        BillApi.register(this);
        MerchantApi.register(this);
        ReminderApi.register(this);
    }

    // ---- life cycle ----

    /** Starts on the given port (0: a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(DEFAULT_DATA);
        System.out.println(server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }

    // ---- state shared by the handlers ----

    /** The seed data, as the server now holds it. */
    public JSONObject data() {
        return data;
    }

    void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    /** The account of a nine-digit wallet number, or null. */
    public synchronized JSONObject account(String msisdn) {
        return accounts.get(msisdn);
    }

    synchronized void addAccount(JSONObject account) {
        accounts.put(account.optString("msisdn"), account);
    }

    /** A new session token for the wallet number (what verifyUserLogin hands out). */
    public synchronized String issueToken(String msisdn) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, msisdn);
        return token;
    }

    synchronized void revoke(String token) {
        sessions.remove(token);
    }

    synchronized String preLoginToken(String msisdn) {
        String token = UUID.randomUUID().toString();
        preLogins.put(token, msisdn);
        return token;
    }

    synchronized String preLoginNumber(String token) {
        return token == null ? null : preLogins.get(token);
    }

    /** Makes the verification code that goes to the number by SMS; here it is printed instead. */
    synchronized String sendCode(String msisdn) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(msisdn, code);
        System.out.println("[stub server] verification code for " + msisdn + ": " + code);
        return code;
    }

    /** The last verification code sent to the number (tests read it here, as a user reads the SMS). */
    public synchronized String verificationCode(String msisdn) {
        return codes.get(msisdn);
    }

    synchronized boolean takeCode(String msisdn, String code) {
        if (code != null && code.equals(codes.get(msisdn))) {
            codes.remove(msisdn);
            return true;
        }
        return false;
    }

    /** A JSON object from name, value pairs. */
    static JSONObject obj(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
            return object;
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Whether the PIN is the wallet's. */
    public synchronized boolean pinMatches(String msisdn, String pin) {
        JSONObject account = accounts.get(msisdn);
        return account != null && account.optString("pin").equals(pin);
    }

    public synchronized double balance(String msisdn) {
        return accounts.get(msisdn).optDouble("balance", 0);
    }

    /**
     * Moves the amount from the payer's wallet to the payee (a wallet number, or any other account
     * name outside the wallets) for a transaction type, and records it on the statements. Returns
     * the status: 5 done, 51 past the balance, 61 outside the type's limits (data "limits"; min 0
     * with max -1 is no limit, as the limits service says it).
     */
    public synchronized int pay(String payer, String payee, double amount, String txType, String label) {
        JSONObject from = accounts.get(payer);
        JSONObject limit = data.optJSONObject("limits") == null ? null : data.optJSONObject("limits").optJSONObject(txType);
        if (limit != null && limit.optDouble("min") == 0 && limit.optDouble("max") == -1) {
            limit = null;
        }
        if (amount <= 0 || (limit != null && (amount < limit.optDouble("min") || amount > limit.optDouble("max")))) {
            return 61;
        }
        if (from == null || from.optDouble("balance", 0) < amount) {
            return 51;
        }
        String serial = String.valueOf(++serials);
        long now = System.currentTimeMillis();
        put(from, "balance", from.optDouble("balance", 0) - amount);
        record(from, obj("serial", serial, "time", now, "amount", amount, "tx_type", txType, "label", label,
                "from", payer, "to", payee, "direction", "DR"));
        JSONObject to = accounts.get(payee);
        if (to != null) {
            put(to, "balance", to.optDouble("balance", 0) + amount);
            record(to, obj("serial", serial, "time", now, "amount", amount, "tx_type", txType, "label", label,
                    "from", payer, "to", payee, "direction", "CR"));
        }
        lastSerial = serial;
        return 5;
    }

    /** Keeps the request id that a done payment (status 5) came with on the payer's new transaction. */
    synchronized int withRequestId(int status, Call call) {
        JSONArray list = transactions(call.msisdn);
        if (status == 5 && call.body.has("request_id") && list.length() > 0) {
            put(list.optJSONObject(list.length() - 1), "request_id", call.body.optString("request_id"));
        }
        return status;
    }

    /** The serial of the last transaction that pay() recorded. */
    public synchronized String lastSerial() {
        return lastSerial;
    }

    /** The wallet's transactions, oldest first. */
    public synchronized JSONArray transactions(String msisdn) {
        JSONArray list = accounts.get(msisdn).optJSONArray("transactions");
        return list == null ? new JSONArray() : list;
    }

    private void record(JSONObject account, JSONObject transaction) {
        JSONArray list = account.optJSONArray("transactions");
        if (list == null) {
            list = new JSONArray();
            put(account, "transactions", list);
        }
        list.put(transaction);
    }

    static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject result(Object data) {
        return obj("result", obj("data", data));
    }

    static Reply ok(Object body) {
        return new Reply(200, body);
    }

    static Reply unauthorized() {
        return new Reply(401, obj("message", "Unauthorized"));
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    call.query.put(java.net.URLDecoder.decode(kv[0], "UTF-8"),
                            kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            String text = read(exchange.getRequestBody());
            if (!text.trim().isEmpty()) {
                call.body = new JSONObject(text);
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                call.token = auth.substring(7).trim();
                synchronized (this) {
                    call.msisdn = sessions.get(call.token);
                }
            }
            Handler handler = routes.get(call.method + " " + call.path);
            reply = handler == null ? new Reply(404, obj("message", "Not found"))
                    : handler.handle(call);
        } catch (Exception e) {
            reply = new Reply(400, obj("message", String.valueOf(e.getMessage())));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

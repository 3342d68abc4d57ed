package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static stubserver.StubServer.obj;

/**
 * The stand-in server's endpoints for the merchant directory (search, nearest on the map),
 * promotions and the free-zone promo codes, and remittances (banners, MoneyGram, Payoneer).
 * Seed data: data-merchant.json. Money that comes in from outside the wallets (a MoneyGram
 * payout, a Payoneer withdrawal, a promo-code credit) is paid from that source's settlement
 * account (MONEYGRAM, PAYONEER, FREEZONE) through s.pay, so both statements record it.
 */
final class MerchantApi {

    /** How far from the user a merchant still counts as nearby, and how many are listed. */
    static final double NEARBY_KM = 10;
    static final int NEARBY_MAX = 20;

    private MerchantApi() {
    }

    static void register(final StubServer s) {
        // the settlement accounts are not wallets anyone signs in to: they only pay out
        JSONArray settlement = s.data().optJSONArray("settlement_accounts");
        for (int i = 0; settlement != null && i < settlement.length(); i++) {
            s.addAccount(settlement.optJSONObject(i));
        }

        // ---- merchant directory ----
        s.route("POST", "/api/v3/getmerchants", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            String name = c.body.optString("agent_name").trim().toLowerCase();
            String address = c.body.optString("agent_address").trim().toLowerCase();
            String typeCode = c.body.optString("agent_type_code").trim();
            String transactionType = c.body.optString("transaction_type").trim();
            int limit = c.body.optInt("limit", 50);
            int offset = c.body.optInt("offset", 0);
            JSONArray all = s.data().getJSONArray("merchants");
            JSONArray found = new JSONArray();
            int matched = 0;
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                if (!m.optString("agent_name").toLowerCase().contains(name)
                        || !m.optString("agent_address").toLowerCase().contains(address)
                        || (!typeCode.isEmpty() && !typeCode.equalsIgnoreCase(m.optString("agent_type_code")))
                        || (!transactionType.isEmpty() && !m.optString(transactionType).equalsIgnoreCase("YES"))) {
                    continue;
                }
                if (matched++ >= offset && found.length() < limit) {
                    found.put(m);
                }
            }
            return StubServer.ok(obj("merchants", found, "total", matched));
        });
        s.route("POST", "/api/v3/getNearestMerchants", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            final double lat = c.body.getDouble("latitude");
            final double lon = c.body.getDouble("longitude");
            JSONArray all = s.data().getJSONArray("merchants");
            List<JSONObject> near = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = new JSONObject(all.getJSONObject(i).toString());
                double km = distanceKm(lat, lon, m.getDouble("latitude"), m.getDouble("longitude"));
                if (km <= NEARBY_KM) {
                    m.put("distance", Math.round(km * 100) / 100.0);
                    near.add(m);
                }
            }
            near.sort(Comparator.comparingDouble(m -> m.optDouble("distance")));
            JSONArray list = new JSONArray();
            for (int i = 0; i < near.size() && i < NEARBY_MAX; i++) {
                list.put(near.get(i));
            }
            return StubServer.ok(obj("nearest_merchants", list));
        });

        // ---- promotions and the free zone ----
        s.route("GET", "/api/v3/getpromotions", c -> c.msisdn == null ? StubServer.unauthorized()
                : StubServer.ok(obj("promotions", s.data().getJSONArray("promotions"))));
        s.route("GET", "/api/v3/freezone/checkAvailability", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            JSONArray codes = s.data().getJSONArray("promo_codes");
            boolean open = false;
            for (int i = 0; i < codes.length(); i++) {
                open |= !redeemed(s, c.msisdn).has(codes.getJSONObject(i).getString("code"));
            }
            return StubServer.ok(obj("success", open));
        });
        s.route("POST", "/api/v3/freezone/redeem", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            String code = c.body.optString("redeem_code").trim();
            JSONObject promo = null;
            JSONArray codes = s.data().getJSONArray("promo_codes");
            for (int i = 0; i < codes.length(); i++) {
                if (codes.getJSONObject(i).getString("code").equalsIgnoreCase(code)) {
                    promo = codes.getJSONObject(i);
                }
            }
            if (promo == null) {
                return new StubServer.Reply(404, obj("message", "This promo code is not valid."));
            }
            synchronized (s) {
                JSONObject used = redeemed(s, c.msisdn);
                if (used.has(promo.getString("code"))) {
                    return new StubServer.Reply(409, obj("message", "You have already redeemed this promo code."));
                }
                double credit = promo.optDouble("credit", 0);
                if (credit > 0 && s.pay("FREEZONE", c.msisdn, credit, "FREEZONE_PROMO", "Promo code " + promo.getString("code")) != 5) {
                    return new StubServer.Reply(503, obj("message", "The promo code cannot be redeemed now. Please try later."));
                }
                used.put(promo.getString("code"), System.currentTimeMillis());
            }
            return StubServer.ok(obj("message", promo.getString("message")));
        });

        // ---- remittances ----
        s.route("GET", "/api/v3/getRemittanceBanners", c -> c.msisdn == null ? StubServer.unauthorized()
                : StubServer.ok(obj("remittance_banners", s.data().getJSONArray("remittance_banners"))));

        s.route("POST", "/api/v3/moneygram/validate", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            if (!s.pinMatches(c.msisdn, c.body.optString("pin"))) {
                return StubServer.ok(StubServer.result(obj("statusCode", "INVALID_PIN",
                        "statusDescription", "The PIN you entered is incorrect.")));
            }
            JSONObject ref = moneyGramReference(s, c.body.optString("mgrn").trim());
            if (ref == null || ref.optBoolean("paid")) {
                return StubServer.ok(StubServer.result(obj("statusCode", ref == null ? "INVALID_REFERENCE" : "ALREADY_PAID",
                        "statusDescription", ref == null ? "No transfer has this reference number."
                                : "This transfer has already been received.")));
            }
            return StubServer.ok(StubServer.result(obj("statusCode", "TX_SUCCESS",
                    "remittableAmount", ref.getDouble("amount"), "senderName", ref.optString("sender"))));
        });
        s.route("POST", "/api/v3/moneygram/execute", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            if (!s.pinMatches(c.msisdn, c.body.optString("pin"))) {
                return StubServer.ok(StubServer.result(obj("statusCode", "INVALID_PIN",
                        "statusDescription", "The PIN you entered is incorrect.")));
            }
            String mgrn = c.body.optString("mgrn").trim();
            synchronized (s) {
                JSONObject ref = moneyGramReference(s, mgrn);
                if (ref == null || ref.optBoolean("paid")) {
                    return StubServer.ok(StubServer.result(obj("statusCode", "FAILED", "statusDescription",
                            ref == null ? "No transfer has this reference number." : "This transfer has already been received.")));
                }
                int status = s.pay("MONEYGRAM", c.msisdn, ref.getDouble("amount"), "MONEYGRAM_RECEIVE", "MoneyGram " + mgrn);
                if (status != 5) {
                    return StubServer.ok(StubServer.result(obj("statusCode", "FAILED",
                            "statusDescription", "The transfer cannot be received now. Please try later.")));
                }
                String confirmationId = "MG" + s.lastSerial();
                ref.put("paid", true);
                ref.put("paid_to", c.msisdn);
                ref.put("confirmation_id", confirmationId);
                return StubServer.ok(StubServer.result(obj("statusCode", "SUCCESS", "confirmationId", confirmationId)));
            }
        });

        s.route("GET", "/api/v3/customer/accounts/payoneer/status", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            JSONObject account = payoneerAccount(s, c.msisdn);
            return StubServer.ok(StubServer.result(obj("status", account == null ? "NOT_LINKED" : account.getString("status"))));
        });
        s.route("POST", "/api/v3/current/exchange-rate", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            String currency = c.body.optString("currency_code");
            JSONObject rates = s.data().getJSONObject("exchange_rates");
            return StubServer.ok(StubServer.result(rates.has(currency)
                    ? obj("transactionStatus", "TX_SUCCESS", "currency_code", currency, "rate", rates.getDouble(currency))
                    : obj("transactionStatus", "TX_FAILED")));
        });
        s.route("GET", "/api/v3/customer/accounts/payoneer/remmitable-amount", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            JSONObject account = payoneerAccount(s, c.msisdn);
            if (account == null || !account.getString("status").equalsIgnoreCase("ACTIVE")) {
                return StubServer.ok(StubServer.result(obj("status", 26, "amount", 0)));
            }
            return StubServer.ok(StubServer.result(obj("status", 5, "amount", account.getDouble("balance_usd"))));
        });
        s.route("POST", "/api/v3/customer/accounts/payoneer/pay", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            double usd = c.body.getDouble("amount");
            synchronized (s) {
                JSONObject account = payoneerAccount(s, c.msisdn);
                if (account == null || !account.getString("status").equalsIgnoreCase("ACTIVE")
                        || usd <= 0 || usd > account.getDouble("balance_usd")) {
                    return StubServer.ok(StubServer.result(obj("ezCashStatus", "TX_FAILED")));
                }
                double lkr = Math.round(usd * s.data().getJSONObject("exchange_rates").getDouble("USD") * 100) / 100.0;
                if (s.pay("PAYONEER", c.msisdn, lkr, "PAYONEER_WITHDRAW", "Payoneer " + usd + " USD") != 5) {
                    return StubServer.ok(StubServer.result(obj("ezCashStatus", "TX_FAILED")));
                }
                account.put("balance_usd", account.getDouble("balance_usd") - usd);
                return StubServer.ok(StubServer.result(obj("ezCashStatus", "TX_SUCCESS", "amount", usd, "amountLkr", lkr,
                        "transactionId", s.lastSerial())));
            }
        });
    }

    /** The promo codes the wallet has redeemed (code → time), kept on its account. */
    private static JSONObject redeemed(StubServer s, String msisdn) {
        JSONObject account = s.account(msisdn);
        JSONObject used = account.optJSONObject("redeemed_codes");
        if (used == null) {
            used = new JSONObject();
            StubServer.put(account, "redeemed_codes", used);
        }
        return used;
    }

    private static JSONObject moneyGramReference(StubServer s, String mgrn) throws org.json.JSONException {
        JSONArray refs = s.data().getJSONArray("moneygram_references");
        for (int i = 0; i < refs.length(); i++) {
            if (refs.getJSONObject(i).getString("mgrn").equals(mgrn)) {
                return refs.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject payoneerAccount(StubServer s, String msisdn) throws org.json.JSONException {
        JSONArray accounts = s.data().getJSONArray("payoneer_accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("msisdn").equals(msisdn)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    /** Great-circle distance in kilometres. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

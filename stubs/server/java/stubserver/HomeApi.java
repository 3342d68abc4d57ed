package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import static stubserver.StubServer.obj;

/**
 * The stand-in server's home endpoints: home banners, the mini statement, the customer's own QR
 * code, and what a scanned code stands for (raffle codes, dynamic QR requests, LankaQR merchants,
 * wallet QR codes). Seed data: data-home.json ("home_banners", "raffle_codes", "dynamic_qr_codes",
 * "lanka_qr_merchants", "wallet_qr_codes"); dynamic QR requests are kept under
 * "dynamic_qr_requests" by their reference (trnx_ref), for the payment that follows. A LankaQR
 * code is an EMV code (CRC-checked) whose tag 26 holds LK.LANKAQR and the merchant's merchantId.
 */
final class HomeApi {

    /** The status of a QR code the server does not know. */
    static final int UNKNOWN_QR = 37;

    /** Tag 26 of a customer's own QR names this scheme; its sub-tag 01 is the wallet number. */
    static final String CUSTOMER_SCHEME = "LK.WALLET";
    static final String LANKA_QR_SCHEME = "LK.LANKAQR";

    private static long references = 500000;

    private HomeApi() {
    }

    static void register(final StubServer s) {
        s.route("GET", "/api/v3/getHomeBanners", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            JSONArray active = new JSONArray();
            JSONArray banners = s.data().optJSONArray("home_banners");
            for (int i = 0; banners != null && i < banners.length(); i++) {
                if (banners.getJSONObject(i).optInt("status") == 1) {
                    active.put(banners.getJSONObject(i));
                }
            }
            return StubServer.ok(obj("home_banners", active));
        });

        s.route("POST", "/api/v3/customer/payments/statements/mini", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            if (!s.pinMatches(c.msisdn, c.body.optString("pin"))) {
                return StubServer.ok(miniStatement(WalletApi.WRONG_PIN, null));
            }
            JSONArray all = s.transactions(c.msisdn);
            JSONArray list = new JSONArray();
            SimpleDateFormat date = new SimpleDateFormat("ddMMyyyy");
            // newest first, at most no_of_trnx
            for (int i = all.length() - 1; i >= 0 && list.length() < c.body.optInt("no_of_trnx", 20); i--) {
                JSONObject t = all.getJSONObject(i);
                list.put(obj("transactionStatus", 5,
                        "transactionDate", date.format(new Date(t.getLong("time"))),
                        "transactionAmount", t.getDouble("amount"),
                        "transactionTypeName", t.optString("label").isEmpty() ? t.getString("tx_type") : t.getString("label"),
                        "initiatorAlias", t.getString("from"),
                        // the initiator is the payer, whose side is the debit
                        "initiatorCrDrType", 1,
                        "recipientAlias", t.getString("to"),
                        "transactionTypeCode", t.getString("tx_type"),
                        "transactionSerial", t.getString("serial")));
            }
            return StubServer.ok(miniStatement(5, list));
        });

        s.route("GET", "/api/v3/lanka-qr/get-customer-qr", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            JSONObject account = s.account(c.msisdn);
            if (account == null || !account.optBoolean("lanka_qr", true)) {
                return new StubServer.Reply(404, obj("message", "No QR code is registered for this wallet."));
            }
            String name = account.optString("name");
            String qr = tlv("00", "01") + tlv("01", "11")
                    + tlv("26", tlv("00", CUSTOMER_SCHEME) + tlv("01", c.msisdn))
                    + tlv("52", "0000") + tlv("53", "144") + tlv("58", "LK")
                    + tlv("59", name.length() > 25 ? name.substring(0, 25) : name) + tlv("60", "Colombo") + "6304";
            return StubServer.ok(StubServer.result(obj("response",
                    new JSONArray().put(obj("qrString", qr + crc(qr), "walletId", account.optLong("wallet_id"))))));
        });

        s.route("POST", "/api/v3/applyRaffleDraw", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            JSONObject code = find(s.data().optJSONArray("raffle_codes"), "code", c.body.getString("qr_code"));
            synchronized (s) {
                if (code == null) {
                    return new StubServer.Reply(404, obj("message", "This raffle code is not valid."));
                }
                if (code.has("redeemed_by")) {
                    return new StubServer.Reply(409, obj("message", "This raffle code has already been used."));
                }
                code.put("redeemed_by", c.msisdn);
            }
            return StubServer.ok(obj("message", "Your code " + code.getString("code") + " is entered in the "
                    + code.getString("draw") + ". Good luck!"));
        });

        s.route("POST", "/api/v3/dynapayment/qr/request", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            JSONObject qr = find(s.data().optJSONArray("dynamic_qr_codes"), "qr_code", c.body.getString("qr_code"));
            if (qr == null) {
                return StubServer.ok(obj("result", obj("success", false,
                        "data", obj("errorDescription", "This QR code is not valid."))));
            }
            if (qr.optBoolean("paid")) {
                return StubServer.ok(obj("result", obj("success", false,
                        "data", obj("errorDescription", "This QR code has already been paid."))));
            }
            JSONObject request;
            synchronized (s) {
                request = obj("trnx_ref", "DQ" + (++references), "qr_code", qr.getString("qr_code"),
                        "merchant_alias", qr.getString("merchant_alias"), "merchant_name", qr.getString("merchant_name"),
                        "amount", qr.getDouble("amount"), "trnx_type", qr.getString("trnx_type"),
                        "msisdn", c.msisdn, "status", "PENDING");
                JSONObject requests = s.data().optJSONObject("dynamic_qr_requests");
                if (requests == null) {
                    requests = new JSONObject();
                    s.data().put("dynamic_qr_requests", requests);
                }
                requests.put(request.getString("trnx_ref"), request);
            }
            return StubServer.ok(obj("result", obj("success", true, "data", obj(
                    "merchant_alias", request.get("merchant_alias"), "merchant_name", request.get("merchant_name"),
                    "amount", request.get("amount"), "trnx_type", request.get("trnx_type"),
                    "trnx_ref", request.get("trnx_ref")))));
        });

        s.route("POST", "/api/v3/lanka-qr/segregate-qr", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            Map<String, String> tags = parse(c.body.optString("payLoad"));
            Map<String, String> account = tags == null ? null : tags(tags.get("26"));
            JSONObject merchant = account == null || !LANKA_QR_SCHEME.equals(account.get("00")) ? null
                    : find(s.data().optJSONArray("lanka_qr_merchants"), "merchantId", account.get("01"));
            if (merchant == null) {
                return StubServer.ok(StubServer.result(obj("status", "FAILED",
                        "statusDescription", "Not a LankaQR merchant code.")));
            }
            return StubServer.ok(StubServer.result(obj("status", "SUCCESS",
                    "merchantId", merchant.getString("merchantId"), "walletId", merchant.getLong("walletId"),
                    "tid", merchant.getString("tid"), "merchantCategoryCode", tags.get("52"),
                    "currencyCode", tags.get("53"), "merchantCountry", tags.get("58"),
                    "merchantName", tags.get("59"), "merchantCity", tags.get("60"), "mcc", tags.get("52"),
                    "eZCashMerchant", merchant.getBoolean("eZCashMerchant"),
                    "transactionFlow", merchant.getString("transactionFlow"),
                    "networkType", merchant.getString("networkType"),
                    "bankIdentification", merchant.getString("bankIdentification"),
                    "subAcquringIdentification", merchant.getString("subAcquringIdentification"))));
        });

        s.route("POST", "/api/v3/customer/payments/qrcode/getwallet", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            String code = c.body.getString("qr_code");
            JSONObject wallet = find(s.data().optJSONArray("wallet_qr_codes"), "qr_code", code);
            if (wallet != null) {
                return StubServer.ok(StubServer.result(obj("status", 5, "walletAlias", wallet.getString("walletAlias"),
                        "walletName", wallet.getString("walletName"), "walletType", wallet.getString("walletType"),
                        "notificationNumber", wallet.opt("notificationNumber") == null ? JSONObject.NULL
                                : wallet.get("notificationNumber"))));
            }
            // a customer's own QR (get-customer-qr) names the wallet in tag 26
            Map<String, String> tags = parse(code);
            Map<String, String> account = tags == null ? null : tags(tags.get("26"));
            JSONObject customer = account == null || !CUSTOMER_SCHEME.equals(account.get("00")) || account.get("01") == null
                    ? null : s.account(account.get("01"));
            if (customer == null) {
                return StubServer.ok(StubServer.result(obj("status", UNKNOWN_QR,
                        "errorDescription", "This QR code does not belong to a wallet.")));
            }
            return StubServer.ok(StubServer.result(obj("status", 5, "walletAlias", customer.getString("msisdn"),
                    "walletName", customer.getString("name"), "walletType", "CUSTOMER",
                    "notificationNumber", JSONObject.NULL)));
        });
    }

    static JSONObject miniStatement(int status, JSONArray list) {
        JSONObject reply = obj("transactionStatusCode", status);
        if (list != null) {
            StubServer.put(reply, "transactionDetailList", list);
        }
        return StubServer.result(obj("getMiniStatementResponse", obj("return", reply)));
    }

    static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && item.optString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    static String tlv(String tag, String value) {
        return tag + String.format("%02d", value.length()) + value;
    }

    /** CRC-16/CCITT-FALSE of an EMV QR code, over everything up to and with "6304". */
    static String crc(String text) {
        int crc = 0xFFFF;
        for (byte b : text.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return String.format("%04X", crc);
    }

    /** The tags of a whole EMV QR code (its CRC checked), or null. */
    static Map<String, String> parse(String code) {
        int end = code == null ? 0 : code.length() - 4;
        return end > 4 && code.startsWith("6304", end - 4) && code.substring(end).equals(crc(code.substring(0, end)))
                ? tags(code) : null;
    }

    /** The tag-length-value fields of a text, or null when it is not such a list. */
    static Map<String, String> tags(String text) {
        if (text == null) {
            return null;
        }
        Map<String, String> tags = new LinkedHashMap<>();
        try {
            for (int at = 0; at < text.length(); ) {
                int length = Integer.parseInt(text.substring(at + 2, at + 4));
                tags.put(text.substring(at, at + 2), text.substring(at + 4, at + 4 + length));
                at += 4 + length;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return tags;
    }
}

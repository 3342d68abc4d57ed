package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubserver.StubServer.obj;

/**
 * The stand-in server's endpoints for sending money (customer payment and mcash, with the wallet
 * lookup of a number), paying a merchant (typed or scanned alias, dynamic QR, Lanka QR) and each
 * user's frequently used numbers. Payments move balances through StubServer.pay, which refuses
 * them past the balance (51) or outside the type's limits (61).
 */
final class TransferApi {

    /** Status for an account number that is no wallet or merchant (data-transfer.json error_codes). */
    static final int UNKNOWN_ACCOUNT = 41;
    /** Status for a dynamic QR request that is unknown or already paid (data-transfer.json error_codes). */
    static final int UNKNOWN_QR_REQUEST = 42;

    private TransferApi() {
    }

    /** The reply shape of the payment endpoints: result.data.submitCustomerTransactionRequestResponse.return. */
    static JSONObject paymentReply(int status, String refId) {
        return StubServer.result(obj("submitCustomerTransactionRequestResponse", obj("return",
                obj("status", status, "eZCashRefId", refId == null ? "" : refId))));
    }

    /** Whether the number is a wallet or a merchant's alias (data "merchants"). */
    static boolean knownPayee(StubServer s, String number) {
        if (s.account(number) != null) {
            return true;
        }
        JSONArray merchants = s.data().optJSONArray("merchants");
        for (int i = 0; merchants != null && i < merchants.length(); i++) {
            if (number.equals(merchants.optJSONObject(i).optString("agent_alias"))) {
                return true;
            }
        }
        return false;
    }

    /** Pays after the PIN check: 12 wrong PIN, else what StubServer.pay says. */
    static int payWithPin(StubServer s, StubServer.Call c, String payee, double amount, String txType, String label) {
        if (!s.pinMatches(c.msisdn, c.body.optString("pin"))) {
            return WalletApi.WRONG_PIN;
        }
        if (payee == null || !knownPayee(s, payee)) {
            return UNKNOWN_ACCOUNT;
        }
        return s.withRequestId(s.pay(c.msisdn, payee, amount, txType, label), c);
    }

    // ---- frequent numbers ----

    static JSONArray numbers(StubServer s, String msisdn) {
        JSONObject account = s.account(msisdn);
        JSONArray list = account.optJSONArray("frequent_numbers");
        if (list == null) {
            list = new JSONArray();
            StubServer.put(account, "frequent_numbers", list);
        }
        return list;
    }

    static int find(JSONArray list, String alias, String number) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item.optString("accountAlias").equals(alias) && item.optString("accountNumber").equals(number)) {
                return i;
            }
        }
        return -1;
    }

    /** The provider of the id and type in the seed data (any list item with provider_id), or null. */
    static JSONObject provider(Object node, int id, String type) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (object.has("provider_id") && object.optInt("provider_id", -1) == id
                    && (type == null || type.equals(object.optString("provider_type")))) {
                return object;
            }
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                JSONObject found = provider(object.opt(keys.next()), id, type);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                JSONObject found = provider(((JSONArray) node).opt(i), id, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An error of the POST/GET common-numbers shape: result.data[0].errorDescription. */
    static StubServer.Reply listError(int status, String description) {
        return new StubServer.Reply(status, StubServer.result(new JSONArray().put(obj("errorDescription", description))));
    }

    /** An error of the PUT/DELETE common-numbers shape: result.data.errorDescription. */
    static StubServer.Reply itemError(int status, String description) {
        return new StubServer.Reply(status, StubServer.result(obj("errorDescription", description)));
    }

    static void register(final StubServer s) {
        // ---- send money ----
        s.route("POST", "/api/v3/customer/accounts/walletid-by-alias", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            JSONObject account = s.account(c.body.optString("account_number"));
            return StubServer.ok(StubServer.result(obj("responseStatus", 5,
                    "walletId", account == null ? 0 : account.optInt("wallet_id"))));
        });
        s.route("POST", "/api/v3/payments/customer", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            String payee = c.body.optString("account_number");
            int status = s.account(payee) == null ? UNKNOWN_ACCOUNT
                    : payWithPin(s, c, payee, c.body.optDouble("amount", 0), "TX_CTC", "Send money");
            return StubServer.ok(paymentReply(status, status == 5 ? s.lastSerial() : null));
        });
        s.route("POST", "/api/v3/payments/mcash", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            String payee = c.body.optString("refernce_mobile_number");
            int status = s.account(payee) == null ? UNKNOWN_ACCOUNT
                    : s.pay(c.msisdn, payee, c.body.optDouble("amount", 0), "TX_CTC", "Send money");
            return StubServer.ok(obj("result", obj("success", status == 5, "status", status)));
        });

        // ---- pay merchant ----
        s.route("POST", "/api/v3/payments/merchant", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            String reference = c.body.optString("reference_number");
            int status = payWithPin(s, c, c.body.optString("account_number"), c.body.optDouble("amount", 0), "TX_COTC",
                    "Merchant payment (" + c.body.optString("channel") + (reference.isEmpty() ? "" : ", ref " + reference) + ")");
            return StubServer.ok(paymentReply(status, status == 5 ? s.lastSerial() : null));
        });
        // a dynamic QR request (HomeApi's dynapayment/qr/request keeps it under "dynamic_qr_requests"
        // by trnx_ref) is paid once, by the wallet that scanned it, for its own amount
        s.route("POST", "/api/v3/dynapayment/qr/pay", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            int status;
            synchronized (s) {
                JSONObject requests = s.data().optJSONObject("dynamic_qr_requests");
                JSONObject request = requests == null ? null : requests.optJSONObject(c.body.optString("request_id"));
                if (request == null || !c.msisdn.equals(request.optString("msisdn"))
                        || !"PENDING".equals(request.optString("status"))) {
                    status = UNKNOWN_QR_REQUEST;
                } else {
                    status = payWithPin(s, c, request.optString("merchant_alias"), request.optDouble("amount"),
                            request.optString("trnx_type", "TX_COTC"), "QR payment " + request.optString("merchant_name"));
                    if (status == 5) {
                        request.put("status", "PAID");
                        JSONArray codes = s.data().optJSONArray("dynamic_qr_codes");
                        for (int i = 0; codes != null && i < codes.length(); i++) {
                            if (codes.getJSONObject(i).optString("qr_code").equals(request.optString("qr_code"))) {
                                codes.getJSONObject(i).put("paid", true);
                            }
                        }
                    }
                }
            }
            return StubServer.ok(paymentReply(status, status == 5 ? s.lastSerial() : null));
        });
        // a LankaQR merchant (HomeApi's "lanka_qr_merchants") is paid on-us within the wallets
        // (TX_COTC) or off-us through its bank (TX_CQROF)
        s.route("POST", "/api/v3/lanka-qr/inward-fund-transfer", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            // tx_reference is a JSON text: {tid, mid} on-us, with bank, branch and name off-us
            JSONObject reference = new JSONObject(c.body.getString("tx_reference"));
            String merchantId = c.body.optString("agent_alias");
            boolean onUs = "ON_US".equals(c.body.optString("type"));
            JSONObject merchant = null;
            JSONArray merchants = s.data().optJSONArray("lanka_qr_merchants");
            for (int i = 0; merchants != null && i < merchants.length(); i++) {
                if (merchants.getJSONObject(i).optString("merchantId").equals(merchantId)) {
                    merchant = merchants.getJSONObject(i);
                }
            }
            int status;
            if (!s.pinMatches(c.msisdn, c.body.optString("pin"))) {
                status = WalletApi.WRONG_PIN;
            } else if (merchant == null || !merchantId.equals(reference.optString("mid"))
                    || !merchant.optString("tid").equals(reference.optString("tid"))
                    || onUs != merchant.optBoolean("eZCashMerchant")) {
                status = UNKNOWN_ACCOUNT;
            } else {
                status = s.pay(c.msisdn, merchantId, c.body.optDouble("amount", 0), onUs ? "TX_COTC" : "TX_CQROF",
                        "Lanka QR " + reference.optString("tid"));
            }
            return StubServer.ok(StubServer.result(obj("status", status,
                    "eZCashRefId", status == 5 ? s.lastSerial() : "")));
        });

        // ---- frequent numbers: each user's saved accounts ----
        s.route("GET", "/api/v3/customer/accounts/common-numbers", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            return StubServer.ok(StubServer.result(new JSONArray().put(obj("accountInfoList", numbers(s, c.msisdn)))));
        });
        s.route("POST", "/api/v3/customer/accounts/common-numbers", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            String alias = c.body.optString("account_alias").trim();
            String number = c.body.optString("account_number").trim();
            String txType = c.body.optString("tx_type_code");
            JSONObject provider = provider(s.data(), c.body.optInt("provider_id", -1), c.body.optString("provider_type", null));
            if (alias.isEmpty() || number.isEmpty() || !txType.matches("TX_CTOB|TX_CUBP|TX_CIMP")) {
                return listError(400, "Please give the account number, its description and its payment type.");
            }
            if (provider == null) {
                return listError(400, "The selected provider is not available.");
            }
            synchronized (s) {
                JSONArray list = numbers(s, c.msisdn);
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).optString("accountNumber").equals(number)
                            && list.getJSONObject(i).optString("txTypeCode").equals(txType)) {
                        return listError(409, "This account number is already in your frequently used numbers.");
                    }
                }
                list.put(obj("accountAlias", alias, "accountNumber", number, "txTypeCode", txType,
                        "providerId", provider.optInt("provider_id"), "providerName", provider.optString("provider_name"),
                        "providerType", provider.optString("provider_type"), "providerDomain", provider.optString("code")));
            }
            return StubServer.ok(StubServer.result(new JSONArray().put(obj("status", 5))));
        });
        s.route("PUT", "/api/v3/customer/accounts/common-numbers", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            String alias = c.body.optString("new_account_alias").trim();
            String number = c.body.optString("new_account_number").trim();
            if (alias.isEmpty() || number.isEmpty()) {
                return itemError(400, "Please give the account number and its description.");
            }
            synchronized (s) {
                JSONArray list = numbers(s, c.msisdn);
                int index = find(list, c.body.optString("account_alias"), c.body.optString("account_number"));
                if (index < 0) {
                    return itemError(404, "This number is not in your frequently used numbers.");
                }
                list.getJSONObject(index).put("accountAlias", alias).put("accountNumber", number);
            }
            return StubServer.ok(StubServer.result(obj("status", 5)));
        });
        s.route("DELETE", "/api/v3/customer/accounts/common-numbers", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            synchronized (s) {
                JSONArray list = numbers(s, c.msisdn);
                int index = find(list, c.body.optString("account_alias"), c.body.optString("account_number"));
                if (index < 0) {
                    return itemError(404, "This number is not in your frequently used numbers.");
                }
                list.remove(index);
            }
            return StubServer.ok(StubServer.result(obj("status", 5)));
        });
    }
}

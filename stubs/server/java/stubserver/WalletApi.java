package stubserver;

import org.json.JSONObject;

import static stubserver.StubServer.obj;

/**
 * The stand-in server's wallet endpoints: balance (with and without the PIN) and the limits of a
 * transaction type.
 */
final class WalletApi {

    /** The status the server gives for a PIN that is not the wallet's. */
    static final int WRONG_PIN = 12;

    private WalletApi() {
    }

    static JSONObject balanceReply(int status, double amount) {
        return StubServer.result(obj("getSubscriberBalanceResponse", obj("return",
                obj("status", status, "availableAmount", amount))));
    }

    static void register(final StubServer s) {
        s.route("POST", "/api/v3/customer/accounts/wallet/get-balance", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            boolean pinOk = s.pinMatches(c.msisdn, c.body.optString("pin"));
            return StubServer.ok(balanceReply(pinOk ? 5 : WRONG_PIN, pinOk ? s.balance(c.msisdn) : 0));
        });
        StubServer.Handler balance = c -> c.msisdn == null ? StubServer.unauthorized()
                : StubServer.ok(balanceReply(5, s.balance(c.msisdn)));
        s.route("GET", "/api/v3/customer/accounts/wallet/get-cx-balance", balance);
        s.route("GET", "/api/v3/customer/accounts/ezcash/get-cx-balance", balance);
        s.route("POST", "/api/v3/customer/payments/trnx-type", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            JSONObject limits = s.data().optJSONObject("limits");
            JSONObject limit = limits == null ? null : limits.optJSONObject(c.body.getString("tx_type"));
            if (limit == null) {
                return new StubServer.Reply(404, obj("message", "Unknown transaction type"));
            }
            return StubServer.ok(StubServer.result(obj("minLimit", limit.getDouble("min"), "maxLimit", limit.getDouble("max"))));
        });
    }
}

package stubserver;

import org.json.JSONObject;

import static stubserver.StubServer.obj;

/**
 * The stand-in server's start-up, sign-in and session endpoints.
 */
final class StartupApi {

    private StartupApi() {
    }

    static void register(final StubServer s) {
        s.route("POST", "/api/v3/checkVersion", c -> StubServer.ok(obj("version", obj("update_required",
                compareVersions(c.body.getString("current_version"), s.data().getString("current_version")) < 0 ? 1 : 0))));
        s.route("GET", "/api/v3/getAppSettings", c -> StubServer.ok(obj("settings", s.data().getJSONObject("settings"))));
        s.route("GET", "/api/v3/getErrorCodes", c -> StubServer.ok(obj("result", s.data().getJSONArray("error_codes"))));
        s.route("GET", "/api/v3/getKYCQuestionData", c -> StubServer.ok(s.data().getJSONObject("kyc")));
        s.route("GET", "/api/v3/tokenCheck", c -> c.msisdn == null ? StubServer.unauthorized()
                : StubServer.ok(obj("message", "OK")));
        s.route("GET", "/api/v3/customer/languauges/preferred", c -> {
            if (c.msisdn == null || s.account(c.msisdn) == null) {
                return StubServer.unauthorized();
            }
            return StubServer.ok(StubServer.result(obj("status", 5,
                    "language", s.account(c.msisdn).getString("language"))));
        });
        s.route("PUT", "/api/v3/customer/languauges/preferred", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            if (c.body.has("lang")) {
                s.account(c.msisdn).put("language", c.body.getString("lang"));
            }
            return StubServer.ok(StubServer.result(obj("status", "TX_SUCCESS")));
        });

        // sign-in: preLogin gives a token for the number; the number's wallet is looked up,
        // a code goes by SMS, and the code buys a session token.
        s.route("POST", "/api/v4/preLogin", c -> StubServer.ok(obj("token", s.preLoginToken(c.body.getString("msisdn")))));
        s.route("GET", "/api/v3/customer/accounts/walletid-by-alias", c -> {
            String msisdn = s.preLoginNumber(c.token);
            if (msisdn == null) {
                return StubServer.unauthorized();
            }
            JSONObject account = s.account(msisdn);
            return StubServer.ok(StubServer.result(account == null
                    ? obj("responseStatus", 26, "walletId", 0)
                    : obj("responseStatus", 5, "walletId", account.getInt("wallet_id"))));
        });
        s.route("POST", "/api/v4/userLogin", c -> {
            String msisdn = s.preLoginNumber(c.token);
            if (msisdn == null || s.account(msisdn) == null) {
                return StubServer.unauthorized();
            }
            s.sendCode(msisdn);
            return StubServer.ok(obj("message", "Verification code sent"));
        });
        s.route("POST", "/api/v4/verifyUserLogin", c -> {
            String msisdn = s.preLoginNumber(c.token);
            if (msisdn == null || !s.takeCode(msisdn, c.body.optString("code", null))) {
                return StubServer.unauthorized();
            }
            return StubServer.ok(obj("token", s.issueToken(msisdn)));
        });
        s.route("POST", "/api/v3/customer/accounts/register", c -> {
            if (s.preLoginNumber(c.token) == null) {
                return StubServer.unauthorized();
            }
            String msisdn = c.body.getString("customer_number");
            if (s.account(msisdn) != null) {
                return StubServer.ok(StubServer.result(obj("status", 26,
                        "statusDescription", "This number already has a wallet.")));
            }
            s.addAccount(obj("msisdn", msisdn, "pin", c.body.getString("pin"), "balance", 0.0, "name", msisdn,
                    "language", c.body.getString("cx_pref_lang"), "wallet_id", 100000 + Math.abs(msisdn.hashCode() % 900000)));
            return StubServer.ok(StubServer.result(obj("status", 5, "statusDescription", "Registered")));
        });
        s.route("POST", "/api/v3/savepushtoken", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            s.account(c.msisdn).put("push_token", c.body.getString("push_token"));
            return StubServer.ok(obj("message", "Saved"));
        });
        s.route("GET", "/api/v3/userLogout", c -> {
            if (c.token != null) {
                s.revoke(c.token);
            }
            return StubServer.ok(obj("message", "Logged out"));
        });
    }

    /** Compares dotted version numbers part by part ("1.10.0" is after "1.9.2"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }
}

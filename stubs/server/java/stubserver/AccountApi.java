package stubserver;

import org.json.JSONObject;

import static stubserver.StubServer.obj;

/**
 * The stand-in server's endpoints for the signed-in wallet's own account: changing its PIN.
 */
final class AccountApi {

    private AccountApi() {
    }

    static void register(final StubServer s) {
        // the old PIN must be the wallet's; the new one (four digits) replaces it
        s.route("PUT", "/api/v3/customer/accounts/pin", c -> {
            if (c.msisdn == null || s.account(c.msisdn) == null) {
                return StubServer.unauthorized();
            }
            String oldPin = c.body.optString("old_pin");
            String newPin = c.body.optString("new_pin");
            JSONObject answer;
            if (!s.pinMatches(c.msisdn, oldPin)) {
                answer = obj("status", 12, "errorDescription", "The PIN you entered is incorrect.");
            } else if (!newPin.matches("\\d{4}")) {
                answer = obj("status", 14, "errorDescription", "The new PIN must have 4 digits.");
            } else {
                StubServer.put(s.account(c.msisdn), "pin", newPin);
                answer = obj("status", 5, "errorDescription", "Your PIN has been changed.");
            }
            return StubServer.ok(StubServer.result(obj("changeCustomerPINResponse", obj("return", answer))));
        });
    }
}

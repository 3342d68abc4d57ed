package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubserver.StubServer.obj;

/**
 * The stand-in server's endpoints for bills and reloads, utility and institute payments,
 * donations and CTF loan repayments: the provider lists (seed "payments", "non_key_institutional",
 * "donation_receivers"), the prepaid package lookup and internet cards, the outstanding bill of an
 * account, and the payments themselves, which move the wallet's money through s.pay with the PIN
 * and limits checked. A payment refused by the wallet answers HTTP 200 with its status (12 wrong
 * PIN, 51 past the balance, 61 outside the limits), which the app shows from its status messages.
 */
final class BillApi {

    private BillApi() {
    }

    /** The reply the payment screens read: status and, when done, the reference. */
    static JSONObject transactionReply(int status, String reference) {
        JSONObject answer = obj("status", status);
        if (status == 5) {
            StubServer.put(answer, "eZCashRefId", reference);
        }
        return StubServer.result(obj("submitCustomerTransactionRequestResponse", obj("return", answer)));
    }

    /** The provider of a seed list with the code (case ignored), or null. */
    static JSONObject provider(JSONArray list, String codeKey, String code) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && item.optString(codeKey).equalsIgnoreCase(code)) {
                return item;
            }
        }
        return null;
    }

    private static JSONArray payments(StubServer s, String group) throws Exception {
        return s.data().getJSONObject("payments").optJSONArray(group);
    }

    private static StubServer.Reply badRequest(String message) {
        return new StubServer.Reply(400, obj("message", message));
    }

    /**
     * One payment from the signed-in wallet: PIN, then the payee's account and amount, then s.pay
     * under the transaction type. The payee is named by its provider, never a wallet number.
     */
    private static int pay(StubServer s, StubServer.Call c, String payee, String txType, String label) {
        if (!s.pinMatches(c.msisdn, c.body.optString("pin"))) {
            return WalletApi.WRONG_PIN;
        }
        return s.withRequestId(s.pay(c.msisdn, payee, c.body.optDouble("amount", 0), txType, label), c);
    }

    private static StubServer.Reply paid(StubServer s, int status) {
        return StubServer.ok(transactionReply(status, status == 5 ? s.lastSerial() : null));
    }

    private static boolean signedIn(StubServer s, StubServer.Call c) {
        return c.msisdn != null && s.account(c.msisdn) != null;
    }

    static void register(final StubServer s) {
        // provider lists
        s.route("GET", "/api/v3/getpayments", c -> signedIn(s, c)
                ? StubServer.ok(obj("payments", s.data().getJSONObject("payments"))) : StubServer.unauthorized());
        s.route("GET", "/api/v3/getNonKeyInstitutional", c -> signedIn(s, c)
                ? StubServer.ok(obj("non_key_institutional", s.data().getJSONArray("non_key_institutional")))
                : StubServer.unauthorized());
        s.route("GET", "/api/v3/donation_receivers", c -> signedIn(s, c)
                ? StubServer.ok(obj("donation_receivers", s.data().getJSONArray("donation_receivers")))
                : StubServer.unauthorized());

        // the package of a mobile number (9 digits, no leading 0 or 94): an unknown number has none
        s.route("POST", "/api/v3/customer/accounts/package", c -> {
            if (!signedIn(s, c)) {
                return StubServer.unauthorized();
            }
            String mobile = c.body.optString("mobile").replaceFirst("^0", "");
            String kind = s.data().getJSONObject("mobile_packages").optString(mobile, "");
            JSONArray list = new JSONArray();
            if (!kind.isEmpty()) {
                list.put(obj("MOBILE", mobile, "PRE_POST", kind));
            }
            return StubServer.ok(StubServer.result(obj("responseList", list)));
        });
        s.route("GET", "/api/v3/internet-cards", c -> signedIn(s, c)
                ? StubServer.ok(obj("internet_cards", s.data().getJSONArray("internet_cards"))) : StubServer.unauthorized());

        // the outstanding bill of an account of a line of business (seed "bills")
        s.route("POST", "/api/v3/customer/accounts/bill/info", c -> {
            if (!signedIn(s, c)) {
                return StubServer.unauthorized();
            }
            JSONObject lob = s.data().getJSONObject("bills").optJSONObject(c.body.optString("lob").toUpperCase());
            JSONObject bill = lob == null ? null : lob.optJSONObject(c.body.optString("account_number"));
            if (bill == null) {
                return new StubServer.Reply(404, obj("message", "No bill for this account"));
            }
            return StubServer.ok(StubServer.result(obj("Response", obj("getAllBillingInfoResponse",
                    obj("outstanding", bill.getDouble("outstanding"), "outstandingDate", bill.getString("outstandingDate"))))));
        });

        // bill payment and reload: the domain is a Mobile provider's code; a paid bill goes down
        s.route("POST", "/api/v3/payments/bill", c -> {
            if (!signedIn(s, c)) {
                return StubServer.unauthorized();
            }
            String domain = c.body.optString("domain");
            String account = c.body.optString("account_number");
            JSONObject provider = provider(payments(s, "Mobile"), "code", domain);
            if (provider == null || !account.matches("\\d{8,10}")) {
                return badRequest("Unknown provider or account");
            }
            int status = pay(s, c, domain + " " + account, "TX_CTOB", provider.getString("provider_name") + " " + account);
            JSONObject bills = s.data().getJSONObject("bills").optJSONObject(domain.equalsIgnoreCase("CDMA") ? "DBN" : domain.toUpperCase());
            JSONObject bill = bills == null ? null : bills.optJSONObject(account);
            if (bill != null && status == 5) {
                StubServer.put(bill, "outstanding", Math.max(0, bill.getDouble("outstanding") - c.body.getDouble("amount")));
            }
            return paid(s, status);
        });

        // utility payment: the domain is a Utility provider's code
        s.route("POST", "/api/v3/payments/utility", c -> {
            if (!signedIn(s, c)) {
                return StubServer.unauthorized();
            }
            JSONObject provider = provider(payments(s, "Utility"), "code", c.body.optString("domain"));
            String account = c.body.optString("account_number").trim();
            if (provider == null || account.isEmpty()) {
                return badRequest("Unknown provider or account");
            }
            return paid(s, pay(s, c, provider.getString("code") + " " + account, "TX_CUBP",
                    provider.getString("provider_name") + " " + account));
        });

        // institute payment: a listed institute's code, or for "Other" the account type typed in
        s.route("POST", "/api/v3/payments/institute", c -> {
            if (!signedIn(s, c)) {
                return StubServer.unauthorized();
            }
            String domain = c.body.optString("domain").trim();
            String account = c.body.optString("account_number").trim();
            if (domain.isEmpty() || account.isEmpty()) {
                return badRequest("Unknown institute or account");
            }
            JSONObject provider = provider(payments(s, "Institutional"), "code", domain);
            if (provider == null) {
                provider = provider(s.data().getJSONArray("non_key_institutional"), "code", domain);
            }
            String name = provider == null ? domain : provider.getString("provider_name");
            return paid(s, pay(s, c, "INSTITUTE " + domain + " " + account, "TX_CIMP", name + " " + account));
        });

        // donation: the account is a donation receiver's code
        s.route("POST", "/api/v3/payments/donation", c -> {
            if (!signedIn(s, c)) {
                return StubServer.unauthorized();
            }
            JSONObject receiver = provider(s.data().getJSONArray("donation_receivers"), "code", c.body.optString("account_number"));
            if (receiver == null) {
                return badRequest("Unknown donation receiver");
            }
            return paid(s, pay(s, c, "DONATION " + receiver.getString("code"), "TX_COTC",
                    "Donation to " + receiver.getString("name")));
        });

        // CTF loan: the signed-in wallet's loan (seed "ctf_loans") and its installment now due
        s.route("GET", "/api/v3/ctf/loanRePayment/validate", c -> {
            if (!signedIn(s, c)) {
                return StubServer.unauthorized();
            }
            JSONObject loan = s.data().getJSONObject("ctf_loans").optJSONObject(c.msisdn);
            if (loan == null || loan.getDouble("outstanding") <= 0) {
                return StubServer.ok(obj("result", obj("success", false,
                        "data", obj("message", "There is no CTF loan installment due for this number."))));
            }
            return StubServer.ok(obj("result", obj("success", true, "data", obj("accountNo", loan.getString("accountNo"),
                    "current_installment_amount", Math.min(loan.getDouble("installment"), loan.getDouble("outstanding"))))));
        });
        s.route("POST", "/api/v3/ctf/loanRePayment/payment", c -> {
            if (!signedIn(s, c)) {
                return StubServer.unauthorized();
            }
            JSONObject loan = s.data().getJSONObject("ctf_loans").optJSONObject(c.msisdn);
            if (loan == null || loan.getDouble("outstanding") <= 0) {
                return badRequest("There is no CTF loan installment due for this number.");
            }
            // the body holds only the PIN: what is paid is the installment the validation showed
            double due = Math.min(loan.getDouble("installment"), loan.getDouble("outstanding"));
            int status = !s.pinMatches(c.msisdn, c.body.optString("pin")) ? WalletApi.WRONG_PIN
                    : s.pay(c.msisdn, "CTF " + loan.getString("accountNo"), due, "TX_CIMP", "CTF loan " + loan.getString("accountNo"));
            if (status == 5) {
                StubServer.put(loan, "outstanding", loan.getDouble("outstanding") - due);
            }
            return paid(s, status);
        });
    }
}

package lk.dialog.ewallet.util;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;

import org.json.JSONObject;

import b.a.a.a.c_2;
import b.a.a.a.d_2;
import b.a.a.a.e_2;
import b.a.a.a.f;
import b.a.a.a.i.a_2;

/**
 * Fetches the wallet balance and reports the outcome through BalanceCallback.
 */
public class BalanceLoader
{
    private MainApplication app;
    private BalanceCallback callback;

    public BalanceLoader(MainApplication app, BalanceCallback callback)
    {
        this.app = app;
        this.callback = callback;
    }

    /**
     * Status -1 marks failures raised on this side, either when g() is false or when parsing
     * throws, rather than a status sent back in the body.
     */
    private void handleResponse(e_2 response)
    {
        if (response.g()) {
            try {
                JSONObject balanceInquiry = new JSONObject(response.c()).getJSONObject("result").getJSONObject("data")
                                                                        .getJSONObject("getSubscriberBalanceResponse")
                                                                        .getJSONObject("return");
                int status = balanceInquiry.getInt("status");
                // Only status 5 carries a balance. It is stored on the app before the callback
                // fires, so the callback already sees the new value.
                if (status == 5) {
                    double balance = balanceInquiry.getDouble("availableAmount");
                    this.app.balance = balance;
                    callback.onBalance(balance);
                } else {
                    // Prefer the localized text stored for this status code
                    String message = app.getString(R.string.unknown_error);
                    try {
                        StatusMessageDb db = StatusMessageDb.getInstance(app);
                        String dbMessage = db.getMessage(status);
                        if (dbMessage.length() > 0) {
                            message = dbMessage;
                        }
                    } catch (Exception e) {
                    }
                    callback.onError(status, message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A missing key anywhere in the result/data/getSubscriberBalanceResponse/return
                // chain ends here as status -1 with the exception text.
                this.callback.onError(-1, e.toString());
            }
        } else {
            try {
                this.callback.onError(-1, response.a().toString());
            } catch (Exception e) {
                this.callback.onError(-1, e.toString());
            }
        }
    }

    public void fetchBalance()
    {
        // With an empty PIN no request is sent and onPinMissing is called instead.
        if (this.app.getPin().length() > 0) {
            try {
                d_2 request = new d_2("https://wallet-api.example/api/v3/customer/accounts/wallet/get-balance", d_2.b_2.POST);
                request.a(new c_2("X-Service", "Middleware"));
                JSONObject body = new JSONObject();
                body.put("pin", this.app.getPin());
                request.a(body);

                new f(this.app, request, new a_2()
                                            {
                                                @Override
                                                public void a(e_2 response) {
                                                    handleResponse(response);
                                                }
                                            }).b();
            } catch (Exception e) {
                // Failures while building the request are only logged, and no callback fires.
                e.printStackTrace();
            }
        } else {
            this.callback.onPinMissing();
        }
    }

    public interface BalanceCallback
    {
        void onBalance(double balance);

        void onError(int status, String message);

        void onPinMissing();
    }
}

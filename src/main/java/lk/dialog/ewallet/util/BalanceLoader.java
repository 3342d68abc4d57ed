/*
 * Requests the wallet balance for the PIN held by MainApplication and reports the outcome through
 * BalanceCallback. fetchBalance posts the PIN in a JSON body through ApiTask, whose callback feeds
 * handleResponse. On success the balance is stored in app.balance and then passed to onBalance. A
 * body status other than 5 reaches onError with that status and a message, and local failures use
 * -1. Without a PIN no request is sent and onPinMissing is called.
 */
package lk.dialog.ewallet.util;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;

import org.json.JSONObject;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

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
     * Status -1 marks failures raised on this side, either when isSuccessful() is false or when parsing
     * throws, rather than a status sent back in the body.
     */
    private void handleResponse(ApiResponse response)
    {
        if (response.isSuccessful()) {
            try {
                // Any missing level in result.data.getSubscriberBalanceResponse.return throws
                // JSONException, which the outer catch reports as -1.
                JSONObject balanceInquiry = new JSONObject(response.getBody()).getJSONObject("result").getJSONObject("data")
                                                                        .getJSONObject("getSubscriberBalanceResponse")
                                                                        .getJSONObject("return");
                int status = balanceInquiry.getInt("status");
                // 5 is the only status treated as success here. Any other value, for example 12,
                // goes to the message lookup below.
                if (status == 5) {
                    double balance = balanceInquiry.getDouble("availableAmount");
                    // The balance is stored on the application object before the callback runs, so
                    // code that reads app.balance inside onBalance sees the new value.
                    this.app.balance = balance;
                    callback.onBalance(balance);
                } else {
                    // Prefer the localized text stored for this status code
                    String message = app.getString(R.string.unknown_error);
                    try {
                        StatusMessageDb db = StatusMessageDb.getInstance(app);
                        String dbMessage = db.getMessage(status);
                        // getMessage returns "" when neither the table nor a status_code_ resource
                        // has text, and then the generic unknown_error text stays.
                        if (dbMessage.length() > 0) {
                            message = dbMessage;
                        }
                    } catch (Exception e) {
                    }
                    callback.onError(status, message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.callback.onError(-1, e.toString());
            }
        } else {
            try {
                // If getError() is null or its toString throws, the inner catch still reports -1
                // with the exception text.
                this.callback.onError(-1, response.getError().toString());
            } catch (Exception e) {
                this.callback.onError(-1, e.toString());
            }
        }
    }

    public void fetchBalance()
    {
        // An empty PIN means no network call at all.
        if (this.app.getPin().length() > 0) {
            try {
                ApiRequest request = new ApiRequest("https://wallet-api.example/api/v3/customer/accounts/wallet/get-balance", ApiRequest.HttpMethod.POST);
                request.addHeader(new ApiHeader("X-Service", "Middleware"));
                JSONObject body = new JSONObject();
                body.put("pin", this.app.getPin());
                request.setBody(body);

                // The anonymous callback only forwards the response, and handleResponse decides
                // which BalanceCallback method fires.
                new ApiTask(this.app, request, new ApiCallback()
                                            {
                                                @Override
                                                public void onResponse(ApiResponse response) {
                                                    handleResponse(response);
                                                }
                                            }).execute();
            } catch (Exception e) {
                // Failures while building the request are reported like any other failure.
                e.printStackTrace();
                this.callback.onError(-1, e.toString());
            }
        } else {
            this.callback.onPinMissing();
        }
    }

    /**
     * Implemented by the caller of fetchBalance. The status in onError is either the status from
     * the response body or -1 for failures raised on this side.
     */
    public interface BalanceCallback
    {
        void onBalance(double balance);

        void onError(int status, String message);

        void onPinMissing();
    }
}

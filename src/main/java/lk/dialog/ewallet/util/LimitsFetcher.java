/*
 * Asks the server for the minimum and maximum amounts allowed for a transaction type and reports
 * them through LimitsCallback. fetchLimits posts the type as tx_type with the X-Service header and
 * passes the response to handleResponse through ApiTask's callback. handleResponse reads minLimit
 * and maxLimit from result.data and calls onLimits. An unsuccessful response, a parsing exception
 * or an error while building the request each end in onError with status -1. No status code in the
 * body is checked.
 */
package lk.dialog.ewallet.util;

import lk.dialog.ewallet.MainApplication;

import org.json.JSONObject;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

public class LimitsFetcher
{
    private MainApplication app;
    private LimitsCallback callback;

    public LimitsFetcher(MainApplication app, LimitsCallback callback)
    {
        this.app = app;
        this.callback = callback;
    }

    private void handleResponse(ApiResponse response)
    {
        if (response.isSuccessful()) {
            try {
                JSONObject data = new JSONObject(response.getBody()).getJSONObject("result").getJSONObject("data");
                // org.json's getDouble also accepts numeric strings such as "100.00". A missing
                // key or a non-numeric value throws JSONException, which is reported as -1.
                double minLimit = data.getDouble("minLimit");
                double maxLimit = data.getDouble("maxLimit");
                this.callback.onLimits(minLimit, maxLimit);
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

    public void fetchLimits(String txType)
    {
        try {
            ApiRequest request = new ApiRequest("https://wallet-api.example/api/v3/customer/payments/trnx-type",
                                                 ApiRequest.HttpMethod.POST);
            request.addHeader(new ApiHeader("X-Service", "Middleware"));

            JSONObject body = new JSONObject();
            body.put("tx_type", txType);
            request.setBody(body);

            new ApiTask(this.app, request, new ApiCallback()
                                            {
                                                @Override
                                                public void onResponse(ApiResponse response) {
                                                    handleResponse(response);
                                                }
                                            }).execute();
        } catch (Exception e) {
            // Errors while building the request are reported like any other failure.
            e.printStackTrace();
            this.callback.onError(-1, e.toString());
        }
    }

    /**
     * Every onError call in this class passes -1, so callers can tell failures apart only by the
     * message.
     */
    public interface LimitsCallback
    {
        void onError(int status, String message);

        void onLimits(double min, double max);
    }
}

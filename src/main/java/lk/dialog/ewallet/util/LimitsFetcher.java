package lk.dialog.ewallet.util;

import lk.dialog.ewallet.MainApplication;

import org.json.JSONObject;

import b.a.a.a.c_2;
import b.a.a.a.d_2;
import b.a.a.a.e_2;
import b.a.a.a.f;
import b.a.a.a.i.a_2;

/**
 * Requests the minimum and maximum amounts for a transaction type and reports them through
 * LimitsCallback.
 */
public class LimitsFetcher
{
    private MainApplication app;
    private LimitsCallback callback;

    public LimitsFetcher(MainApplication app, LimitsCallback callback)
    {
        this.app = app;
        this.callback = callback;
    }

    private void handleResponse(e_2 response)
    {
        if (response.g()) {
            try {
                // Unlike the balance reply, no status field is checked. A missing minLimit or
                // maxLimit is reported as -1 with the exception text.
                JSONObject data = new JSONObject(response.c()).getJSONObject("result").getJSONObject("data");
                double minLimit = data.getDouble("minLimit");
                double maxLimit = data.getDouble("maxLimit");
                this.callback.onLimits(minLimit, maxLimit);
            } catch (Exception e) {
                e.printStackTrace();
                this.callback.onError(-1, e.toString());
            }
        } else {
            try {
                // -1 marks failures raised on this side, not a status sent in the body.
                this.callback.onError(-1, response.a().toString());
            } catch (Exception e) {
                this.callback.onError(-1, e.toString());
            }
        }
    }

    /**
     * txType is sent exactly as given, with no check for empty.
     */
    public void fetchLimits(String txType)
    {
        try {
            d_2 request = new d_2("https://wallet-api.example/api/v3/customer/payments/trnx-type",
                                  d_2.b_2.POST);
            request.a(new c_2("X-Service", "Middleware"));

            JSONObject body = new JSONObject();
            body.put("tx_type", txType);
            request.a(body);

            new f(this.app, request, new a_2()
                                            {
                                                @Override
                                                public void a(e_2 response) {
                                                    handleResponse(response);
                                                }
                                            }).b();
        } catch (Exception e) {
            // Errors while building the request are only logged, and no callback fires.
            e.printStackTrace();
        }
    }

    public interface LimitsCallback
    {
        void onError(int status, String message);

        void onLimits(double min, double max);
    }
}

package lk.dialog.ewallet.util;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

import b.a.a.a.c_2;
import b.a.a.a.d_2;
import b.a.a.a.e_2;
import b.a.a.a.f;
import b.a.a.a.i.a_2;

/**
 * Gets the push token off the main thread, stores it, then sends it with the device id.
 */
public class PushTokenRegistrar
{
    private Context context;
    private AppPreferences preferences;

    public PushTokenRegistrar(Context context)
    {
        this.context = context;
        this.preferences = new AppPreferences(context);
    }

    private void uploadPushToken()
    {
        // Any exception in here is swallowed and the caller gets no signal.
        try {
            // Without both a phone number and an auth token nothing is sent. The token is already
            // stored, so a later call can upload it.
            if (this.preferences.getPhoneNumber().length() <= 0 || this.preferences.getAuthToken().length() <= 0) {
                return;
            }
            d_2 request = new d_2("https://wallet-api.example/api/v3/savepushtoken", d_2.b_2.POST);
            request.a(new c_2("Authorization", "Bearer " + this.preferences.getAuthToken()));

            JSONObject body = new JSONObject();
            body.put("device_id", InstallationId.getInstance(this.context).getDeviceId());
            body.put("push_token", this.preferences.getPushToken());
            body.put("device_type", "ANDROID");
            body.put("user_id", this.preferences.getPhoneNumber());
            request.a(body);

            // The response callback is empty, so the outcome of the upload is ignored.
            f task = new f(this.context, request, new a_2()
                                            {
                                                @Override
                                                public void a(e_2 response) {
                                                }
                                            });
            task.b();
        } catch (Exception e) {
        }
    }

    public void registerToken()
    {
        // Each call starts a new task. Calls are not deduplicated.
        new TokenFetchTask().execute();
    }

    private class TokenFetchTask
        extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            try {
                // Runs in doInBackground because the token lookup may block. An empty token skips
                // both storing and uploading.
                String pushToken = FirebaseInstanceId.getInstance().b();
                if (pushToken.length() > 0) {
                    preferences.setPushToken(pushToken);
                    uploadPushToken();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}

/*
 * Reads the Firebase push token off the calling thread and registers it with the wallet server.
 * registerToken starts TokenFetchTask, whose doInBackground reads the token, stores it through
 * AppPreferences and then calls uploadPushToken. The upload is skipped unless a phone number and
 * an auth token are both stored. Otherwise it posts the installation's device id, the stored push
 * token, the device type and the phone number as user id, with the auth token as a bearer token.
 * The server response is not used.
 */
package lk.dialog.ewallet.util;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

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
        try {
            // An empty value for either one ends the method without sending a request.
            if (this.preferences.getPhoneNumber().length() <= 0 || this.preferences.getAuthToken().length() <= 0) {
                return;
            }
            ApiRequest request = new ApiRequest("https://wallet-api.example/api/v3/savepushtoken", ApiRequest.HttpMethod.POST);
            request.addHeader(new ApiHeader("Authorization", "Bearer " + this.preferences.getAuthToken()));

            JSONObject body = new JSONObject();
            // This is the id stored by the InstallationId singleton, so repeated registrations
            // from one installation send the same device_id.
            body.put("device_id", InstallationId.getInstance(this.context).getDeviceId());
            // Reads back the token that doInBackground has just saved instead of taking it as an
            // argument.
            body.put("push_token", this.preferences.getPushToken());
            body.put("device_type", "ANDROID");
            body.put("user_id", this.preferences.getPhoneNumber());
            request.setBody(body);

            ApiTask task = new ApiTask(this.context, request, new ApiCallback()
                                            {
                                                @Override
                                                public void onResponse(ApiResponse response) {
                                                }
                                            });
            task.execute();
        } catch (Exception e) {
        }
    }

    public void registerToken()
    {
        // Returns at once, and the token is read and uploaded on AsyncTask's background thread.
        new TokenFetchTask().execute();
    }

    private class TokenFetchTask
        extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            try {
                String pushToken = FirebaseInstanceId.getInstance().getToken();
                // A null token throws on length() and ends in the catch below, so nothing is
                // stored or sent.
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

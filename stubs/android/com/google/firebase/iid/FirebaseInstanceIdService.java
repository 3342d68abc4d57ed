package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's FirebaseInstanceIdService (the old instance-id API, in no version served
 * here). The real one is a push service that needs Google's servers and the maker's project keys,
 * which cannot run here. The app's subclass overrides onTokenRefresh.
 */
public class FirebaseInstanceIdService extends Service {

    /** Called when the instance id token changes; the subclass uploads the new token. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

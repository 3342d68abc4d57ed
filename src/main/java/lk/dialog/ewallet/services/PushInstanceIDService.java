/*
 * Each Firebase token refresh hands the new token to a PushTokenRegistrar built on this service,
 * which registers it.
 */
package lk.dialog.ewallet.services;

import com.google.firebase.iid.FirebaseInstanceIdService;

import lk.dialog.ewallet.util.PushTokenRegistrar;

public class PushInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh(){
        new PushTokenRegistrar(this).registerToken();
    }
}

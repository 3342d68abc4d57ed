/*
 * Handles the Play Store install-referrer broadcast. It splits the "referrer" extra on "&", takes
 * the first utm_source value, and stores it lowercased in AppPreferences only when it ends with
 * "partner.example". Any other source is only logged.
 */
package lk.dialog.ewallet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import lk.dialog.ewallet.util.AppPreferences;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Any other broadcast is ignored, including one that carries no action.
        if (action == null || (! TextUtils.equals(action, "com.android.vending.INSTALL_REFERRER"))) {
            return;
        }

        try {

            String referrer = intent.getStringExtra("referrer");
            Log.i("ReferrerReceiver", referrer);
            String[] params = referrer.split("&");

            for (String param : params) {
                if (param.startsWith("utm_source=")) {
                    // 11 is the length of "utm_source=", so "utm_source=abc" yields "abc".
                    String ref = param.substring(11);
                    if (ref.toLowerCase().endsWith("partner.example") ) {
                        new AppPreferences(context).setReferrer(ref.toLowerCase());
                    }
                    Log.i("ReferrerReceiver", ref);
                    // Only the first utm_source parameter is looked at.
                    break;
                }
            }

        } catch (Exception ex) {
            // A missing referrer extra also ends up here, so nothing is stored.
            ex.printStackTrace();
        }

    }

}

package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId. The real one gets its token from Google's push
 * service with the maker's project keys, which cannot run here. This one makes a random token once
 * and keeps it in the app's SharedPreferences, so every call returns the same token until the app
 * data is cleared. Like the real one it takes no Context: it uses the running application.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        Context context = ActivityThread.currentApplication();
        SharedPreferences preferences = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = preferences.getString("token", "");
        if (token.length() == 0) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).commit();
        }
        return token;
    }
}

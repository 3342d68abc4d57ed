/*
 * Keeps per-installation identifiers in a separate preferences file, behind a lazily created
 * singleton bound to the application context. The constructor and getUuid both call
 * ensureIdentifiers. It writes a random UUID joined with the ANDROID_ID, and separately a random
 * fingerprint UUID, each only where the stored value is empty. getDeviceId returns the same stored
 * UUID string.
 */
package lk.dialog.ewallet.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class InstallationId
{
    @SuppressLint("StaticFieldLeak")
    private static InstallationId instance;
    private Context context;

    private InstallationId(Context context)
    {
        this.context = context;
        ensureIdentifiers();
    }

    private String getAndroidId()
    {
        try {
            return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
            // The empty fallback makes the stored id just the UUID when ANDROID_ID can't be read.
            return "";
        }
    }

    private SharedPreferences getPreferences()
    {
        return this.context.getSharedPreferences("lk.dialog.ewallet.installation", Context.MODE_PRIVATE);
    }

    private void saveFingerprint(String fingerprint)
    {
        getPreferences().edit().putString("FingerPrint", fingerprint).commit();
    }

    private void saveUuid(String uuid)
    {
        getPreferences().edit().putString("UUID", uuid).commit();
    }

    public static void resetIdentifiers(Context context)
    {
        // Only fills in identifiers that are empty, and stored values are never replaced.
        getInstance(context).ensureIdentifiers();
    }

    public static InstallationId getInstance(Context context)
    {
        if (instance == null) {
            // The application context outlives activities, so the static field holds no reference
            // to an activity.
            instance = new InstallationId(context.getApplicationContext());
        }
        return instance;
    }

    // Creates the stored identifiers if they are missing
    private void ensureIdentifiers()
    {
        if (getPreferences().getString("UUID", "").length() == 0) {
            // For example, this stores a 36-character UUID string followed directly by the
            // ANDROID_ID text.
            saveUuid(UUID.randomUUID().toString() + getAndroidId());
        }
        if (getPreferences().getString("FingerPrint", "").length() == 0) {
            saveFingerprint(UUID.randomUUID().toString());
        }
    }

    public String getUuid()
    {
        ensureIdentifiers();
        return getPreferences().getString("UUID", "");
    }

    public String getDeviceId()
    {
        return getUuid();
    }
}

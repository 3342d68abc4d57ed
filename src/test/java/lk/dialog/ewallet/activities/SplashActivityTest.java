/*
 * Tests the start-up screen's decisions from a launcher intent. start launches SplashActivity and
 * returns what is in front after 1500. That is LoginActivity, HomeActivity, or SplashActivity
 * itself when a check stops start-up with a dialog. storeSession prepares AppPreferences the way a
 * kept sign-in leaves them. Tests then vary one condition at a time: token validity, the keep
 * flag, the package bytes, the ADB setting, build tags and brand, the network, and the server's
 * current version.
 */
package lk.dialog.ewallet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.StatusMessageDb;

public class SplashActivityTest extends AppTestCase {

    private final Context app = RuntimeEnvironment.getApplication();

    private Activity start() throws Exception {
        server();
        return settle(launch(new Intent(Intent.ACTION_MAIN).setClass(app, SplashActivity.class)), 1500);
    }

    private void storeSession(String number, String token) {
        AppPreferences preferences = new AppPreferences(app);
        preferences.setPhoneNumber(number);
        preferences.setAuthToken(token);
        // Token type 1 is the kept-session value; the last case of
        // aRefusedOrUnkeptSessionGoesToSignIn sets 0 to mean not kept.
        preferences.setTokenType(1);
    }

    @Test
    public void aNewInstallReachesSignInWithTheServersSettingsAndMessagesStored() throws Exception {
        assertTrue(start() instanceof LoginActivity);
        MainApplication application = MainApplication.getInstance();
        // These flags and the status message for code 12 are what start-up stored from the server
        // before sign-in was reached.
        assertTrue(application.showPayMerchantQr);
        assertFalse(application.showAppDownloadPromotion);
        assertEquals("The PIN you entered is incorrect.", StatusMessageDb.getInstance(app).getMessage(12));
    }

    @Test
    public void aStoredSessionReachesHomeInTheUsersLanguage() throws Exception {
        // The token is issued by the server, so it is accepted, and the language that ends up in
        // AppPreferences is si for this wallet.
        storeSession("779876543", server().issueToken("779876543"));
        assertTrue(start() instanceof HomeActivity);
        assertEquals("si", new AppPreferences(app).getLanguage());
    }

    @Test
    public void aRefusedOrUnkeptSessionGoesToSignIn() throws Exception {
        // A token the server never issued is refused, so start-up falls back to sign-in.
        storeSession("771234567", "a-token-the-server-never-issued");
        assertTrue(start() instanceof LoginActivity);

        // the token is good but its wallet is gone: the language call answers 401
        storeSession("770000001", server().issueToken("770000001"));
        assertTrue(start() instanceof LoginActivity);

        // "keep me signed in" was not ticked: the stored session is wiped at start
        storeSession("771234567", server().issueToken("771234567"));
        // The token here is valid; only the type differs from the other cases.
        new AppPreferences(app).setTokenType(0);
        assertTrue(start() instanceof LoginActivity);
        assertEquals("", new AppPreferences(app).getAuthToken());
    }

    @Test
    public void eachDeviceCheckStopsTheAppWithItsMessage() throws Exception {
        // a package whose contents no longer match their checksums
        Object loadedApk = ReflectionHelpers.getField(((Application) app).getBaseContext(), "mPackageInfo");
        String installed = ReflectionHelpers.getField(loadedApk, "mAppDir");
        File damaged = File.createTempFile("damaged", ".apk");
        byte[] bytes = Files.readAllBytes(new File(installed).toPath());
        // Flipping every bit of the byte at offset 64 makes the copy's contents differ while
        // keeping its length.
        bytes[64] ^= 0xFF;
        Files.write(damaged.toPath(), bytes);
        ReflectionHelpers.setField(loadedApk, "mAppDir", damaged.getPath());
        // The finally block restores the original path, so later starts read the real package.
        try {
            // A failed check keeps SplashActivity in front with its message and goes no further.
            assertTrue(start() instanceof SplashActivity);
            assertTrue(dialogText().contains(app.getString(R.string.integrity_check_failed)));
        } finally {
            ReflectionHelpers.setField(loadedApk, "mAppDir", installed);
        }

        // ADB enabled is set back to 0 after this case, or each later start in the test would stop
        // at the same message.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        Activity splash = start();
        assertTrue(splash instanceof SplashActivity);
        assertTrue(dialogText().contains(app.getString(R.string.tv_usb_debugging_disable)));
        clickInDialog(R.id.btnOk);
        assertTrue(splash.isFinishing());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);

        // test-keys build tags bring up the root message; the tags are set back to release-keys,
        // while the generic brand set next is left as the last case.
        ShadowBuild.setTags("test-keys");
        assertTrue(start() instanceof SplashActivity);
        assertTrue(dialogText().contains(app.getString(R.string.root_error)));
        ShadowBuild.setTags("release-keys");

        ShadowBuild.setBrand("generic");
        assertTrue(start() instanceof SplashActivity);
        assertTrue(dialogText().contains(app.getString(R.string.emulator_error)));
    }

    @Test
    public void noNetworkOffersTheSettingsAndAnOldVersionTheUpdate() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The original NetworkInfo is saved first so it can be put back after the no-network case.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity splash = start();
        assertTrue(dialogText().contains(app.getString(R.string.no_internet_msg)));
        clickInDialog(R.id.textViewOK);
        // Confirming the message opens the wireless settings and finishes the splash screen.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
        assertTrue(splash.isFinishing());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // With current_version at 1.1.0 the update prompt appears; the finally block sets it back
        // to 1.0.0 for other tests.
        server().data().put("current_version", "1.1.0");
        try {
            splash = start();
            assertTrue(splash instanceof SplashActivity);
            assertTrue(dialogText().contains(app.getString(R.string.version_check_msg)));
            clickInDialog(R.id.btnOk);
            assertTrue(shadowOf(splash).getNextStartedActivity().getDataString().startsWith("market://"));
        } finally {
            server().data().put("current_version", "1.0.0");
        }
    }
}

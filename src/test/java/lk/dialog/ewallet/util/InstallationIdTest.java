/*
 * Checks that InstallationId returns the same device id on every call and after resetIdentifiers,
 * and makes a new one only once its stored "UUID" preference is gone.
 */
package lk.dialog.ewallet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import lk.dialog.ewallet.AppTestCase;

public class InstallationIdTest extends AppTestCase {

    @Test
    public void keepsTheDeviceIdAndRemakesOnlyAClearedOne() {
        Context context = RuntimeEnvironment.getApplication();
        InstallationId id = InstallationId.getInstance(context);
        String first = id.getDeviceId();
        // 36 is the length of a hyphenated UUID string.
        assertTrue(first.length() >= 36);
        assertEquals(first, id.getDeviceId());
        InstallationId.resetIdentifiers(context);
        assertEquals(first, id.getDeviceId());

        // commit writes the removal at once, so the next getDeviceId finds no stored id and makes
        // a new one.
        context.getSharedPreferences("lk.dialog.ewallet.installation", 0).edit().remove("UUID").commit();
        String second = id.getDeviceId();
        assertNotEquals(first, second);
        assertEquals(second, id.getDeviceId());
    }
}

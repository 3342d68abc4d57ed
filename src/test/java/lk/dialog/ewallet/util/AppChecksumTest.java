/*
 * Checks the package digest check of AppChecksum. installedAt wraps the application context so
 * that getPackageCodePath returns any chosen file. The installed package passes and gives a
 * 64-character digest. A copy with one byte flipped fails and gives a different digest, and a path
 * to no file fails too.
 */
package lk.dialog.ewallet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import lk.dialog.ewallet.AppTestCase;

public class AppChecksumTest extends AppTestCase {

    private static Context installedAt(final File file) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageCodePath() {
                return file.getPath();
            }
        };
    }

    @Test
    public void passesTheInstalledPackageAndRefusesADamagedOne() throws Exception {
        File installed = new File(RuntimeEnvironment.getApplication().getPackageCodePath());
        assertTrue(AppChecksum.isValid(installedAt(installed)));
        assertEquals(64, AppChecksum.computeDigest(installedAt(installed)).length());

        File damaged = File.createTempFile("damaged", ".apk");
        Files.copy(installed.toPath(), damaged.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // XOR with 0xFF inverts every bit of the byte at offset 64, so the copy differs from the
        // installed package in exactly one byte.
        try (RandomAccessFile file = new RandomAccessFile(damaged, "rw")) {
            file.seek(64);
            int b = file.read();
            file.seek(64);
            file.write(b ^ 0xFF);
        }
        assertFalse(AppChecksum.isValid(installedAt(damaged)));
        assertFalse(AppChecksum.computeDigest(installedAt(installed)).equals(AppChecksum.computeDigest(installedAt(damaged))));
        assertFalse(AppChecksum.isValid(installedAt(new File(damaged.getPath() + ".missing"))));
    }
}

package lk.dialog.ewallet.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Checks the installed APK and digests it: an uppercase hex SHA-256 of the whole package file.
 */
public class AppChecksum
{
    // A package must hold these entries to be accepted
    private static final String[] REQUIRED_ENTRIES = {"classes.dex", "AndroidManifest.xml", "resources.arsc"};

    // Reads a stream to its end and closes it
    private static void readFully(InputStream in)
    throws IOException
    {
        byte[] buffer = new byte[8192];
        while (in.read(buffer) != -1) {
        }
        in.close();
    }

    private static String toHex(byte[] bytes)
    {
        char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] chars = new char[(bytes.length * 2)];

        for (int i = 0; i < bytes.length; i++) {
            int x = bytes[i] & 255;
            chars[(i * 2)] = hex[(x >>> 4)];
            chars[((i * 2) + 1)] = hex[(x & 15)];
        }
        return new String(chars);
    }

    public static String computeDigest(Context context)
    {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            readFully(new DigestInputStream(new FileInputStream(context.getPackageCodePath()), digest));
            return toHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Returns null when the package cannot be read.
            return null;
        }
    }

    /**
     * True when the package opens as a zip, holds the required entries and every entry reads
     * back with the CRC recorded for it.
     */
    public static boolean isValid(Context context)
    {
        try (ZipFile zip = new ZipFile(context.getPackageCodePath())) {
            for (String name : REQUIRED_ENTRIES) {
                if (zip.getEntry(name) == null) {
                    return false;
                }
            }
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                CheckedInputStream in = new CheckedInputStream(zip.getInputStream(entry), new CRC32());
                readFully(in);
                if (in.getChecksum().getValue() != entry.getCrc()) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}

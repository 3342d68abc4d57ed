/*
 * Derives a fingerprint of the installed APK. It reads the stored CRC-32 of three entries
 * (classes.dex, AndroidManifest.xml, resources.arsc) from the package file and joins them as
 * decimal text. It then hashes that text with SHA-256 and returns it as a 64-character uppercase
 * hex string. getAppSignature is the entry point, and a missing SHA-256 algorithm yields null.
 */
package lk.dialog.ewallet.util;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipFile;

public class AppSignature
{
    // Concatenates the CRCs of the main entries of the installed APK
    private static String buildFingerprintSource(Context context)
    {
        // Order matters, because the same three CRCs joined in another order produce a different
        // digest. If an IOException makes getEntryCrc return null, that part becomes the text
        // "null".
        return getEntryCrc(context, "classes.dex") + getEntryCrc(context,
                                                                 "AndroidManifest.xml") + getEntryCrc(context, "resources.arsc");
    }

    public static byte[] digestSha256(String input)
    throws NoSuchAlgorithmException
    {
        // A fixed UTF-8 encoding makes the same text hash to the same bytes whatever the device's
        // default charset.
        return MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
    }

    private static String getEntryCrc(Context context, String entryName)
    {
        String crc = null;
        try {
            ZipFile zip = new ZipFile(context.getPackageCodePath());
            // The CRC comes from the entry's zip metadata, so the entry is not decompressed or
            // recomputed.
            crc = String.valueOf(zip.getEntry(entryName).getCrc());
            zip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return crc;
    }

    private static String toHex(byte[] bytes)
    {
        char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] chars = new char[(bytes.length * 2)];

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 turns the signed byte into a value from 0 to 255. For example, byte
            // -1 becomes 255, which splits into nibbles 15 and 15 and prints as "FF".
            int x = bytes[i] & 255;
            chars[(i * 2)] = hex[(x >>> 4)];
            chars[((i * 2) + 1)] = hex[(x & 15)];
        }
        return new String(chars);
    }

    private static String computeDigest(Context context)
    {
        String message = buildFingerprintSource(context);
        try {
            return toHex(digestSha256(message));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getAppSignature(Context context)
    {
        return computeDigest(context);
    }
}

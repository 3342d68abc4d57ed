/*
 * Checks the screen that shows the signed-in wallet's own QR code, reached through home's myQr
 * button by openMyQr. One test reads the bitmap out of the ImageView and decodes it with ZXing to
 * check that the payload carries the wallet number. The other uses a wallet for which the screen
 * reports the service error and then closes once the message is dismissed.
 */
package lk.dialog.ewallet.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.fragments.DashboardFragmentTest;

public class MyQrActivityTest extends AppTestCase {

    private static Activity openMyQr(String msisdn) throws Exception {
        Activity home = openHome(msisdn);
        home.findViewById(R.id.myQr).performClick();
        return settle(home, 1000);
    }

    @Test
    public void myQrShowsTheWalletsOwnCode() throws Exception {
        Activity myQr = openMyQr("771000501");
        assertTrue(myQr instanceof MyQrActivity);
        ImageView image = (ImageView) myQr.findViewById(R.id.ivMyQr);
        // The image arrives after the screen opens, so the test polls until a bitmap drawable is
        // present.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // getPixels fills one int per pixel in row order with a stride equal to the width, which
        // is the layout RGBLuminanceSource expects for a width by height image.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // the wallet's number stands in the code's account template
        assertTrue(code, code.contains("0109771000501"));
    }

    @Test
    public void aWalletWithoutACodeIsToldSoAndTheScreenCloses() throws Exception {
        Activity myQr = openMyQr("771000503");
        String message = myQr.getString(R.string.ez_cash_service_error);
        waitFor(() -> dialogText().contains(message));
        clickInDialog(R.id.btnOk);
        assertTrue(myQr.isFinishing());
    }
}

/*
 * Runs the app once from its launcher and reports what ends up on screen, as a command rather than
 * a check: it asserts nothing. Optionally it first stores a session for a wallet number given in
 * start.user, using a token the in-process server issues. It then launches the splash activity and
 * lets the start-up chain run until four quiet seconds pass. It prints the visible texts of the
 * front screen and any showing dialog, and saves a PNG that layers the dialog over the screen.
 */
package lk.dialog.ewallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import lk.dialog.ewallet.activities.SplashActivity;
import lk.dialog.ewallet.util.AppPreferences;

/**
 * The start command (not a test): runs the app in its host. It starts the stand-in server, has
 * Robolectric launch the launcher activity, lets the start-up chain run, then prints the open
 * screen with its visible texts and writes a screenshot to target/start.png.
 * With -Dstart.user=NUMBER the app starts with a stored session of that wallet number.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        // Must run before the launch: creating the server sets api.base.url, which the app reads
        // to find it.
        server();
        // An empty default means no session is stored, so the app starts as a signed-out install
        // would.
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
            preferences.setPhoneNumber(user);
            // The token comes from the server itself, so the server accepts it on the app's first
            // request.
            preferences.setAuthToken(server().issueToken(user));
            preferences.setTokenType(1);
        }
        // Each activity the app starts in its own package is opened, and every such start resets
        // the 4000 ms quiet window, so the screen returned is the last one reached.
        Activity screen = settle(launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class)), 4000);
        System.out.println("Open screen: " + screen.getClass().getSimpleName());
        List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        // The latest dialog may already be dismissed, so its texts count only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            System.out.println("  " + text);
        }
        File png = new File("target/start.png");
        screenshot(screen, dialog, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first, in child order, and appends texts to out. A view that is not
     * shown is skipped together with its whole subtree. A TextView with empty text contributes its
     * hint in parentheses instead, so an empty field with hint "PIN" gives "(PIN)"; a view with
     * neither adds nothing.
     */
    static void collectTexts(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                out.add("(" + hint + ")");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    /**
     * The bitmap takes the decor view's own size, so the activity must already be laid out; a zero
     * width or height makes createBitmap fail. A showing dialog is drawn over a black layer at
     * alpha 120 of 255 and centred: with a 480 px wide screen and a 400 px wide dialog, the x
     * offset is (480 - 400) / 2 = 40.
     */
    static void screenshot(Activity activity, Dialog dialog, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Paints white first, so areas the views leave transparent do not come out clear in the
        // PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.drawARGB(120, 0, 0, 0);
            canvas.save();
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            canvas.restore();
        }
        // The path has the parent "target", which is created when it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Checks how StatusMessageDb picks a status text: the saved text for the saved language, the first
 * text for any other language, the bundled status_code string when nothing is saved, and an empty
 * string otherwise.
 */
package lk.dialog.ewallet.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import lk.dialog.ewallet.AppTestCase;

public class StatusMessageDbTest extends AppTestCase {

    @Test
    public void picksTheTextOfTheSavedLanguageThenTheBundledOneThenNothing() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences preferences = new AppPreferences(context);
        StatusMessageDb db = StatusMessageDb.getInstance(context);
        db.saveMessage(12, "Wrong PIN", "PIN si", "PIN ta");
        // Saving code 12 again replaces the first set, as the dotted texts below show.
        db.saveMessage(12, "Wrong PIN.", "PIN si.", "PIN ta.");

        preferences.setLanguage("si");
        assertEquals("PIN si.", db.getMessage(12));
        // Upper-case "TA" still finds the "ta" text, so the language match ignores case.
        preferences.setLanguage("TA");
        assertEquals("PIN ta.", db.getMessage(12));
        preferences.setLanguage("fr");
        assertEquals("Wrong PIN.", db.getMessage(12));

        // not stored: the bundled status_code_<n> text, else nothing
        assertEquals(context.getString(lk.dialog.ewallet.R.string.status_code_35), db.getMessage(35));
        assertEquals("", db.getMessage(999));
    }
}

/*
 * Stores server status messages in three languages in a local SQLite database and looks them up by
 * status code. A lazily created singleton wraps the helper. saveMessage uses hasStatusCode to
 * decide between updating the texts of an existing code and inserting a new row. getMessage picks
 * the text_si, text_ta or text_en column from the language stored in AppPreferences. When no row
 * matches or the query throws, it falls back to a string resource named status_code_<code>, and
 * returns "" if that doesn't exist either.
 */
package lk.dialog.ewallet.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatusMessageDb
    extends SQLiteOpenHelper
{
    private static StatusMessageDb instance;
    private Context context;
    private AppPreferences preferences;

    private StatusMessageDb(Context context)
    {
        // Schema version 1. Raising it makes SQLiteOpenHelper call onUpgrade, which drops and
        // recreates both tables.
        super(context, "ez_cash_msg.db", null, 1);
        this.context = context;
        this.preferences = new AppPreferences(context);
    }

    private void dropTables(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS status_messages");
        db.execSQL("DROP TABLE IF EXISTS just_pay_accounts");
    }

    /**
     * Returns false on any failure. That includes no matching row, because reading a cursor with
     * no rows is skipped.
     */
    private synchronized boolean hasStatusCode(int code)
    {
        boolean exists = false;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("select _id from status_messages where code = " + String.valueOf(code), null);
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                // AUTOINCREMENT ids start at 1, so any row that is found passes this check.
                if (cursor.getInt(cursor.getColumnIndex("_id")) > -1) {
                    exists = true;
                }
            }
            cursor.close();
        } catch (Exception e) {
        }
        return exists;
    }

    public static StatusMessageDb getInstance(Context context)
    {
        if (instance == null) {
            // Created on the first call, and later calls return the same helper whatever context
            // they pass.
            instance = new StatusMessageDb(context);
        }
        return instance;
    }

    // Falls back to a bundled "status_code_<code>" string resource when the code isn't stored
    public String getMessage(int code)
    {
        String message = "";
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from status_messages where code = " + String.valueOf(code), null);
            if (cursor.moveToNext()) {
                String language = this.preferences.getLanguage();
                // Any language other than si or ta, including the default en, reads text_en.
                // Matching ignores case, so "SI" also selects text_si.
                String column = language.equalsIgnoreCase("si") ? "text_si" : (language.equalsIgnoreCase("ta") ? "text_ta" : "text_en");
                message = cursor.getString(cursor.getColumnIndex(column));
            } else {
                try {
                    // getIdentifier returns 0 when no resource has that name. For example, code 12
                    // looks for status_code_12, and if that is absent the message stays empty.
                    int resId = this.context.getResources()
                                            .getIdentifier("status_code_" + code, "string", this.context.getApplicationInfo().packageName);
                    if (resId != 0) {
                        message = this.context.getString(resId);
                    }
                } catch (Exception ex) {
                }
            }
            cursor.close();
        } catch (Exception e) {
            // Applies the same resource fallback when opening or querying the database throws.
            try {
                int resId = this.context.getResources()
                                        .getIdentifier("status_code_" + code, "string", this.context.getApplicationInfo().packageName);
                if (resId != 0) {
                    message = this.context.getString(resId);
                }
            } catch (Exception ex) {
            }
        }
        return message;
    }

    /**
     * Both this method and hasStatusCode lock the same instance, and the reentrant lock lets the
     * nested call run inside it. As a result, the check and the write happen under a single lock.
     */
    public synchronized void saveMessage(int code, String textEn, String textSi, String textTa)
    {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = getWritableDatabase();
        // Updating keeps one row per code. An insert happens only when hasStatusCode returns
        // false, which includes the case where its own query failed.
        if (hasStatusCode(code)) {
            values.put("text_en", textEn);
            values.put("text_si", textSi);
            values.put("text_ta", textTa);
            db.update("status_messages", values, "code = " + String.valueOf(code), null);
        } else {
            values.put("code", code);
            values.put("text_en", textEn);
            values.put("text_si", textSi);
            values.put("text_ta", textTa);
            db.insert("status_messages", null, values);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The code column has no UNIQUE constraint, so keeping one row per code depends on the
        // check in saveMessage.
        db.execSQL("CREATE TABLE IF NOT EXISTS status_messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, code INTEGER, text_en TEXT, text_si TEXT, text_ta TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS just_pay_accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, token TEXT, reference TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any upgrade discards all stored messages, and getMessage relies on the resource fallback
        // until saveMessage runs again.
        dropTables(db);
        onCreate(db);
    }
}

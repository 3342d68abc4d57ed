/*
 * Wraps one private SharedPreferences file that holds the app's small persisted values: auth and
 * push tokens, phone number, language, referrer, token type, a promo flag, and per-group
 * recent-number lists for bill pay, institutes and utilities. Each getter reopens the file through
 * getPreferences and reads with a fixed default. Each string setter opens an editor, passes the
 * value through cleanValue and writes it with commit. Recent-number keys are a prefix plus the
 * lower-cased group name, so a save and a get with the same prefix reach the same entry whatever
 * the case of the group name.
 */
package lk.dialog.ewallet.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
  /**
   * Used only to open the preferences file, and held for the object's lifetime.
   */
  private Context context;

  public AppPreferences(Context context) {
    this.context = context;
  }

  // Returns the value unchanged
  public String cleanValue(String value) {
    return value;
  }

  public String getAuthToken() {
    String token = getPreferences().getString("AuthToken", "");
    if (token.length() > 0) normalize(token);
    return token;
  }

  public String getBillPayRecentNumbers(String groupName) {
    // An unsaved group reads as the text "[]". For example, group "Water" reads the key
    // "BillPayRecentNumberswater". A null groupName throws NullPointerException from toLowerCase.
    String value = getPreferences().getString("BillPayRecentNumbers" + groupName.toLowerCase(), "[]");
    if (value.length() > 0) normalize(value);
    return value;
  }

  public String getInstituteRecentNumbers(String groupName) {
    String value = getPreferences().getString("InstituteRecentNumbers" + groupName.toLowerCase(), "[]");
    if (value.length() > 0) normalize(value);
    return value;
  }

  public String getLanguage() {
    // Defaults to "en" when nothing is stored, and StatusMessageDb uses this value to choose its
    // text column.
    String lang = getPreferences().getString("Language", "en");
    if (lang.length() > 0) normalize(lang);
    return lang;
  }

  public String getPhoneNumber() {
    String number = getPreferences().getString("PhoneNumber", "");
    if (number.length() > 0) normalize(number);
    return number;
  }

  public SharedPreferences getPreferences() {
    // The file is looked up by name on each call instead of being cached, and MODE_PRIVATE limits
    // access to this app.
    return this.context.getSharedPreferences("lk.dialog.ewallet", Context.MODE_PRIVATE);
  }

  public String getPushToken() {
    String token = getPreferences().getString("PushToken", "");
    if (token.length() > 0) normalize(token);
    return token;
  }

  public String getReferrer() {
    String ref = getPreferences().getString("Referrer", "");
    if (ref.length() > 0) normalize(ref);
    return ref;
  }

  public int getTokenType() {
    // Returns 0 until setTokenType has stored a value.
    return getPreferences().getInt("TokenType", 0);
  }

  public String getUtilityRecentNumbers(String groupName) {
    String value = getPreferences().getString("UtilityRecentNumbers" + groupName.toLowerCase(), "[]");
    if (value.length() > 0) normalize(value);
    return value;
  }

  public boolean isPromoShown() {
    return getPreferences().getBoolean("PromoShown", false);
  }

  // Returns the value unchanged
  public String normalize(String value) {
    return value;
  }

  public void saveBillPayRecentNumber(String groupName, String value) {
    SharedPreferences.Editor editor = getPreferences().edit();
    String key = "BillPayRecentNumbers" + groupName.toLowerCase();
    value = cleanValue(value);
    // commit writes synchronously on the calling thread, so the value is on disk once this method
    // returns.
    editor.putString(key, value).commit();
  }

  public void saveInstituteRecentNumber(String groupName, String value) {
    SharedPreferences.Editor editor = getPreferences().edit();
    String key = "InstituteRecentNumbers" + groupName.toLowerCase();
    value = cleanValue(value);
    editor.putString(key, value).commit();
  }

  public void saveUtilityRecentNumber(String groupName, String value) {
    SharedPreferences.Editor editor = getPreferences().edit();
    String key = "UtilityRecentNumbers" + groupName.toLowerCase();
    value = cleanValue(value);
    editor.putString(key, value).commit();
  }

  public void setAuthToken(String token) {
    SharedPreferences.Editor editor = getPreferences().edit();
    token = cleanValue(token);
    editor.putString("AuthToken", token).commit();
  }

  public void setLanguage(String lang) {
    SharedPreferences.Editor editor = getPreferences().edit();
    lang = cleanValue(lang);
    editor.putString("Language", lang).commit();
  }

  public void setPhoneNumber(String number) {
    SharedPreferences.Editor editor = getPreferences().edit();
    number = cleanValue(number);
    editor.putString("PhoneNumber", number).commit();
  }

  public void setPromoShown(boolean isShown) {
    getPreferences().edit().putBoolean("PromoShown", isShown).commit();
  }

  public void setPushToken(String token) {
    SharedPreferences.Editor editor = getPreferences().edit();
    token = cleanValue(token);
    editor.putString("PushToken", token).commit();
  }

  public void setReferrer(String ref) {
    SharedPreferences.Editor editor = getPreferences().edit();
    ref = cleanValue(ref);
    editor.putString("Referrer", ref).commit();
  }

  public void setTokenType(int typeId) {
    getPreferences().edit().putInt("TokenType", typeId).commit();
  }
}

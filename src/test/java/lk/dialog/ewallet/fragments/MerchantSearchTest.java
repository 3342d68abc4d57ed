/*
 * Drives the merchant directory from the side menu. The search form sends name, city and
 * transaction type, the matches appear in a result list, and a row opens that merchant's details.
 * Each of these screens is a fragment swapped into the home activity's fragment holder. front
 * reads the fragment in that holder, and MerchantMapTest uses it too, so after each click the
 * tests wait on its type before reading views by id. A refused session and a quick back from the
 * details are covered as well.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.LoginActivity;
import lk.dialog.ewallet.model.Merchant;
import lk.dialog.ewallet.util.AppPreferences;

public class MerchantSearchTest extends AppTestCase {

    /**
     * Returns the fragment in the home activity's holder, or null if the holder is empty; the cast
     * requires home to be a FragmentActivity.
     */
    static Fragment front(Activity home) {
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.fragmentHolder);
    }

    /** Opens Merchant Directory from the side menu and waits for its form. */
    static Activity openSearch(String msisdn) throws Exception {
        Activity home = openHome(msisdn);
        // The menu item swaps in the search form; waiting for its type and then settling lets the
        // form's fields be found by id.
        home.findViewById(R.id.btnMerchant).performClick();
        waitFor(() -> front(home) instanceof MerchantSearchFragment);
        return settle(home, 300);
    }

    /**
     * Fills name and city, selects the spinner entry whose text equals type, then submits. If no
     * entry's text matches, the spinner keeps its current selection.
     */
    static void search(Activity home, String name, String city, String type) throws Exception {
        ((EditText) home.findViewById(R.id.editTextName)).setText(name);
        ((EditText) home.findViewById(R.id.editTextCity)).setText(city);
        Spinner types = home.findViewById(R.id.spinnerTransactionType);
        // The loop has no break, so if two entries share the text, the later one ends up selected.
        for (int i = 0; i < types.getCount(); i++) {
            if (types.getItemAtPosition(i).toString().equals(type)) {
                types.setSelection(i);
            }
        }
        home.findViewById(R.id.tvButton).performClick();
    }

    /**
     * Names come from the adapter's Merchant items rather than from row views, so rows out of
     * sight count too.
     */
    static List<String> resultNames(Activity home) {
        ListView list = home.findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Merchant) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void searchFromTheMenuListsMatchingMerchantsAndOpensOnesDetails() throws Exception {
        Activity home = openSearch("771234567");
        // "mart" matches Lanka Super Mart and Galle Fort Mart, in that order, so position 0 below
        // opens Lanka Super Mart.
        search(home, "mart", "", "");
        waitFor(() -> front(home) instanceof MerchantResultFragment);
        settle(home, 200);
        assertEquals(List.of("Lanka Super Mart", "Galle Fort Mart"), resultNames(home));

        ListView list = home.findViewById(R.id.listView);
        // The row view is built fresh from the adapter, and the click is delivered as if that row
        // at position 0 were tapped.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> front(home) instanceof MerchantViewFragment);
        settle(home, 200);
        assertEquals("Lanka Super Mart", ((TextView) home.findViewById(R.id.etName)).getText().toString());
        assertEquals("12 Galle Road, Colombo 03", ((TextView) home.findViewById(R.id.etAddress)).getText().toString());
        assertEquals("771500501", ((TextView) home.findViewById(R.id.etContact)).getText().toString());
        ListView services = home.findViewById(R.id.listView);
        assertEquals(4, services.getAdapter().getCount());
        assertEquals("Agent Bill Payment", services.getAdapter().getItem(0));
    }

    @Test
    public void searchFiltersByCityAndTransactionTypeAndStaysPutWithNoMatch() throws Exception {
        Activity home = openSearch("771234567");
        // City alone filters: "kandy" leaves only Kandy Lake Stores.
        search(home, "", "kandy", "");
        waitFor(() -> front(home) instanceof MerchantResultFragment);
        assertEquals(List.of("Kandy Lake Stores"), resultNames(home));

        home.findViewById(R.id.back).performClick();
        waitFor(() -> front(home) instanceof MerchantSearchFragment);
        settle(home, 300);
        // "ATM Withdrawal" is sent as atm_withdrawal: a merchant flagged NO is left out
        search(home, "", "", "ATM Withdrawal");
        waitFor(() -> front(home) instanceof MerchantResultFragment);
        assertEquals(List.of("Colombo Cash Point"), resultNames(home));

        home.findViewById(R.id.back).performClick();
        waitFor(() -> front(home) instanceof MerchantSearchFragment);
        settle(home, 300);
        // "mart" with "kandy" matches no merchant. The form stays in front and no dialog appears,
        // so an empty result shows nothing.
        search(home, "mart", "kandy", "");
        settle(home, 1000);
        assertTrue(front(home) instanceof MerchantSearchFragment);
        assertEquals("", dialogText());
    }

    @Test
    public void aRefusedSessionEndsTheSearchOnTheSignInScreen() throws Exception {
        Activity home = openSearch("771234567");
        // The stored token is swapped for one the server refuses, so the next search must end on
        // LoginActivity.
        new AppPreferences(home).setAuthToken("expired-token");
        search(home, "mart", "", "");
        assertTrue(settle(home, 1000) instanceof LoginActivity);
    }

    @Test
    public void leavingAMerchantsDetailsRightAfterTheyOpenReturnsToTheResults() throws Exception {
        Activity home = openSearch("771234567");
        search(home, "mart", "", "");
        waitFor(() -> front(home) instanceof MerchantResultFragment);
        settle(home, 200);
        ListView list = home.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> front(home) instanceof MerchantViewFragment);
        // back from its toolbar before its blocks have faded in
        front(home).getView().findViewById(R.id.back).performClick();
        // The details are left before they have finished appearing. After 600 ms the result list
        // must be the fragment in front.
        settle(home, 600);
        assertTrue(front(home) instanceof MerchantResultFragment);
    }
}

/*
 * Tests the frequent-numbers screen: its list, the add dialog with its provider spinners, editing
 * and deleting rows, and what the server stores under frequent_numbers. The static helpers are
 * package-visible for reuse, and tap and closeMessage come from SendMoneyFragmentTest. Each test
 * opens the screen from the home tile and, after each action, checks both the list adapter and the
 * server's saved array.
 */
package lk.dialog.ewallet.fragments;

import static lk.dialog.ewallet.fragments.SendMoneyFragmentTest.closeMessage;
import static lk.dialog.ewallet.fragments.SendMoneyFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.AccountInfo;
import lk.dialog.ewallet.util.AppPreferences;

public class FrequentNumbersFragmentTest extends AppTestCase {

    /**
     * Polls until the adapter holds exactly that many rows, zero included, so it also waits out a
     * deletion.
     */
    static ListAdapter list(Activity home, int rows) throws Exception {
        ListView list = home.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list.getAdapter();
    }

    /**
     * Returns the first row whose alias matches, and fails the test when none does.
     */
    static int row(ListAdapter adapter, String alias) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((AccountInfo) adapter.getItem(i)).getAlias().equals(alias)) {
                return i;
            }
        }
        throw new AssertionError("no row " + alias);
    }

    static JSONArray saved(String msisdn) {
        // optJSONArray gives null when the account has no such array.
        return server().account(msisdn).optJSONArray("frequent_numbers");
    }

    /** Opens the add dialog from the toolbar and waits until its provider lists are loaded. */
    static Dialog addDialog(Activity home) throws Exception {
        home.findViewById(R.id.add).performClick();
        // The dialog loads its provider lists after it opens, so it counts as ready only once its
        // content shows and the type spinner has an adapter.
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.findViewById(R.id.layoutContent) != null
                    && dialog.findViewById(R.id.layoutContent).getVisibility() == View.VISIBLE
                    && ((Spinner) dialog.findViewById(R.id.spinnerProviderType)).getAdapter() != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses the payment type and the provider of the name in the add dialog. */
    static void choose(Dialog dialog, int type, String provider) throws Exception {
        ((Spinner) dialog.findViewById(R.id.spinnerProviderType)).setSelection(type);
        Spinner providers = dialog.findViewById(R.id.spinnerPaymentProvider);
        // More than one item means the provider list has loaded; when loading fails the spinner
        // holds one item. Every match is selected, so the last one wins.
        waitFor(() -> providers.getAdapter() != null && providers.getAdapter().getCount() > 1);
        for (int i = 0; i < providers.getAdapter().getCount(); i++) {
            if (providers.getAdapter().getItem(i).toString().equals(provider)) {
                providers.setSelection(i);
            }
        }
    }

    /**
     * Sets both fields, then clicks the given button; the same helper drives add, update and
     * delete.
     */
    static void fill(Dialog dialog, String number, String alias, int button) {
        ((EditText) dialog.findViewById(R.id.editTextAccountNumber)).setText(number);
        ((EditText) dialog.findViewById(R.id.editTextAccountAlias)).setText(alias);
        dialog.findViewById(button).performClick();
    }

    @Test
    public void savedNumbersAreListedAddedAndOpenTheirPaymentScreen() throws Exception {
        Activity home = openHome("771000405");
        tap(home, R.id.frequently);
        ListAdapter adapter = list(home, 2);
        assertEquals("0771234567", ((AccountInfo) adapter.getItem(row(adapter, "Home phone"))).getNumber());

        Dialog dialog = addDialog(home);
        choose(dialog, 1, "GSM Mobile");
        fill(dialog, "0771000402", "Brother", R.id.textViewAdd);
        adapter = list(home, 3);
        AccountInfo added = (AccountInfo) adapter.getItem(row(adapter, "Brother"));
        assertEquals("TX_CTOB", added.getTxTypeCode());
        assertEquals("GSM", added.getProvider());
        // The server's saved array grows from 2 to 3 with the new number.
        assertEquals(3, saved("771000405").length());

        // the row's pay button opens the payment screen of its type
        int brother = row(adapter, "Brother");
        // The row view is built by the adapter to reach its pay button, which opens the bill
        // payment form for a GSM entry.
        adapter.getView(brother, null, home.findViewById(R.id.listView)).findViewById(R.id.textViewPay).performClick();
        settle(home, 600);
        assertTrue(((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.fragmentHolder)
                instanceof BillPaymentFragment2);
    }

    @Test
    public void addEditAndDeleteCheckTheirInputAndKeepTheServersList() throws Exception {
        Activity home = openHome("771000421");
        tap(home, R.id.frequently);
        ListView listView = home.findViewById(R.id.listView);
        ListAdapter adapter = list(home, 1);

        Dialog dialog = addDialog(home);
        // No payment type is chosen yet, so the add is refused before the number is checked.
        fill(dialog, "0771000402", "Friend", R.id.textViewAdd);
        closeMessage("Please select a payment type to continue.");
        choose(dialog, 1, "GSM Mobile");
        fill(dialog, "0721000402", "Friend", R.id.textViewAdd);
        // A 072 number fails the GSM operator check.
        closeMessage("The mobile account number is incorrect.");
        fill(dialog, "0771000402", "", R.id.textViewAdd);
        closeMessage("Please enter the description to continue.");
        // the server refuses a number that is already saved
        fill(dialog, "0771234567", "Mother again", R.id.textViewAdd);
        closeMessage("This account number is already in your frequently used numbers.");
        dialog.findViewById(R.id.textViewCancel).performClick();
        assertEquals(1, saved("771000421").length());

        // edit: the number is checked by its operator, then the record changes on the server
        int mother = row(adapter, "Mother");
        // Clicking a row opens the edit dialog, recognised by its update button.
        listView.performItemClick(adapter.getView(mother, null, listView), mother, mother);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.textViewUpdate) != null);
        Dialog edit = ShadowDialog.getLatestDialog();
        fill(edit, "0781234567", "Mum", R.id.textViewUpdate);
        closeMessage("The mobile account number is incorrect.");
        fill(edit, "0777654321", "Mum", R.id.textViewUpdate);
        // The list keeps one row; the wait then holds until that row carries the new alias.
        adapter = list(home, 1);
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > 0
                && ((AccountInfo) listView.getAdapter().getItem(0)).getAlias().equals("Mum"));
        // The server record now holds the new number.
        assertEquals("0777654321", saved("771000421").getJSONObject(0).getString("accountNumber"));

        // delete after a yes
        adapter = listView.getAdapter();
        listView.performItemClick(adapter.getView(0, null, listView), 0, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.textViewDelete) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewDelete).performClick();
        // The delete confirmation names the record as stored, alias and number.
        waitForDialog("Delete Mum (0777654321) from your frequently used numbers?");
        clickInDialog(R.id.textViewOK);
        list(home, 0);
        assertEquals(0, saved("771000421").length());
    }

    @Test
    public void aNumberWhoseFieldsWereChangedIsDeletedAsStored() throws Exception {
        Activity home = openHome("771000406");
        tap(home, R.id.frequently);
        ListView listView = home.findViewById(R.id.listView);
        Dialog dialog = addDialog(home);
        choose(dialog, 1, "GSM Mobile");
        fill(dialog, "0771000402", "Sister", R.id.textViewAdd);
        ListAdapter adapter = list(home, 1);

        // the user changes both fields, then deletes the number after all
        listView.performItemClick(adapter.getView(0, null, listView), 0, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.textViewDelete) != null);
        // Both fields are changed before delete, yet the confirmation and the deletion use the
        // stored alias and number.
        fill(ShadowDialog.getLatestDialog(), "0771000403", "Sis", R.id.textViewDelete);
        waitForDialog("Delete Sister (0771000402) from your frequently used numbers?");
        clickInDialog(R.id.textViewOK);
        list(home, 0);
        assertEquals(0, saved("771000406").length());
    }

    @Test
    public void theAddDialogStaysUsableWhenItsProviderListsDoNotLoad() throws Exception {
        Activity home = openHome("771000407");
        tap(home, R.id.frequently);
        // the session ends on the server while the screen is open, so the provider requests fail
        new AppPreferences(RuntimeEnvironment.getApplication()).setAuthToken("expired-token");
        Dialog dialog = addDialog(home);
        ((Spinner) dialog.findViewById(R.id.spinnerProviderType)).setSelection(1);
        Spinner providers = dialog.findViewById(R.id.spinnerPaymentProvider);
        waitFor(() -> providers.getAdapter() != null);
        // With loading failed, the provider spinner holds a single item, so no provider can be
        // chosen.
        assertEquals(1, providers.getAdapter().getCount());
        fill(dialog, "0771000402", "Brother", R.id.textViewAdd);
        // Adding then stops at the missing account choice instead of sending anything.
        closeMessage("Please select an account to continue.");
    }
}

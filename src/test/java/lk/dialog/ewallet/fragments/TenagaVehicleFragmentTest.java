/*
 * Tests the parking-vehicle list and its add form, using the JobSteps helpers. An empty list shows
 * its no-data message. The add form sends a type and a number in two parts to the test server, and
 * the list then shows the new row and deletes it through a confirmation. A table of wrong inputs
 * checks the form's validation, a number already registered is refused, and an expired session
 * sends the list to sign-in.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.AddVehicleActivity;
import lk.dialog.ewallet.activities.LoginActivity;

/** The parking vehicles: list, add and delete. */
public class TenagaVehicleFragmentTest extends JobSteps {

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void aVehicleIsAddedToTheEmptyListAndDeleted() throws Exception {
        Activity home = openHome("772200007");
        home.findViewById(R.id.btnTenagaParking).performClick();
        settle(home, 300);
        View screen = home.findViewById(R.id.fragmentHolder);
        waitFor(() -> screen.findViewById(R.id.layoutNoDataMsg).getVisibility() == View.VISIBLE);

        screen.findViewById(R.id.textViewAdd).performClick();
        // settle returns the activity in front, which must be the add form opened over home.
        Activity form = settle(home, 500);
        assertTrue(form instanceof AddVehicleActivity);
        ((Spinner) form.findViewById(R.id.spinnerVehicleType)).setSelection(1);
        type(form, R.id.editTextNumber, "KA");
        type(form, R.id.editTextNumber2, "4521");
        form.findViewById(R.id.textViewAdd).performClick();
        waitFor(() -> dialogText().contains("Vehicle added successfully"));
        clickInDialog(R.id.btnOk);
        assertTrue(form.isFinishing());
        // The server assigns the vehicle id, so the expected JSON reads the id back from the same
        // array instead of fixing it.
        assertEquals("[{\"id\":" + server().account("772200007").getJSONArray("vehicles").getJSONObject(0).getInt("id")
                + ",\"vehicle_type\":\"VAN\",\"vehicle_number\":\"KA4521\"}]",
                server().account("772200007").getJSONArray("vehicles").toString());

        // Once the form has finished, home is brought back and its list reloads with the new row.
        bringBack(home);
        ListView list = screen.findViewById(R.id.listView);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        assertEquals(Collections.singletonList("Delete KA4521 VAN"), rows(list));

        // The row view is built straight from the adapter, so its delete button can be clicked
        // without laying out the list. A confirmation must be accepted before the row is deleted.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).performClick();
        settle(home, 200);
        clickInDialog(R.id.textViewOK);
        waitFor(() -> screen.findViewById(R.id.layoutNoDataMsg).getVisibility() == View.VISIBLE);
        assertEquals(0, server().account("772200007").getJSONArray("vehicles").length());
    }

    @Test
    public void theVehicleNumberIsCheckedAndARegisteredOneRefused() throws Exception {
        signIn("772200003");
        Activity form = launch(new Intent(RuntimeEnvironment.getApplication(), AddVehicleActivity.class));
        String general = form.getString(R.string.please_enter_the_vehicle_number_to_continue);
        String pattern = form.getString(R.string.vehicle_number_validation_tenaga);
        // Each row holds the first part, the second part and the expected message. Short or empty
        // parts give the general message. Full-length parts with lower-case letters or a dash give
        // the pattern message.
        String[][] cases = {{"", "", general}, {"K", "4521", general}, {"KAB", "452", general},
                {"ka", "4521", pattern}, {"KA", "45-1", pattern}};
        for (String[] wrong : cases) {
            type(form, R.id.editTextNumber, wrong[0]);
            type(form, R.id.editTextNumber2, wrong[1]);
            form.findViewById(R.id.textViewAdd).performClick();
            // The message names the input and the dialog text, so a failure shows which case
            // broke.
            assertTrue(wrong[0] + wrong[1] + ": " + dialogText(), dialogText().contains(wrong[2]));
        }

        // the wallet has CAB4455 already: the server refuses it again and the form stays open
        type(form, R.id.editTextNumber, "CAB");
        type(form, R.id.editTextNumber2, "4455");
        form.findViewById(R.id.textViewAdd).performClick();
        settle(form, 1000);
        assertTrue(!form.isFinishing() && !dialogText().contains("Vehicle added successfully"));
        // Still one vehicle, so the duplicate added nothing.
        assertEquals(1, server().account("772200003").getJSONArray("vehicles").length());
    }

    @Test
    public void anExpiredSessionOnTheVehicleListOpensSignIn() throws Exception {
        Activity home = openHome("772200007");
        expireSession();
        home.findViewById(R.id.btnTenagaParking).performClick();
        assertTrue(settle(home, 1500) instanceof LoginActivity);
    }
}

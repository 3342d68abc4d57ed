/*
 * Covers the merchant map reached from the merchant search form. The map asks for the
 * fine-location permission and needs the GPS provider on. It centres on the simulated fix and
 * shows markers for nearby merchants, and each marker's info window opens that merchant's details.
 * Location comes from Robolectric's LocationManager shadow, and the GoogleMap is taken from the
 * screen's child SupportMapFragment. The helpers run in order: gps before the screen opens,
 * tapMapAndAnswer to reach the map, and map only once the map screen is in front, since it casts
 * the front fragment.
 */
package lk.dialog.ewallet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.R;

/**
 * Reuses MerchantSearchTest's openSearch and front, so each test starts on the same search form in
 * the home activity.
 */
public class MerchantMapTest extends AppTestCase {

    /**
     * The application's location service; its Robolectric shadow both switches providers and feeds
     * fixes.
     */
    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void gps(boolean on) {
        // Location as a whole stays on in every case and only the GPS provider follows the flag,
        // so the off case tests the GPS check alone.
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Taps "search on map" and answers the location permission request the app makes. */
    private static void tapMapAndAnswer(Activity home, boolean grant) {
        // Denying first means the click always leads to a permission request that can be answered,
        // even if an earlier step left the permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.findViewById(R.id.textViewMap).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The grant is made before the result is delivered, so the permission state matches the
        // answer passed to onRequestPermissionsResult.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Idling the main looper runs whatever the result handling posted before the caller looks
        // at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GoogleMap map(Activity home) {
        // The GoogleMap arrives only through getMapAsync's callback. It is caught in a one-slot
        // array, and the looper is idled to deliver it. If the callback has not run, the method
        // returns null.
        MerchantMapFragment screen = (MerchantMapFragment) MerchantSearchTest.front(home);
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void theMapShowsTheNearestMerchantsAroundTheUserAndOpensOnesDetails() throws Exception {
        gps(true);
        Activity home = MerchantSearchTest.openSearch("771234567");
        tapMapAndAnswer(home, true);
        waitFor(() -> MerchantSearchTest.front(home) instanceof MerchantMapFragment);
        settle(home, 300);

        // The fix is at latitude 6.9022, longitude 79.8587. The camera must centre on that
        // latitude within 1e-9 at zoom 12.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(6.9022);
        here.setLongitude(79.8587);
        shadowOf(locationManager()).simulateLocation(here);
        GoogleMap map = map(home);
        waitFor(() -> map.getMarkers().size() > 0);
        assertEquals(6.9022, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(12f, map.getCameraPosition().zoom, 0);
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        // nearest first; Kandy and Galle are too far
        assertEquals(List.of("Lanka Super Mart", "City Pharmacy", "Colombo Cash Point"), titles);

        // Index 2 is the third marker, Colombo Cash Point. Its details list three services,
        // starting with Customer Cash Withdrawal.
        map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(2));
        waitFor(() -> MerchantSearchTest.front(home) instanceof MerchantViewFragment);
        settle(home, 200);
        assertEquals("Colombo Cash Point", ((TextView) home.findViewById(R.id.etName)).getText().toString());
        ListView services = home.findViewById(R.id.listView);
        assertEquals(3, services.getAdapter().getCount());
        assertEquals("Customer Cash Withdrawal", services.getAdapter().getItem(0));
    }

    @Test
    public void theMapNeedsTheLocationPermissionAndGps() throws Exception {
        // With the GPS off and the permission denied, the first click shows the denial error, not
        // the GPS one.
        gps(false);
        Activity home = MerchantSearchTest.openSearch("771234567");
        tapMapAndAnswer(home, false);
        assertEquals("Error\nPermission to use your location was denied.\nOK", dialogText());
        clickInDialog(R.id.btnOk);

        // granted later in the settings: no request now, but the GPS is off
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is already held, so no request is made. The GPS check then shows its
        // error and the search form stays in front.
        home.findViewById(R.id.textViewMap).performClick();
        assertEquals("Error\nLocation service is turned off.\nOK", dialogText());
        settle(home, 300);
        assertTrue(MerchantSearchTest.front(home) instanceof MerchantSearchFragment);
    }

    @Test
    public void aMapLeftBeforeItsFixNoLongerWaitsForTheLocation() throws Exception {
        gps(true);
        Activity home = MerchantSearchTest.openSearch("771234567");
        tapMapAndAnswer(home, true);
        waitFor(() -> MerchantSearchTest.front(home) instanceof MerchantMapFragment);
        settle(home, 300);
        // The map fragment in front before the turn is kept so it can be checked afterwards.
        Fragment left = MerchantSearchTest.front(home);

        // the phone turns before any fix has come: this map screen is gone
        home.recreate();
        settle(home, 500);
        // The shadow lists the location listeners still registered. The old fragment must not be
        // among them after the recreate, so it does not keep waiting for a fix.
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().contains(left));
    }
}

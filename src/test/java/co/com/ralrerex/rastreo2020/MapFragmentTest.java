/*
 * Tests the map screen against a platform that serves three vehicles for client 2. openMap waits
 * for the app's first request, opens the map from the menu, and readyMap takes the GoogleMap from
 * the inner SupportMapFragment. Each test then reads that object's markers, polylines, camera and
 * mapType fields directly. Route mode is driven through MainActivity's statics tipo_mapa and
 * arrayList, which tearDown resets because they would carry into the next test.
 */
package co.com.ralrerex.rastreo2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    private FakePlatform platform;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        platform = new FakePlatform();
        // The img values exercise icon choice: an upper-case name and a name matching no drawable,
        // for which the live-map test expects taxi and truck.
        platform.answers.put(FakePlatform.VEHICULOS_2, "[" + FakePlatform.vehicle("ABC123", "4.6", "-74.1", "bus", "08:00", "Calle 1") + ","
                + FakePlatform.vehicle("XYZ789", "4.8", "-74.3", "TAXI", "08:01", "Calle 2") + ","
                + FakePlatform.vehicle("QRS456", "4.7", "-74.0", "cohete", "08:02", "Calle 3") + "]");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        platform.stop();
        // Restores live mode and empties the route the route test filled.
        MainActivity.tipo_mapa = 0;
        MainActivity.arrayList.clear();
    }

    private GoogleMap openMap() throws Exception {
        // Waits until the platform has received a request, so the app's polling is already running
        // when the map opens.
        FakePlatform.waitFor(10000, () -> platform.requests.size() > 0);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_mapa));
        FakePlatform.waitFor(1000, () -> MainActivityTest.content(activity) instanceof MapFragment);
        return readyMap();
    }

    private GoogleMap readyMap() throws Exception {
        SupportMapFragment mapa = (SupportMapFragment) MainActivityTest.content(activity)
                .getChildFragmentManager().findFragmentById(R.id.fraMapa);
        final AtomicReference<GoogleMap> map = new AtomicReference<>();
        // The callback can arrive on a later looper turn, so it stores the map in a holder that
        // waitFor polls.
        mapa.getMapAsync(map::set);
        FakePlatform.waitFor(1000, () -> map.get() != null);
        return map.get();
    }

    /**
     * Icons are compared by resource id, and positions with no tolerance, since both come straight
     * from the served strings.
     */
    private static void assertMarker(MarkerOptions marker, String title, String snippet, int icon, double lat, double lng) {
        assertEquals(title, marker.title);
        assertEquals(snippet, marker.snippet);
        assertEquals(icon, marker.icon.resourceId);
        assertEquals(lat, marker.position.latitude, 0);
        assertEquals(lng, marker.position.longitude, 0);
    }

    private static void assertBounds(CameraUpdate camera, double south, double west, double north, double east, int padding) {
        // Comparing one list means a failure shows all five values together.
        assertEquals(Arrays.asList(south, west, north, east, (double) padding), Arrays.asList(camera.bounds.southwest.latitude,
                camera.bounds.southwest.longitude, camera.bounds.northeast.latitude, camera.bounds.northeast.longitude, (double) camera.padding));
    }

    @Test
    public void liveMapShowsAMarkerPerVehicleFramedAndRedrawsOnEachRefresh() throws Exception {
        final GoogleMap map = openMap();
        FakePlatform.waitFor(10000, () -> map.markers.size() == 3);
        // The snippet is the served date after a fixed prefix; the position field does not appear
        // in it.
        assertMarker(map.markers.get(0), "ABC123", "Fecha: 08:00\naca", R.drawable.bus, 4.6, -74.1);
        assertMarker(map.markers.get(1), "XYZ789", "Fecha: 08:01\naca", R.drawable.taxi, 4.8, -74.3);
        assertMarker(map.markers.get(2), "QRS456", "Fecha: 08:02\naca", R.drawable.truck, 4.7, -74.0);
        // The box spans the smallest and largest coordinates: latitudes 4.6 to 4.8 and longitudes
        // -74.3 to -74.0, with 20 px padding.
        assertBounds(map.camera, 4.6, -74.3, 4.8, -74.0, 20);

        // Changing the answer mid-test shows that a later refresh replaces the markers rather than
        // adding to them: one vehicle, one marker.
        platform.answers.put(FakePlatform.VEHICULOS_2, "[" + FakePlatform.vehicle("ABC123", "5.0", "-75.0", "moto", "08:12", "Calle 9") + "]");
        FakePlatform.waitFor(20000, () -> map.markers.size() == 1);
        assertMarker(map.markers.get(0), "ABC123", "Fecha: 08:12\naca", R.drawable.moto, 5.0, -75.0);
        // With one vehicle the box collapses to a single point.
        assertBounds(map.camera, 5.0, -75.0, 5.0, -75.0, 20);

        platform.answers.put(FakePlatform.VEHICULOS_2, "[]");
        FakePlatform.waitFor(20000, () -> map.markers.isEmpty());
        // An empty list clears the markers but leaves the camera where the last refresh put it.
        assertBounds(map.camera, 5.0, -75.0, 5.0, -75.0, 20);
    }

    @Test
    public void searchMovesToTheTypedPlateOrToastsAnUnknownOne() throws Exception {
        final GoogleMap map = openMap();
        FakePlatform.waitFor(10000, () -> map.markers.size() == 3);
        EditText placa = activity.findViewById(R.id.etBplaca);
        // Lower case is typed on purpose: the search is expected to find XYZ789 regardless of
        // case.
        placa.setText("xyz789");
        activity.findViewById(R.id.btBplacaMapa).performClick();
        assertEquals(4.8, map.camera.position.target.latitude, 0);
        assertEquals(-74.3, map.camera.position.target.longitude, 0);
        // A found plate centres the camera on its vehicle at zoom 15, not on a box.
        assertEquals(15f, map.camera.position.zoom, 0);

        placa.setText("NOP000");
        activity.findViewById(R.id.btBplacaMapa).performClick();
        // An unknown plate leaves the camera alone and only shows the toast.
        assertEquals("Erro plana no encontrada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spinnerPositionsSetNormalHybridAndTerrainOnceTheMapIsReady() throws Exception {
        // show() commits with no looper turn, so the spinner can be used before the map is ready.
        MainActivityTest.show(activity, MapFragment.newInstance("", ""));
        Spinner spinner = activity.findViewById(R.id.spinner1);
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        // This selection happens before the map exists; the test then expects the ready map to be
        // NORMAL, not the type of position 1.
        listener.onItemSelected(spinner, null, 1, 1);
        GoogleMap map = readyMap();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType);
        int[] types = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN};
        // After the map is ready, positions 1, 2 and 0 give hybrid, terrain and normal, in an
        // order that also checks switching back.
        for (int position : new int[]{1, 2, 0}) {
            listener.onItemSelected(spinner, null, position, position);
            assertEquals(types[position], map.mapType);
        }
    }

    @Test
    public void routeDrawsAMarkerPerEntryWithItsHeadingJoinedByARedLine() throws Exception {
        // Any tipo_mapa other than 0 selects route mode; entries read
        // title;snippet;latitude;longitude;heading.
        MainActivity.tipo_mapa = 1;
        // The headings mix cases (n, Ne, SO), and parado matches no direction; the expected icons
        // are n, ne, so and punto.
        MainActivity.arrayList.addAll(Arrays.asList("P1;08:00;4.6;-74.1;n", "P2;08:05;4.7;-74.2;Ne",
                "P3;08:10;4.9;-74.0;SO", "P4;08:15;4.8;-74.3;parado"));
        final GoogleMap map = openMap();
        FakePlatform.waitFor(1000, () -> map.polylines.size() == 1);
        assertMarker(map.markers.get(0), "P1", "08:00", R.drawable.n, 4.6, -74.1);
        assertMarker(map.markers.get(1), "P2", "08:05", R.drawable.ne, 4.7, -74.2);
        assertMarker(map.markers.get(2), "P3", "08:10", R.drawable.so, 4.9, -74.0);
        assertMarker(map.markers.get(3), "P4", "08:15", R.drawable.punto, 4.8, -74.3);
        PolylineOptions line = map.polylines.get(0);
        assertEquals(4, line.points.size());
        for (int i = 0; i < 4; i++) {
            // The line visits the points in entry order, the same order as the markers.
            assertEquals(map.markers.get(i).position, line.points.get(i));
        }
        // The line is 80 px wide and drawn in a partly transparent red.
        assertEquals(80f, line.width, 0);
        assertEquals(0xAAFF4D4D, line.color);
        // Route bounds use 30 px padding, against 20 px on the live map: latitudes 4.6 to 4.9,
        // longitudes -74.3 to -74.0.
        assertBounds(map.camera, 4.6, -74.3, 4.9, -74.0, 30);
        // The platform still answers three vehicles, yet after a second of real time the four
        // route markers remain, so no vehicle fetch redrew this map.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no fetch redrew the route as vehicles", 4, map.markers.size());
    }
}

/*
 * Tests the polling vehicles table, its earlier one-shot version PosicionesFragment_bk, and the
 * PosicionActivity demo, all against the local platform. Each test builds MainActivity, which
 * first shows PosicionesFragment, and reads tables through FakePlatform.rows. tearDown stops the
 * server and puts id_cliente back to "2", since two tests change it.
 */
package co.com.ralrerex.rastreo2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosicionesFragmentTest {
    /**
     * The fixed demo row both fragments show below their header.
     */
    private static final String DEMO = "1|andresqqq|morales";
    private FakePlatform platform;

    @Before
    public void setUp() throws Exception {
        platform = new FakePlatform();
    }

    @After
    public void tearDown() {
        platform.stop();
        MainActivity.id_cliente = "2";
    }

    private static TableLayout table(Fragment fragment) {
        return fragment.getView().findViewById(R.id.tbPrincipal);
    }

    private static int headerColor(TableLayout table) {
        // Child 0 is the header row; its background is a plain ColorDrawable.
        return ((ColorDrawable) table.getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void firstLoadAddsTheVehiclesAndEachRefreshUpdatesThemInPlace() throws Exception {
        platform.answers.put(FakePlatform.VEHICULOS_2, "[" + FakePlatform.vehicle("AAA111", "4.6", "-74.1", "bus", "08:00", "Calle 1") + ","
                + FakePlatform.vehicle("BBB222", "4.7", "-74.2", "taxi", "08:01", "Calle 2") + "]");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TableLayout table = table(MainActivityTest.content(activity));
        // Four rows: header, demo row and the two vehicles.
        FakePlatform.waitFor(10000, () -> table.getChildCount() == 4);
        assertEquals(Arrays.asList("Placa|Fecha|Posicion", DEMO, "AAA111|08:00|Calle 1|ON|30", "BBB222|08:01|Calle 2|ON|30"),
                FakePlatform.rows(table));
        // The current table uses this green header.
        assertEquals(Color.rgb(1, 127, 25), headerColor(table));

        // AAA111 changes date and position, BBB222 stays the same, and CCC333 is new. The expected
        // rows show updates kept in place and the new plate appended at the end.
        platform.answers.put(FakePlatform.VEHICULOS_2, "[" + FakePlatform.vehicle("AAA111", "4.6", "-74.1", "bus", "08:12", "Calle 9") + ","
                + FakePlatform.vehicle("BBB222", "4.7", "-74.2", "taxi", "08:01", "Calle 2") + ","
                + FakePlatform.vehicle("CCC333", "4.8", "-74.3", "moto", "08:12", "Calle 3") + "]");
        // Only the new plate adds a row, going from four to five.
        FakePlatform.waitFor(20000, () -> table.getChildCount() == 5);
        assertEquals(Arrays.asList("Placa|Fecha|Posicion", DEMO, "AAA111|08:12|Calle 9|ON|30", "BBB222|08:01|Calle 2|ON|30",
                "CCC333|08:12|Calle 3|ON|30"), FakePlatform.rows(table));
    }

    @Test
    public void serverDownShowsTheConnectionMessageAndNoVehicles() throws Exception {
        // Stopped before the activity exists, so the very first request cannot connect.
        platform.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final PosicionesFragment fragment = (PosicionesFragment) MainActivityTest.content(activity);
        // The connection message arrives in a Snackbar, so the test waits for its text view to
        // appear.
        FakePlatform.waitFor(10000, () -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        TextView message = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Por favor verifique su conexion", message.getText().toString());
        // A failed load adds nothing beyond the header and the demo row.
        assertEquals(Arrays.asList("Placa|Fecha|Posicion", DEMO), FakePlatform.rows(table(fragment)));

        // A table left before its failed load ends puts the message on its own, detached view.
        MainActivityTest.show(activity, PosicionesFragment.newInstance("", ""));
        // The replacement removes the new table before its failing load can finish.
        MainActivityTest.show(activity, new Fragment());
        // No assertion follows: the test fails only if ending that load while the table is
        // detached throws.
        FakePlatform.afterTasks();
    }

    @Test
    public void aReplacedTableStopsPolling() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final PosicionesFragment replaced = (PosicionesFragment) MainActivityTest.content(activity);
        // conn is set once the fragment opens its first connection, so the polling has begun.
        FakePlatform.waitFor(10000, () -> replaced.conn != null);
        final HttpURLConnection first = replaced.conn;
        // Opens a new vehicles table, which replaces the one captured above.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_vehiculos));
        // Its loop wakes from the sleep it was in for one last fetch, then ends.
        FakePlatform.waitFor(15000, () -> replaced.conn != first);
        HttpURLConnection last = replaced.conn;
        // 13 seconds of real time with no new connection object shows the replaced table's loop
        // has stopped.
        Thread.sleep(13000);
        assertSame("the replaced table's loop fetched again", last, replaced.conn);
    }

    @Test
    public void earlierFragmentLoadsClientTwoOnceUnderABlueHeader() throws Exception {
        // A different client id shows that the earlier fragment still requests client 2. The
        // activity's own table asks with id_cliente=9, a different key, so it leaves the count
        // below unaffected.
        MainActivity.id_cliente = "9";
        platform.answers.put(FakePlatform.VEHICULOS_2, "[" + FakePlatform.vehicle("AAA111", "4.6", "-74.1", "bus", "08:00", "Calle 1") + "]");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PosicionesFragment_bk fragment = MainActivityTest.show(activity, PosicionesFragment_bk.newInstance("", ""));
        final TableLayout table = table(fragment);
        // Five rows: header, demo row, two fixed rows and one vehicle.
        FakePlatform.waitFor(10000, () -> table.getChildCount() == 5);
        // The earlier version's vehicle rows have three cells, with no ignition or speed.
        assertEquals(Arrays.asList("ID|Nombre|Apellido", DEMO, "2|pedro|lopez", "3|aa|dasdadsdsdsdsdsdsd", "AAA111|08:00|Calle 1"),
                FakePlatform.rows(table));
        assertEquals(Color.BLUE, headerColor(table));
        // Exactly one request for client 2 means the earlier version loads once and does not poll.
        assertEquals(1, Collections.frequency(platform.requests, FakePlatform.VEHICULOS_2));
    }

    @Test
    public void earlierFragmentSurvivesALoadEndingAfterItIsLeftAndAFailedLoad() throws Exception {
        MainActivity.id_cliente = "9";
        platform.answers.put(FakePlatform.VEHICULOS_2, "[" + FakePlatform.vehicle("AAA111", "4.6", "-74.1", "bus", "08:00", "Calle 1") + "]");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Leaves the fragment at once, so its load ends while it is detached.
        MainActivityTest.show(activity, PosicionesFragment_bk.newInstance("", ""));
        MainActivityTest.show(activity, new Fragment());
        FakePlatform.waitFor(10000, () -> platform.requests.contains(FakePlatform.VEHICULOS_2));
        // Lets that load finish and deliver its result; the test continues only if this does not
        // throw.
        FakePlatform.afterTasks();

        platform.stop();
        // With the server stopped, a fresh earlier fragment's load fails.
        PosicionesFragment_bk fragment = MainActivityTest.show(activity, PosicionesFragment_bk.newInstance("", ""));
        FakePlatform.afterTasks();
        // After the failure, only the fixed rows remain.
        assertEquals(Arrays.asList("ID|Nombre|Apellido", DEMO, "2|pedro|lopez", "3|aa|dasdadsdsdsdsdsdsd"),
                FakePlatform.rows(table(fragment)));
    }

    @Test
    public void positionsDemoShowsItsToolbarAndFiveRowsOfThreeCells() {
        // Needs no platform: the demo table is built locally.
        PosicionActivity activity = Robolectric.buildActivity(PosicionActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        List<String> rows = FakePlatform.rows((TableLayout) activity.findViewById(R.id.tbPrincipal));
        // Five rows of three cells, with first cell numbers going 1, 4, 7, 10, 13.
        assertEquals(Arrays.asList("celda n 1|celda n 11|celda n 12", "celda n 4|celda n 41|celda n 42",
                "celda n 7|celda n 71|celda n 72", "celda n 10|celda n 101|celda n 102", "celda n 13|celda n 131|celda n 132"), rows);
    }
}

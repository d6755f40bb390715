/*
 * Checks that MainActivity starts the alerts service and shows the vehicles table filled from a
 * platform holding one vehicle, and that each menu item opens its screen. It also provides two
 * helpers the other test classes use: content reads the fragment currently in the activity's
 * content view, and show swaps a fragment in synchronously.
 */
package co.com.ralrerex.rastreo2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.TableLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private FakePlatform platform;

    @Before
    public void setUp() throws Exception {
        // Created before the activity so the first fetch reaches this server.
        platform = new FakePlatform();
        platform.answers.put(FakePlatform.VEHICULOS_2,
                "[" + FakePlatform.vehicle("ABC123", "4.6", "-74.1", "bus", "2026-12-18 08:00", "Calle 80") + "]");
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    @Test
    public void startsWithTheVehiclesTableAndTheServiceAndItsMenuOpensTheScreens() throws Exception {
        // setup() takes the activity through create, start and resume, so onCreate's transaction
        // and startService have run by this point.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records started services instead of running them, so only the intent's
        // target class is checked.
        assertEquals(RalrerexService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The table is null until the committed transaction runs; waitFor idles the looper until
        // the row arrives with its five cells: plate, date, position, ignition and speed.
        FakePlatform.waitFor(10000, () -> {
            TableLayout table = activity.findViewById(R.id.tbPrincipal);
            return table != null && FakePlatform.rows(table).contains("ABC123|2026-12-18 08:00|Calle 80|ON|30");
        });
        assertEquals("Vehiculos - " + MainActivity.nom_cliente, activity.getTitle().toString());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_mapa));
        // The menu's commit is asynchronous, so the test waits for the swap.
        FakePlatform.waitFor(1000, () -> content(activity) instanceof MapFragment);
        assertEquals("Map - " + MainActivity.nom_cliente, activity.getTitle().toString());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_posicion));
        assertEquals(PosicionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Shows the fragment as the activity's content right away, with no turn of the main looper. */
    static <T extends Fragment> T show(MainActivity activity, T fragment) {
        // commitNow, unlike the commit MainActivity uses, finishes before returning.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment;
    }
}

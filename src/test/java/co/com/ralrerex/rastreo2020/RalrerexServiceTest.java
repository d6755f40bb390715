/*
 * Tests the alerts service against a platform that serves three notification entries for client 2,
 * one of them empty. The service is built from the intent MainActivity asked to start. The test
 * expects one notification per complete event, keyed by id_log and posted on channel stknike, that
 * opens MainActivity.
 */
package co.com.ralrerex.rastreo2020;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RalrerexServiceTest {
    private FakePlatform platform;

    @Before
    public void setUp() throws Exception {
        platform = new FakePlatform();
        // The middle {} entry has no fields; the expected count of 2 requires the service to skip
        // it.
        platform.answers.put("get_notificaciones.php?id_cliente=2",
                "[{\"id_log\":\"101\",\"evento\":\"Exceso de velocidad\",\"fecha\":\"2026-12-18 08:00\"},{},"
                        + "{\"id_log\":\"102\",\"evento\":\"Ignicion apagada\",\"fecha\":\"2026-12-18 08:05\"}]");
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    @Test
    public void showsEachEventAsANotificationThatOpensMainActivity() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedService();
        // Robolectric does not run started services, so the test creates this one from the
        // recorded intent and delivers its start command.
        Robolectric.buildService(RalrerexService.class, started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final ShadowNotificationManager notifications = shadowOf(manager);
        // The service works in the background, so the test waits until at least two notifications
        // have arrived.
        FakePlatform.waitFor(10000, () -> notifications.size() >= 2);
        // Checked separately so that a third notification for the empty entry would still fail.
        assertEquals(2, notifications.size());
        assertEquals("stk", manager.getNotificationChannel("stknike").getName().toString());
        String[][] expected = {{"101", "Exceso de velocidad", "2026-12-18 08:00"}, {"102", "Ignicion apagada", "2026-12-18 08:05"}};
        for (String[] event : expected) {
            // Each notification's id is its event's id_log as a number: 101 and 102.
            Notification notification = notifications.getNotification(Integer.parseInt(event[0]));
            assertEquals(event[1], notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(event[2], notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(R.drawable.logoc, notification.getSmallIcon().getResId());
            assertEquals("stknike", notification.getChannelId());
            // Tapping opens MainActivity: the pending intent's saved intent names it as its
            // target.
            assertEquals(MainActivity.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }
}

package co.com.ralrerex.rastreo2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app under Robolectric, its host here (the README's start command): points the server
 * setting at -Dservidor, starts MainActivity and the service it asks for, lets them run for
 * -Dsegundos of real time, then prints the screen and the notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        MainActivity.url_servidor = System.getProperty("servidor", MainActivity.url_servidor);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(RalrerexService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 1000 * Long.getLong("segundos", 15);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("== " + activity.getTitle());
        for (String row : FakePlatform.rows((TableLayout) activity.findViewById(R.id.tbPrincipal))) {
            System.out.println(row);
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notificacion: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}

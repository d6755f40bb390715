/*
 * Runs a local HTTP server that plays the tracking platform, plus helpers the Robolectric tests
 * share. Create it before building MainActivity, because the constructor rewrites
 * MainActivity.url_servidor and the app's first request must already go here. Tests put bodies
 * into answers before or during the app's polling, and read requests to see what was asked.
 * waitFor and afterTasks turn the paused main looper by hand, so results that background work
 * posts back to it actually run. stop() ends a test.
 */
package co.com.ralrerex.rastreo2020;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The platform for the tests, on 127.0.0.1: answers "endpoint?form body" with the body a test
 * put for it, "[]" otherwise, and records each request. MainActivity's address points at it.
 */
class FakePlatform {
    /**
     * The key the app's vehicles request for client 2 produces; the answer stored under it is what
     * the tables and maps receive.
     */
    static final String VEHICULOS_2 = "getData_2019.php?id_cliente=2";
    /**
     * The server's dispatcher thread reads these answers while the test thread writes them, hence
     * the concurrent map.
     */
    final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Appended on the server thread and read by test conditions on the test thread, so a
     * copy-on-write list keeps the reads consistent.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    FakePlatform() throws IOException {
        // Port 0 lets the system pick a free port, so consecutive tests never need the same one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/plataforma/stk_movil/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A POST to /plataforma/stk_movil/getData_2019.php with body id_cliente=2 keeps only
            // the text after the last '/', giving getData_2019.php?id_cliente=2, which equals
            // VEHICULOS_2.
            String key = path.substring(path.lastIndexOf('/') + 1) + "?" + read(exchange.getRequestBody());
            requests.add(key);
            byte[] body = (answers.getOrDefault(key, "[]") + "\n").getBytes("UTF-8");
            // Sending the exact length up front makes this a fixed-length reply that ends when the
            // stream is closed below.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // This is read after start(), so the port is the one actually bound.
        MainActivity.url_servidor = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        // A zero delay closes at once, so later requests fail to connect; the server-down tests
        // rely on this.
        server.stop(0);
        // These static flags outlive the test's activity, so each teardown clears them.
        PosicionesFragment.run = false;
        MapFragment.run = false;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads until read() returns -1 at the end of the body.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Builds one vehicle as JSON with every field quoted as a string. Ignition and speed are
     * always ON and 30, which is why table rows end in ON|30.
     */
    static String vehicle(String placa, String lat, String lng, String img, String fecha, String posicion) {
        return "{\"placa\":\"" + placa + "\",\"latitud\":\"" + lat + "\",\"longitud\":\"" + lng
                + "\",\"img\":\"" + img + "\",\"fecha\":\"" + fecha + "\",\"posicion\":\"" + posicion
                + "\",\"ignicion\":\"ON\",\"velocidad\":\"30\"}";
    }

    /** Runs the main looper, as the device would, until the condition holds or the time is up. */
    static void waitFor(long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Fails only once the deadline has passed; until then the looper is idled and the
            // condition is checked again on each turn.
            assertTrue("condition not met in " + ms + " ms", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Lets the background tasks started so far end, then runs what they left for the main looper. */
    static void afterTasks() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown runs only after
        // every task queued before it with execute() has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Finished tasks post their results to the main looper; idling runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each row's cells, joined by '|'. */
    static List<String> rows(TableLayout table) {
        List<String> rows = new ArrayList<>();
        // Row 0 is included, so with a header added the header's titles come first.
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            StringBuilder text = new StringBuilder();
            for (int c = 0; c < row.getChildCount(); c++) {
                // Each cell is cast to TextView, so a row holding any other view would throw here.
                text.append(c > 0 ? "|" : "").append(((TextView) row.getChildAt(c)).getText());
            }
            rows.add(text.toString());
        }
        return rows;
    }
}

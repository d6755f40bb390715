// Stand-in for the tracking platform's server, which can't be reached from here: a small working
// replacement of its two endpoints, run on its own with the JDK's HTTP server:
//   java stubs/server/PlatformServer.java <port> stubs/server/plataforma.txt
// Each POST /plataforma/stk_movil/<endpoint> with the form body id_cliente=<id> answers one line
// holding a JSON array of the objects that the data file lists for that endpoint and client.
// Data file lines: <id_cliente> <endpoint> <JSON object>; '#' starts a comment. It is read on
// each request, so an edit shows on the app's next refresh.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringJoiner;

public class PlatformServer {
    private static final String PREFIX = "/plataforma/stk_movil/";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path data = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, exchange -> answer(exchange, data));
        server.start();
        System.out.println("Platform stand-in on http://127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String cliente = formValue(exchange.getRequestBody(), "id_cliente");
        StringJoiner array = new StringJoiner(",", "[", "]");
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length == 3 && !parts[0].startsWith("#")
                    && parts[0].equals(cliente) && parts[1].equals(endpoint)) {
                array.add(parts[2]);
            }
        }
        int status = "POST".equals(exchange.getRequestMethod()) ? 200 : 405;
        byte[] body = (array + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println(endpoint + " id_cliente=" + cliente + " -> " + status);
    }

    private static String formValue(InputStream in, String name) throws IOException {
        String form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return "";
    }
}

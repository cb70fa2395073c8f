package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: serves the ad server stand-in's files (stubs/adserver) on a free local port, as
 * python3 -m http.server does, and keeps the requested URIs. Connection.serverUrl and altServerUrl
 * point at it while it runs.
 */
public final class AdServer
{
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** A reply of this text replaces the page when set. */
    public volatile String page;
    private final HttpServer server;

    public AdServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            String file = exchange.getRequestURI().getPath().substring(1);
            byte[] body = page != null && file.equals("page") ? page.getBytes("UTF-8")
                : Files.readAllBytes(Paths.get("stubs/adserver", file));
            exchange.sendResponseHeaders(200, body.length);
            try(OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        Connection.serverUrl = Connection.altServerUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int count(String part)
    {
        int n = 0;
        for(String request : requests)
        {
            n += request.contains(part) ? 1 : 0;
        }
        return n;
    }

    public void stop()
    {
        server.stop(0);
        Connection.serverUrl = Connection.altServerUrl = "http://127.0.0.1:1";
    }
}

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpFetcherTest
{
    private static class Recorder implements Callback
    {
        volatile String body;

        public void onResponse(StringBuffer response)
        {
            if (body == null)
                body = response.toString();
        }

        String await()
        {
            Emulator.waitFor("a response", new Emulator.Condition() { public boolean met() { return body != null; } });
            return body;
        }
    }

    private void waitUntilIdle()
    {
        Emulator.waitFor("the fetcher to finish", new Emulator.Condition() { public boolean met() { return !HttpFetcher.running; } });
    }

    @Test
    public void getHandsTheBodyAndTheQueryReachesTheServer() throws Exception
    {
        Emulator.start();
        final String[] seen = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sync", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                seen[0] = ex.getRequestMethod() + " " + ex.getRequestURI().getQuery();
                byte[] data = "OK:42".getBytes("US-ASCII");
                ex.sendResponseHeaders(200, data.length);
                OutputStream out = ex.getResponseBody();
                out.write(data);
                out.close();
            }
        });
        server.start();
        try
        {
            Recorder r = new Recorder();
            HttpFetcher fetcher = new HttpFetcher(r);
            fetcher.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/sync");
            fetcher.setQuery("user=ABCDEF");
            fetcher.startFetch();
            assertEquals("OK:42", r.await());
            assertEquals("GET user=ABCDEF", seen[0]);
            waitUntilIdle();
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void aClosedPortHandsAnErrorMarker() throws Exception
    {
        Emulator.start();
        ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = free.getLocalPort();
        free.close();
        Recorder r = new Recorder();
        HttpFetcher fetcher = new HttpFetcher(r);
        fetcher.setUrl("http://127.0.0.1:" + port + "/");
        fetcher.setQuery(null);
        fetcher.startFetch();
        String body = r.await();
        assertTrue(body, body.equals("EX_NC") || body.equals("EX_IO"));
        waitUntilIdle();
    }
}

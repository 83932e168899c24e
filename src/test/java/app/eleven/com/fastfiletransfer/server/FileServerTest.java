/*
 * Runs a FileServer on a free loopback port for each test and checks its answers over real HTTP.
 * setUp finds the port by binding port 0 and closing that socket, then starts the server as a
 * daemon with a 5000 ms socket timeout; tearDown stops it. get() joins the status code and body
 * with a space so a test can compare one string. The tests cover the heartbeat reply and the
 * registering, lookup and removal of extra routes.
 */
package app.eleven.com.fastfiletransfer.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.eleven.com.fastfiletransfer.server.stream.ResponseProvider;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileServerTest {
    private FileServer server;
    private int port;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; the socket is closed again so the server can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new FileServer(port, RuntimeEnvironment.getApplication());
        // NanoHTTPD's start takes the socket read timeout in milliseconds and whether its threads
        // are daemons.
        server.start(5000, true);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private String get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Status 400 and above is read from the error stream, so a 404 still returns a result
        // instead of throwing.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return c.getResponseCode() + " " + new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void heartbeatAnswersCodeZero() throws IOException {
        assertEquals("200 {\"code\":0}", get("/heartbeat"));
    }

    @Test
    public void routesAreServedUntilRemovedAndNotReplaced() throws IOException {
        ResponseProvider first = session -> NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/plain", "first");
        server.registerRoute("/extra", first);
        // Registering a second provider for the same path is ignored: getRoute still returns the
        // first one, and requests are still answered by it.
        server.registerRoute("/extra", session -> NanoHTTPD.newFixedLengthResponse("second"));
        assertSame(first, server.getRoute("/extra"));
        assertEquals("200 first", get("/extra"));

        server.removeRoute("/extra");
        assertNull(server.getRoute("/extra"));
        // Only the status code is checked, because the 404 body is not part of the test.
        assertEquals("404", get("/extra").substring(0, 3));
    }
}

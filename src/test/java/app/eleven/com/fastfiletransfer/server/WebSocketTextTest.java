/*
 * Carries text both ways over the server's WebSocket. Text a browser sends arrives on the phone's
 * clipboard and is shown as a toast. Text the phone queues before any browser connects is
 * delivered, wrapped in JSON marked as from the phone, to every browser that opens a socket, while
 * broadcast sends plain text to each socket still open and skips closed ones. The second test runs
 * its own FileServer on a free port, which tearDown stops along with the app.
 */
package app.eleven.com.fastfiletransfer.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;

import app.eleven.com.fastfiletransfer.TestApp;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Text between the browser and the phone over the WebSocket. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketTextTest {
    /**
     * Set only by the test that runs its own server; null otherwise, which tearDown checks.
     */
    private FileServer server;

    @After
    public void tearDown() throws Exception {
        TestApp.stop();
        if (server != null) {
            server.stop();
        }
    }

    /** A browser: what the phone sends it arrives in the queue. */
    private static WebSocket connect(int port, BlockingQueue<String> received) {
        // Uses the JDK's WebSocket client; each text message is put on the queue and the next one
        // requested, since without request(1) the listener receives nothing further. last is not
        // checked, so a message split into parts would arrive as several queue items.
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                        received.add(data.toString());
                        socket.request(1);
                        return null;
                    }
                }).join();
    }

    @Test
    public void browserTextReachesThePhonesClipboard() throws Exception {
        TestApp.start();
        WebSocket socket = connect(TestApp.service.getPort(), new LinkedBlockingQueue<>());
        socket.sendText("{\"text\":\"你好 phone\",\"from\":\"browser\"}", true).join();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is set asynchronously after the message is handled, so the test polls for
        // it.
        TestApp.waitFor(() -> clipboard.hasPrimaryClip());
        assertEquals("你好 phone", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("你好 phone", ShadowToast.getTextOfLatestToast());
        socket.abort();
    }

    @Test
    public void phoneTextsReachQueuedOnOpenAndBroadcastToOpenBrowsers() throws Exception {
        int port;
        // Asks the system for a free port and closes the socket at once so the FileServer can bind
        // the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new FileServer(port, RuntimeEnvironment.getApplication());
        server.start(5000, true);
        // Queued before any browser connects; both sockets that open later receive it, so the
        // queue is not used up by the first one.
        server.queueText("queued");

        BlockingQueue<String> first = new LinkedBlockingQueue<>();
        BlockingQueue<String> second = new LinkedBlockingQueue<>();
        WebSocket firstSocket = connect(port, first);
        connect(port, second);
        assertEquals("{\"text\":\"queued\",\"from\":\"phone\"}", first.poll(5, TimeUnit.SECONDS));
        assertEquals("{\"text\":\"queued\",\"from\":\"phone\"}", second.poll(5, TimeUnit.SECONDS));

        // Broadcast text goes out as given, without the JSON wrapping that queued text gets.
        server.broadcast("to both");
        assertEquals("to both", first.poll(5, TimeUnit.SECONDS));
        assertEquals("to both", second.poll(5, TimeUnit.SECONDS));

        // After the close has had time to reach the server, only the second socket receives the
        // broadcast, and the first queue stays empty.
        firstSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        Thread.sleep(500);
        server.broadcast("to the second");
        assertEquals("to the second", second.poll(5, TimeUnit.SECONDS));
        assertNull(first.poll(200, TimeUnit.MILLISECONDS));
    }
}

/*
 * Adapts NanoWSD's WebSocket callbacks to a small listener. Open, close and text payloads are
 * forwarded, pongs are ignored, and errors are only logged. setListener must be called before the
 * socket opens, because the callbacks use the listener without a null check.
 */
package app.eleven.com.fastfiletransfer.server;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoWSD.WebSocket;
import fi.iki.elonen.NanoWSD.WebSocketFrame;

import java.io.IOException;

/**
 * The WebSocket of one browser; its events go to the listener.
 */
public class WebSocketHandler extends WebSocket {
    private static final String TAG = "WebSocketHandler";
    private WebSocketListener listener;

    public WebSocketHandler(IHTTPSession handshake) {
        super(handshake);
    }

    public void setListener(WebSocketListener listener) {
        this.listener = listener;
    }

    public void sendMessage(String message) {
        try {
            // A failed send is logged and dropped, so the caller never sees it.
            send(message);
        } catch (IOException e) {
            Log.e(TAG, "send failed", e);
        }
    }

    @Override
    protected void onOpen() {
        listener.onOpen();
    }

    @Override
    protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
        listener.onClose();
    }

    @Override
    protected void onMessage(WebSocketFrame message) {
        // Only the text form of the payload reaches the listener.
        listener.onMessage(message.getTextPayload());
    }

    @Override
    protected void onPong(WebSocketFrame pong) {
    }

    @Override
    protected void onException(IOException exception) {
        Log.e(TAG, "websocket", exception);
    }

    public interface WebSocketListener {
        void onOpen();

        void onMessage(String message);

        void onClose();
    }
}

/*
 * Android Service that owns at most one FileServer at a time and keeps the settings used to build
 * it: port, auth flag, password, stream scale and the optional screen route. It also relays the
 * server's Listener callbacks: saved uploads become FileRecords, browser text goes to the
 * clipboard, and deletions become a broadcast. Settings are read only when startServer builds a
 * new server. The exception is the scale, which is also pushed to the live route. Clients bind
 * through LocalBinder and call these methods directly.
 */
package app.eleven.com.fastfiletransfer.services;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import app.eleven.com.fastfiletransfer.data.model.FileRecord;
import app.eleven.com.fastfiletransfer.models.TextDTO;
import app.eleven.com.fastfiletransfer.screen.source.ScreenSource;
import app.eleven.com.fastfiletransfer.server.FileServer;
import app.eleven.com.fastfiletransfer.server.stream.MjpegResponseProvider;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;

/**
 * Holds the FileServer: started by ContainerActivity and bound by it. Each change of the server's
 * state is broadcast as a "server_state_*" action.
 */
public class ServerService extends Service implements FileServer.Listener {
    private static final String TAG = ServerService.class.getSimpleName();
    private static final String SCREEN_ROUTE = "/screen.mjpeg";

    private final IBinder binder = new LocalBinder();
    private FileServer server;
    private int port = 2333;
    private boolean authEnabled;
    private String password;
    private float scale = 1;
    private ScreenSource screenSource;
    private MjpegResponseProvider screenRoute;

    public class LocalBinder extends Binder {
        public ServerService getService() {
            return ServerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping here keeps the server from outliving the service, and it also broadcasts the
        // stopped state.
        stopServer();
    }

    public boolean isRunning() {
        // A FileServer object counts as running only while NanoHTTPD reports it alive.
        return server != null && server.isAlive();
    }

    /** Starts a new server with the settings as they are now; a running one is stopped first. */
    public void startServer() {
        // Settings changes need this restart: the old server is stopped and a fresh one is built
        // from the current fields.
        if (isRunning()) {
            stopServer();
        }
        server = new FileServer(port, this);
        server.setListener(this);
        if (authEnabled) {
            server.setPassword(password);
        }
        // Registered before start so the stream answers from the first request; setScreenSource
        // covers a route that arrives after the server exists.
        if (screenRoute != null) {
            server.registerRoute(SCREEN_ROUTE, screenRoute);
        }
        try {
            // The false argument keeps NanoHTTPD's threads non-daemon.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
            sendBroadcast(new Intent("server_state_started"));
        } catch (IOException e) {
            Log.e(TAG, "port " + port + " unavailable", e);
            // On a bind failure, such as a port already taken, the field is cleared so isRunning
            // stays false.
            server = null;
            sendBroadcast(new Intent("server_state_unavailable"));
        }
    }

    public void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
        // Sent even when nothing was running; during a restart, listeners see stopped before
        // started.
        sendBroadcast(new Intent("server_state_stopped"));
    }

    public int getPort() {
        return port;
    }

    /**
     * Only stored, like the auth flag and password; it takes effect at the next startServer.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public void setAuthEnabled(boolean authEnabled) {
        this.authEnabled = authEnabled;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The scale of the streamed frames. */
    public void setScale(float scale) {
        // Kept here as well, so a route created later by setScreenSource starts with this scale.
        this.scale = scale;
        if (screenRoute != null) {
            screenRoute.setScale(scale);
        }
    }

    /** Streams the source at /screen.mjpeg. */
    public void setScreenSource(ScreenSource source) {
        // Any previous route is dropped first, and the new provider gets the current scale before
        // it can serve a request.
        clearScreenSource();
        screenSource = source;
        screenRoute = new MjpegResponseProvider(source);
        screenRoute.setScale(scale);
        if (server != null) {
            server.registerRoute(SCREEN_ROUTE, screenRoute);
        }
    }

    public ScreenSource getScreenSource() {
        return screenSource;
    }

    public boolean hasScreenSource() {
        return screenSource != null;
    }

    public void clearScreenSource() {
        // Removes the route from the current server; a later startServer won't re-add it because
        // screenRoute is then null.
        if (server != null) {
            server.removeRoute(SCREEN_ROUTE);
        }
        screenSource = null;
        screenRoute = null;
    }

    @Override
    public void onFileReady(File file) {
        // Looked up by absolute path, so a file uploaded again to the same path keeps a single
        // record; the broadcast is sent in both cases.
        if (FileRecord.findByPath(file.getAbsolutePath()) == null) {
            FileRecord record = new FileRecord();
            record.setPath(file.getAbsolutePath());
            record.save();
        }
        sendBroadcast(new Intent("server_state_upload_file"));
    }

    /** A browser's text goes on the clipboard. */
    @Override
    public void onMessage(String message) {
        // Parsed on the calling thread, so only the resulting DTO is handed to the main looper.
        TextDTO text = new Gson().fromJson(message, TextDTO.class);
        // Called on the WebSocket's thread.
        new Handler(getMainLooper()).post(() -> {
            // Both the clipboard and the Toast are used from the main looper's thread, which is
            // where the Handler posts this.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text.getText()));
            Toast.makeText(this, text.getText(), Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void refresh() {
        sendBroadcast(new Intent("server_state_delete_file"));
    }
}

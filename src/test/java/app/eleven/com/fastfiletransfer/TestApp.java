/*
 * Starts the app under Robolectric the way a device launch would, and gives the tests shared
 * helpers around that run. start and startUngranted fake a connected Wi-Fi, register the media
 * provider, create ServerService and make bindService hand out its binder, then follow the
 * launcher intent through the splash to ContainerActivity. The static service and container fields
 * keep those for the tests and for url(), so start must come first and stop must follow each test
 * to clear FileProvider's cache and close the server. The other helpers lay out lists, run the
 * main looper, fake a screen-capture grant and frame, list open files, and send HTTP requests to
 * the running server.
 */
package app.eleven.com.fastfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;

import app.eleven.com.fastfiletransfer.screen.MediaProjectionScreenSource;
import app.eleven.com.fastfiletransfer.screen.source.ScreenSource;
import app.eleven.com.fastfiletransfer.services.ServerService;

import host.media.MediaProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app as the device would: the launcher's intent, the phone's Wi-Fi (the address from the
 * setting wifi.ip, this machine by default), the media provider, the service that the system binds,
 * and the main looper.
 */
public final class TestApp {
    /**
     * Read once when the class loads; the system property lets the address the app shows be a real
     * interface instead of loopback.
     */
    public static final String WIFI_IP = System.getProperty("wifi.ip", "127.0.0.1");
    /**
     * Set by startUngranted and cleared by stop; url() and every request helper read its port, so
     * they need a started app.
     */
    public static ServerService service;
    /**
     * Kept as the controller rather than the activity so tests can drive its lifecycle, for
     * example pause() and restart().
     */
    public static ActivityController<ContainerActivity> container;

    private TestApp() {
    }

    /** The launcher's intent followed to ContainerActivity, with the storage permission granted. */
    public static ContainerActivity start() throws Exception {
        // Granted before launch so the activities' permission checks pass on their first run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        return startUngranted();
    }

    /** The same, with the permissions not granted yet. */
    public static ContainerActivity startUngranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Wi-Fi is faked before any activity is created, because the status tab reads the network
        // state as soon as it starts.
        setWifi(true);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        service = Robolectric.setupService(ServerService.class);
        // Robolectric does not start a service for bindService; this maps ServerService's
        // component to the binder of the instance created above, so the activity binds to that
        // same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServerService.class), service.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = startActivity(launch);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The launcher intent opens the splash, and this assert proves the splash forwards to
        // ContainerActivity; that same intent, with any extras, then builds the container.
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());
        container = Robolectric.buildActivity(ContainerActivity.class, next).setup();
        // Runs the main-thread work queued during launch before the caller inspects the screen.
        idle();
        return container.get();
    }

    @SuppressWarnings("unchecked")
    public static Activity startActivity(Intent intent) throws ClassNotFoundException {
        // The class is taken from the intent's explicit component, so any explicit intent that
        // names an activity can be launched this way.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void stop() throws ReflectiveOperationException {
        // FileProvider keeps the storage paths of the first test that used it
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Does nothing to the server when start never ran in this test.
        if (service != null) {
            service.stopServer();
            service = null;
        }
    }

    public static void setWifi(boolean connected) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(WIFI_IP));
        // The SSID is quoted the way Android reports it. The address and SSID are set even when
        // disconnected; only the NetworkInfo state below changes with the flag.
        shadowOf(info).setSSID("\"TestWiFi\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Lays the list out as the screen would, so that its rows exist. */
    public static RecyclerView layout(RecyclerView list) {
        // An exact 1080 by 4000 size gives the list room to bind its rows; an unmeasured
        // RecyclerView creates no view holders, so findViewHolderForAdapterPosition would return
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Runs what the server's threads and the app posted to the main thread. */
    public static void idle() {
        // idle() runs only the tasks that are due now; delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread and the app's own threads run until the condition holds (5 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds, each moving the main looper's clock on by 100 ms and sleeping 20 ms
        // of real time so that background threads can make progress; the assert after the loop
        // fails the test if the condition still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static SharedPreferences prefs() {
        Application app = RuntimeEnvironment.getApplication();
        // Named after the package, in private mode; tests write settings here and the app reads
        // them back, as the port and auth changes in StatusTabTest show.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * The screen-capture dialog's answer when the user grants it: the projection token that the
     * system hands over, for a projection that allows everything.
     */
    public static Intent grantedScreenCapture() {
        Binder token = new Binder();
        Object projection = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) {
                        return token;
                    } else if (method.getName().equals("applyVirtualDisplayFlags")) {
                        return args[0];
                    }
                    if (type == boolean.class) {
                        return true;
                    }
                    return type == int.class ? (Object) 0 : null;
                });
        // attachInterface makes the token's local interface the proxy, so code that turns the
        // token back into an IMediaProjection gets the proxy directly, without a remote call.
        token.attachInterface((IInterface) projection, "android.media.projection.IMediaProjection");
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }

    /** What the device does while a projection runs: the screen drawn into the virtual display. */
    public static void drawScreen(Activity activity, ScreenSource source) throws ReflectiveOperationException {
        Field field = MediaProjectionScreenSource.class.getDeclaredField("virtualDisplay");
        field.setAccessible(true);
        // The display is read from a private field, so the source must be a
        // MediaProjectionScreenSource whose projection has already created it.
        VirtualDisplay display = (VirtualDisplay) field.get(source);
        Surface surface = display.getSurface();
        // under Robolectric only the hardware canvas reaches the ImageReader's buffer (lockCanvas gives 0x0)
        Canvas canvas = surface.lockHardwareCanvas();
        // The frame is filled with white first, and the window's decor view is then drawn over it.
        canvas.drawColor(Color.WHITE);
        activity.getWindow().getDecorView().draw(canvas);
        surface.unlockCanvasAndPost(canvas);
        // Runs the main-thread work queued after the frame is posted, before the caller checks the
        // result.
        idle();
    }

    /** The paths of the files that this process holds open. */
    public static String openFiles() throws IOException {
        StringBuilder paths = new StringBuilder();
        // Each entry under /proc/self/fd is a symbolic link from a descriptor number to the path
        // it has open, so this works only where Linux's /proc exists.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                paths.append(Files.readSymbolicLink(fd.toPath())).append('\n');
            } catch (IOException e) {
                // closed since the listing
            }
        }
        return paths.toString();
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + service.getPort() + path;
    }

    public static HttpURLConnection request(String method, String path, String body) throws IOException {
        // When there is a body, it is sent as soon as it is written here; the status and response
        // are read later through read() or bytes().
        HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    public static String get(String path) throws IOException {
        return read(request("GET", path, null));
    }

    public static String post(String path, String body) throws IOException {
        return read(request("POST", path, body));
    }

    public static String read(HttpURLConnection c) throws IOException {
        return new String(bytes(c), StandardCharsets.UTF_8);
    }

    public static byte[] bytes(HttpURLConnection c) throws IOException {
        // Responses with status 400 or above are read from the error stream, so their bodies can
        // be returned instead of getInputStream throwing.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // The loop ends when read returns -1 at the end of the stream.
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}

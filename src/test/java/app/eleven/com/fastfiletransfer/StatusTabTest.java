/*
 * Drives the status tab of a ContainerActivity started through TestApp: tapping the address copies
 * the URL and shows a snackbar, and a lost Wi-Fi connection turns the text red. The start button
 * is shown to stop and restart the real server socket, with its tint following the state. Port and
 * password changes saved while the container is in the background restart the server when it comes
 * back. Helpers probe loopback ports, read the button tint, and search the view tree for the
 * snackbar. TestApp.stop runs after every test so the next one can reuse port 2333.
 */
package app.eleven.com.fastfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The status tab: the address, the start/stop button, and settings that apply on return. */
@RunWith(RobolectricTestRunner.class)
public class StatusTabTest {
    @After
    public void tearDown() throws Exception {
        TestApp.stop();
    }

    /**
     * Opens a TCP connection to the loopback port; a ConnectException means nothing is listening
     * and gives false, while any other IOException is thrown and fails the test.
     */
    private static boolean portOpen(int port) throws IOException {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (ConnectException e) {
            return false;
        }
    }

    /**
     * The default colour of the background tint is what the tests compare: colorRed while the
     * server runs and colorPrimary once it is stopped.
     */
    private static int tint(FloatingActionButton button) {
        return button.getBackgroundTintList().getDefaultColor();
    }

    /**
     * Depth-first search that returns the first SnackbarLayout under the view, or null if there is
     * none; the snackbar has no id of its own in the layout to look it up by.
     */
    private static Snackbar.SnackbarLayout findSnackbar(View view) {
        if (view instanceof Snackbar.SnackbarLayout) {
            return (Snackbar.SnackbarLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Snackbar.SnackbarLayout found = findSnackbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void addressIsCopiedOnTapAndTurnsRedWithoutWifi() throws Exception {
        ContainerActivity activity = TestApp.start();
        TextView address = activity.findViewById(R.id.ipAddress);
        address.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the loopback address with the default port 2333, matching the default
        // WIFI_IP in TestApp.
        assertEquals("http://127.0.0.1:2333", clipboard.getText().toString());
        // The snackbar is looked for only after the main looper has run the work queued by the
        // click.
        TestApp.idle();
        Snackbar.SnackbarLayout snackbar = findSnackbar(activity.findViewById(R.id.coordinatorLayout));
        assertEquals("已复制地址", ((TextView) snackbar.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());

        TestApp.setWifi(false);
        // Changing the shadow network state does not notify the app by itself; this broadcast is
        // what makes the tab refresh the address and SSID.
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        TestApp.idle();
        assertEquals("请先连接WiFi", address.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.colorRed),
                ((TextView) activity.findViewById(R.id.ssid)).getCurrentTextColor());
    }

    @Test
    public void startButtonStopsAndStartsTheServer() throws Exception {
        ContainerActivity activity = TestApp.start();
        FloatingActionButton button = activity.findViewById(R.id.startBtn);
        // Red right after start shows that the server is already running once the container is up.
        assertEquals(activity.getResources().getColor(R.color.colorRed), tint(button));

        button.performClick();
        TestApp.idle();
        assertFalse(TestApp.service.isRunning());
        // Both the service flag and the real socket are checked, so a stop that only changed state
        // without closing the port would fail.
        assertFalse(portOpen(2333));
        assertEquals(activity.getResources().getColor(R.color.colorPrimary), tint(button));

        // The new port is written straight to preferences, so the next click starting on 2340
        // shows that each start reads the port again.
        TestApp.prefs().edit().putInt("port", 2340).apply();
        button.performClick();
        TestApp.idle();
        assertTrue(portOpen(2340));
        assertEquals(activity.getResources().getColor(R.color.colorRed), tint(button));
    }

    @Test
    public void changedSettingsRestartTheServerOnReturn() throws Exception {
        ContainerActivity activity = TestApp.start();
        // Pausing and stopping the container imitates leaving it for the editor, so the later
        // restart, start and resume run its return path.
        TestApp.container.pause().stop();
        // The extra's value 0 opens the editor whose field is edt_port, which is the one the test
        // fills in.
        Intent edit = new Intent(activity, EditActivity.class).putExtra("type_edit", 0);
        ActivityController<EditActivity> editor = Robolectric.buildActivity(EditActivity.class, edit).setup();
        ((EditText) editor.get().findViewById(R.id.edt_port)).setText("2341");
        editor.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(editor.get().isFinishing());

        // Auth is switched on directly in preferences while the container is stopped, so the
        // return has to pick up both the port and the password change.
        TestApp.prefs().edit().putBoolean("use_auth", true).putString("password", "pw").apply();
        TestApp.container.restart().start().resume();
        TestApp.idle();
        assertEquals(2341, TestApp.service.getPort());
        assertFalse(portOpen(2333));
        assertEquals("http://127.0.0.1:2341", ((TextView) activity.findViewById(R.id.ipAddress)).getText().toString());
        // The root page now referring to login.js shows that the restarted server applies the
        // password setting.
        assertTrue(TestApp.get("/").contains("login.js"));
    }
}

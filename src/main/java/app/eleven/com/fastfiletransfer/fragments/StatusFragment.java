/*
 * Drives the main status screen: it pushes stored settings into the server, starts it, and
 * reflects Wi‑Fi and server state in the address label, network name and start/stop button. A
 * Wi‑Fi receiver and the base class's server-state broadcasts both funnel into updateStatus.
 * Screen sharing is requested through the system capture dialog, whose answer returns in
 * onActivityResult; that builds a MediaProjectionScreenSource and hands it to the server, while
 * the switch's listener tears it down. onResume reapplies changed settings, starting the server
 * again when needed.
 */
package app.eleven.com.fastfiletransfer.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import app.eleven.com.fastfiletransfer.AppUtils;
import app.eleven.com.fastfiletransfer.R;
import app.eleven.com.fastfiletransfer.network.NetworkUtils;
import app.eleven.com.fastfiletransfer.screen.MediaProjectionScreenSource;
import app.eleven.com.fastfiletransfer.screen.source.ScreenSource;

public class StatusFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = StatusFragment.class.getSimpleName();

    // UI
    private FloatingActionButton startButton;

    private TextView ipAddressView;

    private TextView ssidView;

    private CoordinatorLayout coordinatorLayout;

    private Switch screenStreamSwitch;

    // preferences
    private int port;
    private boolean useAuth;
    private String password;
    /**
     * Index into resolutionScales taken from the "resolution" preference; it must be 0 to 2 or the
     * lookup throws.
     */
    private int resolutionIndex;

    // broadcast receivers
    private BroadcastReceiver wifiReceiver;

    // screen stream source
    private ScreenSource screenStream;

    /**
     * Scale factors passed to the server's setScale; index 1, for instance, gives 0.5.
     */
    private static final float[] resolutionScales = new float[]{
            1, 0.5f, 0.3f
    };

    /**
     * Called on view creation, on every Wi‑Fi broadcast and on server start/stop broadcasts; it
     * reads live state each time rather than caching it.
     */
    private void updateStatus() {
        // Set IP address and SSID
        if (isWifiConnected()) {
            ipAddressView.setText(getServerUrl());
            ipAddressView.setBackgroundResource(R.drawable.round_rect);

            ssidView.setText(getSsid());
            ssidView.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else {
            ipAddressView.setText(R.string.connect_wifi_first);
            ipAddressView.setBackgroundResource(R.drawable.round_rect_red);

            ssidView.setText(getSsid());
            ssidView.setTextColor(getResources().getColor(R.color.colorRed));
        }

        // Set server state
        if (getServer().isRunning()) {
            // A running server shows a red stop icon, otherwise the primary-colored start icon.
            startButton.setImageResource(R.drawable.ic_service_stop_24dp);
            startButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorRed)));
        } else {
            startButton.setImageResource(R.drawable.ic_service_start_24dp);
            startButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        }
    }

    private String getServerUrl() {
        return "http://" + NetworkUtils.getIpAddress2(getContext()) + ":" + getServer().getPort();
    }

    private void requestScreenCapture() {
        MediaProjectionManager projectionManager =
                (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = projectionManager.createScreenCaptureIntent();
        // Request code 2000 is what onActivityResult matches to recognise the capture dialog's
        // answer.
        startActivityForResult(intent,2000);
    }

    private void startScreenCapture(Intent intent) {
        MediaProjectionManager projectionManager =
                (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, intent);

        screenStream = new MediaProjectionScreenSource(getActivity(), mediaProjection);
        screenStream.start();
        // Handing the source to the server is what later lets onCreateView find it again through
        // hasScreenSource.
        getServer().setScreenSource(screenStream);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status, container, false);

        // Paired with the unregister in onDestroyView, so the receiver lives as long as this view.
        registerWifiReceiver();
        // Settings must reach the server before the start below, or it would start with its
        // previous port and credentials.
        loadPreferences();

        if (!getServer().isRunning()) {
            // Launch the server
            getServer().startServer();
        }

        // Initialize views
        startButton = view.findViewById(R.id.startBtn);
        startButton.setOnClickListener(this);
        ipAddressView = view.findViewById(R.id.ipAddress);
        ssidView = view.findViewById(R.id.ssid);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        screenStreamSwitch = view.findViewById(R.id.screenStreamBtn);

        // Check for screen source
        if (getServer().hasScreenSource()) {
            // Checked before the listener is attached, so restoring the state does not trigger a
            // new capture request.
            screenStreamSwitch.setChecked(true);
            screenStream = getServer().getScreenSource();
        }
        screenStreamSwitch.setOnCheckedChangeListener(this);

        // copy ip address
        ipAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(ipAddressView.getText().toString());
                Snackbar.make(coordinatorLayout, getString(R.string.ip_copyed), Snackbar.LENGTH_LONG).show();
            }
        });

        updateStatus();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-null data intent is taken as the user granting capture.
        if (requestCode == 2000) {
            if (data != null) {
                startScreenCapture(data);
            } else {
                // User choose NOT to grant the permission
                // Don't call the callback function
                screenStreamSwitch.setOnCheckedChangeListener(null);
                // The listener is detached around this reset; otherwise onCheckedChanged would run
                // with false and, with no stream yet, open the capture dialog again.
                screenStreamSwitch.setChecked(false);
                screenStreamSwitch.setOnCheckedChangeListener(this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onServerStateChanged(Intent intent) {
        super.onServerStateChanged(intent);
        // Upload and delete broadcasts don't change what this screen shows, so only start and stop
        // refresh it.
        if ("server_state_started".equals(intent.getAction()) ||
                "server_state_stopped".equals(intent.getAction())) {
            updateStatus();
        }
    }

    protected void loadPreferences() {
        // Defaults: port 2334 for the pro package, else 2333; authentication off; password 123456;
        // resolution index 0, full scale.
        port = this.prefs.getInt("port", AppUtils.isProPackage(getActivity()) ? 2334 : 2333);
        useAuth = this.prefs.getBoolean("use_auth", false);
        password = this.prefs.getString("password", "123456");
        resolutionIndex = this.prefs.getInt("resolution", 0);

        getServer().setPort(port);
        getServer().setAuthEnabled(useAuth);
        getServer().setPassword(password);
        getServer().setScale(resolutionScales[resolutionIndex]);
    }

    /**
     * Register a receiver for wifi state
     */
    public void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Any Wi‑Fi state or connectivity change refreshes the address and network name.
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateStatus();
            }
        };
        getActivity().registerReceiver(wifiReceiver, filter);
    }

    public String getSsid() {
        return NetworkUtils.getNetworkName(getContext());
    }

    public boolean isWifiConnected() {
        return NetworkUtils.isNetworkAvailable(getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(wifiReceiver);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Without an existing stream, any toggle asks for capture; with one, checking asks for a
        // fresh capture and unchecking detaches it from the server before stopping it.
        if (screenStream != null) {
            if (isChecked) {
                requestScreenCapture();
                com.a.a.b_2.a(getContext(), "ScreenProjection");
            } else {
                getServer().clearScreenSource();
                screenStream.stop();
            }
        } else {
            requestScreenCapture();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == startButton) {
            if (getServer().isRunning()) {
                getServer().stopServer();
                // Unchecking fires onCheckedChanged, which clears and stops the screen stream
                // along with the server.
                if (screenStream != null) {
                    screenStreamSwitch.setChecked(false);
                }
            } else {
                // Reloading first applies settings edited since the last start.
                loadPreferences();
                getServer().startServer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Check new settings
        int port = prefs.getInt("port", AppUtils.isProPackage(getContext()) ? 2334 : 2333);
        boolean useAuth = prefs.getBoolean("use_auth", false);
        String password = prefs.getString("password", "123456");
        // Changing, say, the port from 2333 to 8080 in settings makes this true; a running server
        // is then started again with the new values, while a stopped one picks them up on its next
        // start through onClick.
        if (port != this.port || useAuth != this.useAuth || !password.equals(this.password)) {
            this.port = port;
            this.useAuth = useAuth;
            this.password = password;

            if (getServer().isRunning()) {
                // restart the server
                loadPreferences();
                getServer().startServer();
            }
        }

        // Check screen scale
        int resolutionIndex = prefs.getInt("resolution", 0);
        // Scale changes only call setScale, with no restart.
        if (resolutionIndex != this.resolutionIndex) {
            this.resolutionIndex = resolutionIndex;
            getServer().setScale(resolutionScales[resolutionIndex]);
        }
    }
}

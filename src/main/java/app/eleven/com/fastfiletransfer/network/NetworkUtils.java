/*
 * Reads the Wi-Fi connection through the system's WifiManager, fetched from the application
 * context, and the active network through ConnectivityManager.
 */
package app.eleven.com.fastfiletransfer.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi: its address, its name, and whether it is connected.
 */
public class NetworkUtils {
    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The Wi-Fi address as dotted text; the int holds its first byte lowest. */
    public static String getIpAddress2(Context context) {
        int ip = wifi(context).getConnectionInfo().getIpAddress();
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    /** The SSID, without the quotes that the system puts around it. */
    public static String getNetworkName(Context context) {
        String ssid = wifi(context).getConnectionInfo().getSSID();
        return ssid == null ? "" : ssid.replace("\"", "");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Mobile data or Ethernet counts as unavailable; only connected Wi-Fi gives true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

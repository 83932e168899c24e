/*
 * Static helpers used across the app: the FFT folder under external storage, the FileProvider
 * authority built from the package name, recursive directory deletion, checks on the pro package,
 * on PaySDK activation and on Google Play services, and the saved default tab. The checks all take
 * a Context, from which they read the package name, the PaySDK singleton, Play services state or
 * shared preferences.
 */
package app.eleven.com.fastfiletransfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.github.skyhacker2.pay.PaySDK;

import java.io.File;

public class AppUtils {
    /**
     * The trailing slash has no effect on the resulting File, and the folder is not created here.
     */
    public static File getFftDirectory() {
        String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
        return new File(externalStoragePath + "/FFT/");
    }

    /**
     * Appends ".fileprovider" to the package name, so the value differs between the pro and
     * regular packages and must match the authority declared for that build's FileProvider.
     */
    public static String getFileProviderAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    /**
     * Deletes depth-first: files and subdirectories go before the directory itself, since a
     * non-empty directory cannot be deleted. A plain file or a missing path is ignored, and if the
     * listing fails the directory is left in place.
     */
    public static void deleteRecursive(File file) {
        if (!file.isDirectory()) {
            return;
        }
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteRecursive(f);
            } else {
                f.delete();
            }
        }
        file.delete();
    }

    /**
     * True for the pro package, or for any package once PaySDK reports itself active, for example
     * a regular build after a code was accepted in the activate dialog.
     */
    public static boolean isProOrActive(Context context) {
        return context.getPackageName().equals("app.eleven.com.fastfiletransfer.pro") || PaySDK.getInstance(context).isActive();
    }

    public static boolean isProPackage(Context context) {
        return context.getPackageName().equals("app.eleven.com.fastfiletransfer.pro");
    }

    public static boolean isProOrGooglePlayBuild(Context context) {
        boolean isGooglePlay = "pro".equals("google_play");
        return context.getPackageName().equals("app.eleven.com.fastfiletransfer.pro") || isGooglePlay;
    }

    /**
     * Any result other than SUCCESS, such as services missing or needing an update, counts as
     * unavailable.
     */
    public static boolean isGooglePlayServiceAvailable(Context context) {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int result = googleApi.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the preferences file named after the package, the same one BaseActivity opens as
     * prefs; 0 is returned when no tab has been saved.
     */
    public static int getDefaultTab(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getInt("default_tab", 0);
    }
}
